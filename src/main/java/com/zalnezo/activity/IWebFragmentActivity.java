/*
 * Calls a web fragment makes on its host activity to set task, arguments and save and book button
 * visibility.
 */
package com.zalnezo.activity;

public interface IWebFragmentActivity {

    void setTask(int task);
    void setArgs(String [] args);
    void notifyAlertShow();
    void setShowSave(boolean show);
    void setShowBook(boolean show);
}
