package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrolio.R;

import app.diagnostics.CrashReporter;

/**
 * The crash screen CrashReporter starts after an uncaught exception. It queues the bug report for
 * the mail service, shows the stack trace, and offers to send the report by e-mail or to open the
 * app that crashed again.
 */
public class ExceptionActivity extends Activity {

    public static final String EXTRA_STACK_TRACE_HTML = "bugReportStackTrace";
    public static final String EXTRA_STACK_TRACE = "bugReportLogCat";
    public static final String EXTRA_APP_ID = "beforeCrashObrolioAppId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CrashReporter puts the plain trace under "bugReportLogCat" and the <br /> one under
        // "bugReportStackTrace": the plain one is the subject, the other goes into the HTML body.
        final String stackTrace = getIntent().getStringExtra(EXTRA_STACK_TRACE);
        final String stackTraceHtml = getIntent().getStringExtra(EXTRA_STACK_TRACE_HTML);
        if (savedInstanceState == null) {
            CrashReporter.saveReportToDatabase(stackTrace, stackTraceHtml);
        }

        TextView report = new TextView(this);
        report.setText(stackTrace);

        Button send = new Button(this);
        send.setText(R.string.bugReportSend);
        send.setOnClickListener(v -> CrashReporter.sendLogsByEmail(stackTrace, stackTraceHtml));

        Button restart = new Button(this);
        restart.setText(R.string.bugReportRestart);
        restart.setOnClickListener(v -> {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setAction(StartActivity.LAUNCH_ACTION);
            intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_APP_ID));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(send);
        content.addView(restart);
        content.addView(report);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
