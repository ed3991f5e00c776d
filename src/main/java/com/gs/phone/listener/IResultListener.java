/*
 * Declares a single onDone callback that takes no arguments and returns nothing.
 */
package com.gs.phone.listener;

/**
 * @package:com.gs.phone.listener
 */
public interface IResultListener {
    void onDone();
}
