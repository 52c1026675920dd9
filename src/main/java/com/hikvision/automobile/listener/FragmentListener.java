package com.hikvision.automobile.listener;

import android.view.View;

/**
 * The two steps a fragment runs on its inflated root view.
 */
public interface FragmentListener {
    void findView(View rootView);

    void initView(View rootView);
}
