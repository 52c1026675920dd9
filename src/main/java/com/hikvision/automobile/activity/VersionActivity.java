/*
 * Shows the app's own versionName, read from the package manager, under a version-info title.
 */
package com.hikvision.automobile.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;

public class VersionActivity extends BaseActivity {
    private TextView tvVersionDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        initTitleBar(getResources().getString(R.string.version_info));
        tvVersionDate = (TextView) findViewById(R.id.tv_version_date);
        try {
            // The app looks up its own package, which should always be found; if the exception is
            // thrown anyway, the label keeps its text from the layout.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersionDate.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
