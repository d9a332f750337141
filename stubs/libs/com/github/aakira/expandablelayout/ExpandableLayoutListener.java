// Small stand-in for aakira's ExpandableLayout (com.github.aakira.expandablelayout), written for
// this app, because the library is not served by any package registry.
package com.github.aakira.expandablelayout;

/**
 * Told about each stage of an expand or a collapse. An expand calls onAnimationStart, onPreOpen,
 * then, once fully open, onOpened and onAnimationEnd. A collapse calls onAnimationStart,
 * onPreClose, onClosed and onAnimationEnd. With a duration of 0 all of them run at once.
 */
public interface ExpandableLayoutListener {

    void onAnimationStart();

    void onAnimationEnd();

    void onPreOpen();

    void onPreClose();

    void onOpened();

    void onClosed();
}
