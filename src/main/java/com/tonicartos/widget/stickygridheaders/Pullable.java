package com.tonicartos.widget.stickygridheaders;

/**
 * Content of a PullToRefreshLayout: tells whether a pull may start now (at the top for pull-down,
 * at the bottom for pull-up, and only while the content allows it).
 */
public interface Pullable {

    boolean canPullDown();

    boolean canPullUp();
}
