/*
 * Abstract parent shared by these fragments; it adds nothing to Fragment.
 */
package com.ls.tlkj.ui.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
