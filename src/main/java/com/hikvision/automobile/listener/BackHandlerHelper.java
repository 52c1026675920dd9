package com.hikvision.automobile.listener;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Offers a back press to the visible fragments that implement FragmentBackHandler.
 */
public final class BackHandlerHelper {

    private BackHandlerHelper() {
    }

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            // All pages of a ViewPager are alive, so only the one the user sees gets the press.
            for (Fragment fragment : fragments) {
                if (fragment instanceof FragmentBackHandler && fragment.isVisible()
                        && fragment.getUserVisibleHint()
                        && ((FragmentBackHandler) fragment).onBackPressed()) {
                    return true;
                }
            }
        }
        return false;
    }
}
