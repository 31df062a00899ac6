package com.ls.tlkj.ui.fragment;

/**
 * The map page: a web page like any other, shown and navigated back as DefaultWebViewFragment
 * does.
 */
public class GDMapWebViewFragment extends DefaultWebViewFragment {
}
