/*
 * A WebFragment for the profile tab that loads the public rootPage by default, or the page it is
 * given.
 */
package com.zalnezo.fragments;

public class TabProfileFragment extends WebFragment {

    public String rootPage = "tab_v3_profile.html";

    public TabProfileFragment() {
        super.setPage(rootPage);    // Default to the profile page
    }

    public TabProfileFragment(String page)
    {
        super(page);
    }
}
