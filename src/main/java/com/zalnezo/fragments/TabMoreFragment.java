/*
 * A WebFragment for the More tab that loads rootPage by default, or the page it is given.
 */
package com.zalnezo.fragments;

public class TabMoreFragment extends WebFragment {

    private String rootPage = "tab_v3_more.html";

    public TabMoreFragment() {
        super.setPage(rootPage);  // Default to more page
    }

    public TabMoreFragment(String page)
    {
        super(page);
    }
}
