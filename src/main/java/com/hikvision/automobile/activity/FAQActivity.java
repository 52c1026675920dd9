package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;

public class FAQActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        initTitleBar(getResources().getString(R.string.faq));

        // The help page is a bundled asset, so it loads without any network connection.
        WebView faqWeb = (WebView) findViewById(R.id.faq_web);
        faqWeb.loadUrl("file:///android_asset/help.html");
    }
}
