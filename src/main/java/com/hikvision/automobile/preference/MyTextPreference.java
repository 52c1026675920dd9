/*
 * Builds a settings row with a title, a summary, an optional detail and a right arrow. Attribute
 * texts are read in the constructor and bound in onFinishInflate after text_preference is inflated
 * into this layout. Every other method reaches those child views, so each needs inflation to have
 * finished. The setters ignore null and keep the existing text, and the color methods switch
 * between white and the app's dark gray.
 */
package com.hikvision.automobile.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;

public class MyTextPreference extends RelativeLayout {
    private CharSequence titleStr;
    private CharSequence summaryStr;
    private CharSequence detailStr;

    private TextView title;
    private TextView summary;
    private TextView detail;
    private Context mContext;

    public MyTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Uses the same MyPreference attributes as the switch row: index 0 is the title, 1 the
        // summary, 2 the detail.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyPreference, 0, 0);
        titleStr = a.getText(0);
        summaryStr = a.getText(1);
        detailStr = a.getText(2);

        a.recycle();
    }

    public void hideRightArrow() {
        // INVISIBLE hides the arrow but keeps its space, so the texts do not shift.
        findViewById(R.id.text_preference_arrow).setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.text_preference, this);

        title = (TextView) findViewById(R.id.text_preference_title);
        summary = (TextView) findViewById(R.id.text_preference_summary);
        detail = (TextView) findViewById(R.id.text_preference_detail);

        title.setText(titleStr);
        summary.setText(summaryStr);
        detail.setText(detailStr);
        // Detail is shown only when detail text was supplied; otherwise the layout's own
        // visibility stands.
        if(detailStr != null) {
            detail.setVisibility(VISIBLE);
        }
        super.onFinishInflate();
    }

    public void setTitle(String titleStr) {
        // A null argument leaves the current title unchanged rather than clearing it.
        if (titleStr != null) {
            title.setText(titleStr);
        }
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setDetail(String detailStr) {
        if (detailStr != null) {
            detail.setText(detailStr);
        }
    }

    public String getDetail() {
        return detail.getText().toString();
    }

    public void setSummary(String summaryStr) {
        if (summaryStr != null) {
            summary.setText(summaryStr);
        }
    }

    public String getSummary() {
        // Trimmed, unlike getTitle and getDetail, so surrounding whitespace in the summary is
        // dropped.
        return summary.getText().toString().trim();
    }

    public void setTitleColorGray(){
        // Resolves the gray through ContextCompat, using the context saved in the constructor.
        title.setTextColor(ContextCompat.getColor(mContext, R.color.basic_dark_gray));
    }

    public void setTitleColorNormal(){
        title.setTextColor(Color.WHITE);
    }

    public void setSummaryColorGray(){
        summary.setTextColor(ContextCompat.getColor(mContext, R.color.basic_dark_gray));
    }

    public void setSummaryColorNormal(){
        summary.setTextColor(Color.WHITE);
    }
}
