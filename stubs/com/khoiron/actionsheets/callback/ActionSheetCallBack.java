/*
 * Stand-in for the khoiron ActionSheet library (not served): only the members the app calls.
 */
package com.khoiron.actionsheets.callback;

/** Told which option the user picked: its text and its position in the list. */
public interface ActionSheetCallBack {
    void data(String data, int position);
}
