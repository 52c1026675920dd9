package com.hikvision.automobile.customview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.hikvision.automobile.R;

/**
 * Bottom popup with the share targets: WeChat moments for images, Youku for videos. The share
 * buttons go to the caller's listener; cancel closes the popup.
 */
public class SharePopupWindow extends PopupWindow {
    private View mWechatShare;
    private View mYoukuShare;

    public SharePopupWindow(Context context, View.OnClickListener onClickListener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.share_popup_window, null);
        mWechatShare = view.findViewById(R.id.btn_wechat_share);
        mYoukuShare = view.findViewById(R.id.btn_youku_share);
        mWechatShare.setOnClickListener(onClickListener);
        mYoukuShare.setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupWindowAnimation);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /** Shows only the image target (WeChat moments). */
    public void setImageShare() {
        mWechatShare.setVisibility(View.VISIBLE);
        mYoukuShare.setVisibility(View.GONE);
    }

    /** Shows only the video target (Youku). */
    public void setVideoShare() {
        mWechatShare.setVisibility(View.GONE);
        mYoukuShare.setVisibility(View.VISIBLE);
    }
}
