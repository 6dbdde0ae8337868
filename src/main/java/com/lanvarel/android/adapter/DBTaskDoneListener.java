/*
 * Declares one no-argument callback, queryFinished, with no return value.
 */
package com.lanvarel.android.adapter;

public interface DBTaskDoneListener {
    public void queryFinished();
}
