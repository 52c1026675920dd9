// Replacement for the StickyGridHeaders library's adapter interface (com.tonicartos:stickygridheaders;
// the served 1.0.1 jar's grid lacks the pull flags the app needs, so both are written here).
// Consecutive items with the same header id form one section under one header.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
