/*
 * Shows a read-only device information screen whose six text fields are filled from string extras
 * of the launching Intent. The caller puts the values under the PARAM_* keys, and initView reads
 * each one once in onCreate, after the layout and title bar are set up.
 */
package com.hikvision.automobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;

public class DeviceInfoActivity extends BaseActivity {
    /**
     * These keys are the contract with whatever starts this screen. Each extra must be put as a
     * String under the matching key, because initView reads them with getStringExtra. A missing
     * extra yields null, which a TextView shows as empty text.
     */
    public final static String PARAM_CAMERA_TYPE = "camera_type";
    public final static String PARAM_FIRM_DATE = "firm_date";
    public final static String PARAM_FIRM_VER = "firm_ver";
    public final static String PARAM_PARAM_VERSION = "param_version";
    public final static String PARAM_SERIAL_NUM = "serial_num";
    public final static String PARAM_VERIFY_CODE = "verify_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initTitleBar(getString(R.string.device_type));
        initView();
    }

    private void initView() {
        // Each view id is paired with exactly one key. A view shows only what was passed at launch
        // and is never refreshed later.
        TextView tvCameraType = (TextView) findViewById(R.id.tv_camera_type);
        tvCameraType.setText(getIntent().getStringExtra(PARAM_CAMERA_TYPE));

        TextView tvFirmVer = (TextView) findViewById(R.id.tv_fimr_ver);
        tvFirmVer.setText(getIntent().getStringExtra(PARAM_FIRM_VER));

        TextView tvFirmDate = (TextView) findViewById(R.id.tv_firm_date);
        tvFirmDate.setText(getIntent().getStringExtra(PARAM_FIRM_DATE));

        TextView tvParamVersion = (TextView) findViewById(R.id.tv_param_version);
        tvParamVersion.setText(getIntent().getStringExtra(PARAM_PARAM_VERSION));

        TextView tvSerialNum = (TextView) findViewById(R.id.tv_serial_num);
        tvSerialNum.setText(getIntent().getStringExtra(PARAM_SERIAL_NUM));

        TextView tvVerifyCode = (TextView) findViewById(R.id.tv_verify_code);
        tvVerifyCode.setText(getIntent().getStringExtra(PARAM_VERIFY_CODE));
    }
}
