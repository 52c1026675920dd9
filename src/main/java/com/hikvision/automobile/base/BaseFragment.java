package com.hikvision.automobile.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hikvision.automobile.listener.FragmentListener;

/**
 * Base of the main tabs' fragments: inflates the layout a subclass names, then lets it find and
 * set up its views. Also the Wi-Fi hooks the activity forwards, and the toasts.
 */
public abstract class BaseFragment extends Fragment implements FragmentListener {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, int layoutResId) {
        View v = inflater.inflate(layoutResId, container, false);
        findView(v);
        initView(v);
        return v;
    }

    public void onWifiConnected() {
    }

    public void onWifiDisconnected() {
    }

    public void onWifiDisabled() {
    }

    public void onDeviceDisconnected() {
    }

    public void showToastSuccess(Context context, String msg) {
        BaseActivity activity = getBaseActivity(context);
        if (activity != null) {
            activity.showToastSuccess(context, msg);
        }
    }

    public void showToastFailure(Context context, String msg) {
        BaseActivity activity = getBaseActivity(context);
        if (activity != null) {
            activity.showToastFailure(context, msg);
        }
    }

    public void showToastWarning(Context context, String msg) {
        BaseActivity activity = getBaseActivity(context);
        if (activity != null) {
            activity.showToastWarning(context, msg);
        }
    }

    /** The activity that shows the toast; null once the fragment is detached. */
    private BaseActivity getBaseActivity(Context context) {
        if (context instanceof BaseActivity) {
            return (BaseActivity) context;
        }
        return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
    }
}
