package ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.android.nfcservice.NfcService;
import com.obrolio.android.nfcservice.R;

/**
 * Static helper methods for dialogs and progress dialogs.
 */
public abstract class DialogHelper {
	
	/**
	 * Pass to showDialog to use the default error icon.
	 */
	public static int noIcon = -1;
	
	/**
	 * A resource reference to the icon used for the default error dialog.
	 */
	private static int errorIcon = R.drawable.indicator_input_error;
	

	/**
	 * Show a standard dialog with an title image.
	 * 
	 * @param ctx Context
	 * @param message Message to show
	 * @param resId Resource id of title image
	 * @param title Title
	 * @param finish Finish activity?
	 * @param level level which triggered the dialog
	 */
	public static void showDialog(final Context ctx, String message, int resId, String title,boolean finish, final int level) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only level 1 clears NfcService.warningShown; other levels leave it unchanged.
				dialog.cancel();
				// reset warning shown, when popup is unlocked
				if (level == 1) {
					NfcService.warningShown = false;
				}
				// When finish is true, ctx must be an Activity, because it is cast before finish()
				// is called.
				if (finish) {
					((Activity)ctx).finish();
				}
			}
		});
		
		if(title!=null){
			builder.setTitle(title);
		}
		
		
		// Passing noIcon (-1) selects errorIcon. Any other id is loaded and used only when the
		// drawable is not null.
		if(resId!=noIcon){
			Drawable infoImage = ctx.getResources().getDrawable(resId);
			if(infoImage!=null){
				builder.setIcon(infoImage);
			}
		} else {
			builder.setIcon(ctx.getResources().getDrawable(errorIcon));
		}
		
		builder.create().show();
	}

	/**
	 * Shows a message dialog with an indicator image in the title (warning-icon).
	 * 
	 * @param ctx Context
	 * @param message Message
	 * @param level Level which triggered the dialog
	 */
	public static void showMessage(Context ctx, String message, int level) {
		// No title is passed, and the level is forwarded unchanged.
		DialogHelper.showMessageLevel(ctx, message, null, level);
	}



	/**
	 * Shows a message dialog with the default error icon.
	 * 
	 * @param ctx Context
	 * @param message Message
	 * @param title Title (not shown)
	 * @param level Level which triggered the dialog
	 */
	public static void showMessageLevel(Context ctx, String message, String title, int level) {

		// The title argument is ignored: null is always passed, with -1 for the default error icon
		// and finish set to false.
		DialogHelper.showDialog(ctx,message,-1,null,false, level);

	}


	/**
	 * Shows a message dialog with the default error icon.
	 * 
	 * @param ctx Context
	 * @param message Message
	 * @param title Title (not shown)
	 * @param finish Should the activity be finished, when dialog is unlocked?
	 */
	public static void showMessageAndFinish(Context ctx, String message, String title, boolean finish) {
		
		// Level 0 never resets NfcService.warningShown. The title argument is ignored here as
		// well.
		DialogHelper.showDialog(ctx,message,-1,null,finish, 0);

	}

	/**
	 * Creates a progress (loading) dialog.
	 * 
	 * @param ctx Context
	 * @param message Dialog message
	 * @param style Style
	 * @param indeterminate Is indeterminate?
	 * @param progress Current progress
	 * @param max Max progress
	 * @return Loading dialog (after show() was called on the dialog), or null if it could not be created
	 */
	public static ProgressDialog createProgressDialog(Context ctx, String message, int style, boolean indeterminate, int progress, int max) {
		
		ProgressDialog progressDialog = null;
		try {
			progressDialog = new ProgressDialog(ctx);
			// Literal backslash-n sequences in the message become real line breaks.
			progressDialog.setMessage(message.replace("\\n","\n"));
			progressDialog.setIndeterminate(indeterminate);
			progressDialog.setProgressStyle(style);
			progressDialog.setMax(max);
			progressDialog.setProgress(progress);
			// The dialog cannot be dismissed by the user; the caller must dismiss it.
			progressDialog.setCancelable(false);
			// A failure in show() is only printed, and the created dialog is still returned.
			try {
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return progressDialog;
	}


}
