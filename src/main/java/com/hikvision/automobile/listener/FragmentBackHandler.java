package com.hikvision.automobile.listener;

/**
 * A fragment that may consume the back press.
 */
public interface FragmentBackHandler {
    /**
     * @return true when the fragment handled the back press
     */
    boolean onBackPressed();
}
