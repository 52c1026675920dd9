/*
 * Builds a settings row that holds a title, an optional detail line and a toggle. The constructor
 * captures the texts from XML attributes. onFinishInflate inflates switch_preference into this
 * layout and binds them, so the toggle methods work only after inflation has finished.
 */
package com.hikvision.automobile.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hikvision.automobile.R;

public class MySwitchPreference extends LinearLayout {

    private CharSequence detailStr;
    private CharSequence titleStr;

    private TextView title;
    private TextView detail;
    public ToggleButton status;

    public MySwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads index 0 as the title and index 2 as the detail from the shared MyPreference
        // attributes; index 1 is not used here.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyPreference, 0, 0);
        titleStr = typedArray.getText(0);
        detailStr = typedArray.getText(2);
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_preference, this);

        title = (TextView) findViewById(R.id.switch_preference_title);
        detail = (TextView) findViewById(R.id.switch_preference_detail);
        status = (ToggleButton) findViewById(R.id.switch_preference_status);

        title.setText(titleStr);
        detail.setText(detailStr);
        // The detail view is made visible only when detail text was given; otherwise it keeps the
        // visibility set in the layout.
        if(detailStr != null) {
            detail.setVisibility(VISIBLE);
        }
        super.onFinishInflate();
    }

    public void setCheck(boolean isChecked) {
        status.setChecked(isChecked);
    }

    @Override
    public void setClickable(boolean isClickable) {
        // Forwards to the toggle, so only the switch changes clickability, not this row.
        status.setClickable(isClickable);
    }

    public String getChecked() {
        // Reports the state as the string on or off.
        return status.isChecked() ? "on" : "off";
    }
}
