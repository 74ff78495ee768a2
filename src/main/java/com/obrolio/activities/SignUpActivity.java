package com.obrolio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obrolio.layout.LayoutXmlInflater;

import app.resources.ResourceManager;

/**
 * The sign-up screen opened from the login widget's "create user" link: it shows the layout
 * signup.xml of the app given by the "appId" extra, or closes when that app has none.
 */
public class SignUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = new LayoutXmlInflater(this, getIntent().getStringExtra("appId"))
                .inflateLayout("signup.xml", ResourceManager.getInstance().getLayoutXml("signup.xml"));
        if (content == null) {
            finish();
            return;
        }
        setContentView(content);
    }
}
