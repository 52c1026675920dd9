/*
 * Screen with one text field and a confirm button that ends by handing a result back to the
 * activity that started it; blank input only shows a warning toast and leaves the screen open.
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.hikvision.automobile.R;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.utils.StringUtil;

/**
 * Asks for a Youku access token and returns it as "access_token" with RESULT_OK. The Youku
 * sign-in page itself is not part of the app.
 */
public class GetYoukuTokenActivity extends BaseActivity {
    private EditText etToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_youku_token);
        initTitleBar(getString(R.string.youku_token_title));
        etToken = (EditText) findViewById(R.id.et_youku_token);
        findViewById(R.id.btn_youku_token_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input made only of spaces counts as empty and a pasted token
                // loses surrounding whitespace.
                String token = etToken.getText().toString().trim();
                if (StringUtil.isEmpty(token)) {
                    showToastWarning(GetYoukuTokenActivity.this, getString(R.string.youku_token_empty));
                    // Returning here sets no result, so if the user then leaves with back, the
                    // caller gets the default RESULT_CANCELED with no data.
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("access_token", token);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
