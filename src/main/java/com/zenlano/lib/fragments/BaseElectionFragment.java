/*
 * Abstract base for the election result fragments, with shared view and data helpers. doSearch and
 * cancelSearch change the title's text and colour, then let the subclass redraw through bindView.
 * The other helpers toggle the children of a container, show a text field, reset padding after
 * rotation, look up texts by INSEE code in a LegislativeDepartmentalResults, and sort a ballot's
 * candidates.
 */
package com.zenlano.lib.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenlano.lib.R;
import com.zenlano.lib.objects.LegislativeDepartmentalResults;
import com.zenlano.lib.tools.UITools;

import java.util.Collections;
import java.util.Comparator;

public abstract class BaseElectionFragment extends BaseFragment
{
    public static final String ARG_ELECTION = "election";
    public static final String ARG_POSITION = "position";

    public LinearLayout mRootview;

    public RelativeLayout mStatsContainer;
    public TextView mTitle;

    /**
     * Changes only the direct children of rootView; rootView itself and deeper descendants keep
     * their own visibility.
     */
    public void hideOrShowNullAndBlank(boolean show, RelativeLayout rootView)
    {
        int visibility = show? View.VISIBLE: View.GONE;
        for (int i = 0; i < rootView.getChildCount(); i++) {
            rootView.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * Forces the view VISIBLE, so a field hidden earlier reappears whenever it gets text.
     */
    protected void setTextView(int resource, String textToDisplay, LinearLayout rootView)
    {
        TextView textView = (TextView) rootView.findViewById(resource);
        textView.setText(textToDisplay);
        textView.setVisibility(View.VISIBLE);
    }

    public void doSearch(String query, Object objectTosearch, TextView tvTitle)
    {
        tvTitle.setText(query);
        tvTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorElectionCity));

        bindView(objectTosearch);
    }

    public void cancelSearch(TextView tvTitle, Object objectTosearch)
    {
        tvTitle.setText(R.string.event_result);
        tvTitle.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
        bindView(objectTosearch);
    }

    /**
     * Each subclass casts the object to its own model type and redraws its views from it.
     */
    protected abstract void bindView(Object object);

    /**
     * Does not call super, so BaseFragment's first-page onFragmentShown(false) call is skipped for
     * election screens.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (mActivity.isFinishing())
            return;
    }

    public void onOrientationChanged()
    {
        // Horizontal padding comes from a dimension resource and vertical padding is a fixed 15dp.
        // If mRootview is unset or mActivity is null after detach, the NullPointerException is
        // logged and the padding stays unchanged.
        try {
            mRootview.setPadding(mActivity.getResources().getDimensionPixelOffset(R.dimen.election_margin_horizontal), UITools.dpToPx(mActivity, 15), mActivity.getResources().getDimensionPixelOffset(R.dimen.election_margin_horizontal), UITools.dpToPx(mActivity, 15));
        } catch (NullPointerException npe) {
            Log.e(TAG, "onOrientationChanged: ", npe);
        }
    }

    /**
     * Linear scan that returns the text of the first entry whose code matches, or "" when none
     * matches.
     */
    public String getText(String inseeCode, LegislativeDepartmentalResults results)
    {
        for (LegislativeDepartmentalResults.LegislativeDepartmentalText text : results.texts) {
            if (text.inseeCode.equals(inseeCode)) {
                return text.text;
            }
        }

        return "";
    }

    /**
     * Uses the same first-match scan as getText, returning the parent code or "".
     */
    public String getParentInseeCode(String inseeCode, LegislativeDepartmentalResults results)
    {
        for (LegislativeDepartmentalResults.LegislativeDepartmentalText text : results.texts) {
            if (text.inseeCode.equals(inseeCode)) {
                return text.inseeCodeParent;
            }
        }

        return "";
    }

    /**
     * Sorts the candidate list in place, so anyone holding that list sees the new order; a null
     * ballot is a no-op.
     */
    public void sortCandidate(LegislativeDepartmentalResults.LegislativeDepartmentalBallot ballot)
    {
        if (ballot != null) {
            // Highest ratio of valid votes first
            Collections.sort(ballot.result.candidatures, new Comparator<LegislativeDepartmentalResults.LegislativeDepartmentalCandidat>()
            {
                @Override
                public int compare(LegislativeDepartmentalResults.LegislativeDepartmentalCandidat candidat, LegislativeDepartmentalResults.LegislativeDepartmentalCandidat other)
                {
                    // Arguments are swapped to sort in descending order: ratios 0.27, 0.42 and
                    // 0.31 end up as 0.42, 0.31, 0.27.
                    return other.result.votesByValidRatio.compareTo(candidat.result.votesByValidRatio);
                }
            });
        }
    }

    @Override
    public void onFragmentHide()
    {
    }

    @Override
    public void onFragmentShown(boolean fromDeeplink)
    {
    }
}
