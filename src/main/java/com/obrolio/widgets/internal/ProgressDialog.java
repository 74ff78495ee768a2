/*
 * Shows a non-cancelable progress dialog that displays either a spinner or a horizontal bar,
 * chosen once by the style passed to the constructor. init inflates the layout, sizes it from the
 * visible window frame of the StorageHandler context, and points visibleProgressBar at the bar for
 * that style. The max and progress getters and setters all go through visibleProgressBar; in
 * horizontal style they also update the total, current and percentage labels. setButton can add
 * one action button below the bar.
 */
package com.obrolio.widgets.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrolio.R;
import com.obrolio.storage.StorageHandler;

public class ProgressDialog extends Dialog
{
    /**
     * Only these two values select a bar in init; any other style leaves visibleProgressBar null,
     * so the progress getters and setters then throw NullPointerException.
     */
    public static final int STYLE_SPINNER = 0;
    public static final int STYLE_HORIZONTAL = 1;

    LinearLayout horizontalLayout;
    LinearLayout valuesHolderLinearLayout;
    ProgressBar progressBarHorizontal;
    ProgressBar progressBarSpinner;
    /**
     * The bar chosen by the style in init; every max, progress and indeterminate call is applied
     * to it.
     */
    ProgressBar visibleProgressBar;

    TextView progressMessage;
    TextView percentageValueTextView;
    TextView currentValueTextView;
    TextView totalValueTextView;

    String message;
    int progresDialogStyle;

    public ProgressDialog(Context context, int pProgressDialogStyle)
    {
        super(context);
        this.progresDialogStyle = pProgressDialogStyle;
        init();
    }


    public int getMax()
    {
        return visibleProgressBar.getMax();
    }

    public int getProgress()
    {
        return visibleProgressBar.getProgress();
    }

    private void init()
    {
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Rect r = new Rect();
        // Sizing uses the visible frame of the window of StorageHandler's context, which must be an
        // Activity or the cast fails. A 1080x2000 frame gives a minimum of 918x200.
        Window w = ((Activity) StorageHandler.getInstance().getContext()).getWindow();
        View v = w.getDecorView();
        v.getWindowVisibleDisplayFrame(r);

        LayoutInflater inflater = (LayoutInflater) StorageHandler.getInstance().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.progress_dialog, null);
        float width = (float) 0.85 * r.width();
        float height = (float) 0.10 * r.height();
        dialogView.setMinimumWidth((int) width);
        dialogView.setMinimumHeight((int) height);


        this.setContentView(dialogView);

        // These lookups work only after setContentView, since they search the dialog's content
        // view.
        horizontalLayout = (LinearLayout) findViewById(R.id.horizontalLayout);
        progressBarHorizontal = (ProgressBar) findViewById(R.id.progressBarHorizontal);
        progressBarSpinner = (ProgressBar) findViewById(R.id.progressBarSpinner);
        valuesHolderLinearLayout = (LinearLayout) findViewById(R.id.valuesHolder);

        progressMessage = (TextView) findViewById(R.id.progressMessage);
        percentageValueTextView = (TextView) findViewById(R.id.percentageValue);
        currentValueTextView = (TextView) findViewById(R.id.currentValue);
        totalValueTextView = (TextView) findViewById(R.id.totalValue);
        // The back key does not dismiss the dialog, so the caller must dismiss it.
        this.setCancelable(false);

        switch (this.progresDialogStyle)
        {
            case STYLE_SPINNER:
                horizontalLayout.setVisibility(LinearLayout.GONE);
                progressBarSpinner.setVisibility(LinearLayout.VISIBLE);
                visibleProgressBar = progressBarSpinner;
                break;
            case STYLE_HORIZONTAL:
                horizontalLayout.setVisibility(LinearLayout.VISIBLE);
                progressBarSpinner.setVisibility(LinearLayout.GONE);
                visibleProgressBar = progressBarHorizontal;
                // Horizontal style starts every label at zero until setMax and setProgress are
                // called.
                percentageValueTextView.setText("0%");
                currentValueTextView.setText("0");
                totalValueTextView.setText("0");
                break;
        }

    }

    /**
     * Makes the button holder visible and sets the button's text and listener; calling it again
     * replaces both.
     */
    public void setButton(String pText, View.OnClickListener pListener)
    {
        LinearLayout layout = (LinearLayout) findViewById(R.id.progressBarButtonHolder);
        layout.setVisibility(LinearLayout.VISIBLE);

        Button btn = (Button) findViewById(R.id.progressBarButton);
        btn.setText(pText);
        btn.setOnClickListener(pListener);
    }

    public void setIndeterminate(boolean pIsIndeterminate)
    {
        // Passing true hides the numeric labels; passing false does not show them again.
        if (pIsIndeterminate)
            valuesHolderLinearLayout.setVisibility(LinearLayout.GONE);
        visibleProgressBar.setIndeterminate(pIsIndeterminate);
    }

    /**
     * The total label shows pMax as passed, and the bar receives the same value.
     */
    public void setMax(int pMax)
    {
        totalValueTextView.setText(Integer.toString(pMax));
        visibleProgressBar.setMax(pMax);
    }

    public void setMessage(String pMessage)
    {
        message = pMessage;
        progressMessage.setText(message);
    }

    /**
     * The current label shows pProgres as passed, while the percentage uses the progress the bar
     * reports back. The result is truncated: progress 1 of max 3 gives 33%. It shows 0% when max
     * is 0 or the reported progress exceeds max.
     */
    public void setProgress(int pProgres)
    {
        currentValueTextView.setText(Integer.toString(pProgres));
        visibleProgressBar.setProgress(pProgres);

        // if max not set calc will be bad.
        int percentage = 0;
        if (visibleProgressBar.getMax() != 0 && visibleProgressBar.getMax() >= visibleProgressBar.getProgress())
        {
            percentage = (int) (((double) visibleProgressBar.getProgress() / (double) visibleProgressBar.getMax()) * 100);
        }
        percentageValueTextView.setText(percentage + "%");
    }
}
