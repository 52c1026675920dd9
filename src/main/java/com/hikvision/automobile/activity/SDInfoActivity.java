/*
 * Shows the status of the SD card using values passed as intent extras: total and free space in
 * MB, a residual-life string and a health string. When both space values are -1, or both are 0, it
 * shows the no-card panel instead. Otherwise it converts the sizes to GB text and maps the other
 * two values to display strings.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;

import java.text.DecimalFormat;

/**
 * SD卡状态界面
 */
public class SDInfoActivity extends BaseActivity {
    private final String TAG = SDInfoActivity.class.getSimpleName();
    /**
     * Callers must use these keys when they put the card values on the intent.
     */
    public static final String PARAM_FREE_SPACE = "free_space";
    public static final String PARAM_TOTAL_SPACE = "total_space";
    public static final String PARAM_RESIDUAL_LIFE = "residual_life";
    public static final String PARAM_HEALTH_STATUS = "health_status";

    private LinearLayout llSDInfo;
    private TextView tvTotalSpace;
    private TextView tvFreeSpace;
    private TextView tvResidualLife;
    private TextView tvHealthStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sd_info);
        initTitleBar(getString(R.string.sd_card_status));
        initView();

    }

    /**
     * 初始化视图
     */
    private void initView() {
        llSDInfo = (LinearLayout) findViewById(R.id.ll_sd_info);
        tvTotalSpace = (TextView) findViewById(R.id.tv_total_space);
        tvFreeSpace = (TextView) findViewById(R.id.tv_free_space);
        tvResidualLife = (TextView) findViewById(R.id.tv_residual_life);
        tvHealthStatus = (TextView) findViewById(R.id.tv_health_status);

        // A missing extra reads as 0, so an intent with neither size shows the no-card panel.
        int freeSpace = getIntent().getIntExtra(PARAM_FREE_SPACE, 0);
        int totalSpace = getIntent().getIntExtra(PARAM_TOTAL_SPACE, 0);
        String residualLife = getIntent().getStringExtra(PARAM_RESIDUAL_LIFE);
        String healtStatus = getIntent().getStringExtra(PARAM_HEALTH_STATUS);

        // Both sizes must match the sentinel; free 0 with total 1024 still shows the details, as
        // "0.00GB" of "1.00GB".
        if (freeSpace == -1 && totalSpace == -1) {
            findViewById(R.id.ll_no_card).setVisibility(View.VISIBLE);
            llSDInfo.setVisibility(View.GONE);
        } else if (freeSpace == 0 && totalSpace == 0) {
            findViewById(R.id.ll_no_card).setVisibility(View.VISIBLE);
            llSDInfo.setVisibility(View.GONE);
        }
        else {
            tvTotalSpace.setText(MBToGB(totalSpace));
            tvFreeSpace.setText(MBToGB(freeSpace));
            // An absent value or the exact string "unknow" maps to the unknown label.
            if (residualLife == null || "unknow".equals(residualLife)) {
                tvResidualLife.setText(getString(R.string.unknown));
            } else {
                // A "%" is added only when it is missing, so "85" shows as "85%" and "85%" is left
                // as it is.
                tvResidualLife.setText(residualLife.endsWith("%") ? residualLife : residualLife + "%");
            }

            // Only the exact lower-case words "good", "normal" and "poor" are recognised; any
            // other value, or null, shows the unknown label.
            if ("good".equals(healtStatus)) {
                tvHealthStatus.setText(getString(R.string.good));
            } else if ("normal".equals(healtStatus)) {
                tvHealthStatus.setText(getString(R.string.normal));
            } else if ("poor".equals(healtStatus)) {
                tvHealthStatus.setText(getString(R.string.poor));
            } else {
                tvHealthStatus.setText(getString(R.string.unknown));
            }
        }
    }

    /**
     * MB转GB
     */
    private String MBToGB(int mb) {
        // Divides by 1024 and rounds to two decimal places using the pattern, so 30436 MB gives
        // 29.72265625 and then "29.72GB", and 512 gives "0.50GB".
        DecimalFormat dec = new DecimalFormat("##0.00");
        String gb = dec.format(mb / 1024.0f);
        return gb + "GB";
    }

}
