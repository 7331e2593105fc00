/*
 * A WebFragment for the help tab that loads tab_help.html unless another page is given.
 */
package com.zalnezo.fragments;

public class TabHelpFragment extends WebFragment {

    public TabHelpFragment(String page) {
        super(page);
    }

    public TabHelpFragment() {
        super.setPage("tab_help.html");
    }
}
