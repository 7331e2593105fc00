/*
 * A WebFragment for the share tab that loads tab_v3_share.html unless another page is given.
 */
package com.zalnezo.fragments;

public class TabShareFragment extends WebFragment {

    public TabShareFragment(String page) {
        super(page);
    }

    public TabShareFragment() {
        super.setPage("tab_v3_share.html");
    }
}
