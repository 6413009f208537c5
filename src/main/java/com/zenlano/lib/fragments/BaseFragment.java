/*
 * Common base for the app's fragments. It keeps the host activity in mActivity from attach until
 * detach, when it is set back to null. onCreate reads the ARG_PAGE argument into mFirstPage, and
 * onViewCreated then calls onFragmentShown(false) once for that first page.
 */
package com.zenlano.lib.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public abstract class BaseFragment extends Fragment
{
    public static final String TAG = BaseArticleFragment.class.getSimpleName();

    public static final String ARG_PAGE = "firstpage_displayed";
    /**
     * Stays false unless the arguments carry ARG_PAGE set to true.
     */
    public boolean mFirstPage = false;

    public Activity mActivity;

    public interface FragmentListener
    {
        void onFragmentCreated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            mFirstPage = getArguments().getBoolean(ARG_PAGE, false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Subclasses check mActivity against null because of this reset.
        mActivity = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (mFirstPage) {
            // Cleared before the callback so a rebuilt view on the same instance does not report
            // the page as shown again.
            mFirstPage = false;
            onFragmentShown(false);
        }
    }

    public abstract void onFragmentHide();

    public abstract void onFragmentShown(boolean fromDeeplink);
}
