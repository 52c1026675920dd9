/*
 * Builds a full-width popup with a toggle for whether a horizontal line is shown and a picker for
 * its ratio, both prefilled from saved preferences. The popup only reads those preferences: each
 * toggle change, picker change and cancel or confirm tap goes to a listener the caller supplies.
 */
package com.hikvision.automobile.customview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.hikvision.automobile.R;
import com.hikvision.automobile.utils.PreferencesUtils;

public class HorizontalLinePopupWindow extends PopupWindow {
    public HorizontalLinePopupWindow(Context context, View.OnClickListener onClickListener,
                                     NumberPicker.OnValueChangeListener onValueChangeListener,
                                     CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        super(context);
        final View view = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_window_horizontal_line, null);

        // Cancel and confirm share one click listener, so the caller tells them apart by view id.
        view.findViewById(R.id.btn_line_cancel).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_line_confirm).setOnClickListener(onClickListener);

        ToggleButton tbLine = (ToggleButton) view.findViewById(R.id.tb_line);
        // With no saved value the toggle starts checked.
        tbLine.setChecked(PreferencesUtils.getBoolean(context, "horizontal_line_shown", true));
        tbLine.setOnCheckedChangeListener(onCheckedChangeListener);

        NumberPicker npLine = (NumberPicker) view.findViewById(R.id.np_line);
        // The ratio is picked from 45 to 75, and with nothing saved the picker starts at 65.
        npLine.setMaxValue(75);
        npLine.setMinValue(45);
        npLine.setValue(PreferencesUtils.getInt(context, "horizontal_line_ratio", 65));
        npLine.setOnValueChangedListener(onValueChangeListener);

        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);

        this.setAnimationStyle(R.style.PopupWindowAnimation);
        // A transparent but non-null background lets a touch outside or Back dismiss the focusable
        // popup without drawing a backdrop.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
    }
}
