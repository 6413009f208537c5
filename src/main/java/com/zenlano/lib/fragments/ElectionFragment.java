/*
 * Shows one voting round of an election. The factory packs the results and a page position into
 * the arguments, onCreate picks the ballot whose round is position + 1, and onCreateView inflates
 * the layout and hands that ballot to bindView. bindView fills the turnout, abstention, valid,
 * blank and null figures, each only when its values are present, then rebuilds one row per
 * candidate with a photo, a party-coloured percentage, a progress bar and an elected mark. When no
 * ballot was found, bindView writes zero placeholders and empties the candidate list instead.
 * mElectionCountry and mBallotCountry carry state between these steps, so onCreate must run before
 * the view is built.
 */
package com.zenlano.lib.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlano.lib.R;
import com.zenlano.lib.objects.ElectionResults;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.Collections;
import java.util.List;

public class ElectionFragment extends BaseElectionFragment {
    @SuppressWarnings("unused")
    public static final String TAG = "ElectionFragment";

    /**
     * Ballot for this page's round. It stays null when the position is past the last round or no
     * ballot matches, and bindView then shows placeholders.
     */
    public ElectionResults.ElectionBallot mBallotCountry;
    /**
     * Whole results object read from the arguments. bindView also reads its config for the
     * candidate image template and the default colour.
     */
    public ElectionResults mElectionCountry;

    public ElectionFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ElectionFragment.
     */
    public static ElectionFragment newInstance(ElectionResults election, int position) {
        // The position is zero-based, so page 0 shows round 1. Arguments survive fragment
        // recreation, so onCreate reads everything back from them rather than from fields.
        ElectionFragment fragment = new ElectionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("election", election);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int position = getArguments().getInt("position", 0);

            mElectionCountry = getArguments().getParcelable("election");

            // Only positions below the round count get a ballot. For example, with 2 rounds,
            // position 2 leaves mBallotCountry null.
            if (position < mElectionCountry.getRoundNb()) {
                // Ballots are taken only from the first entry of elections.
                List<ElectionResults.ElectionBallot> ballots = mElectionCountry.elections.get(0).ballots;

                // There is no break, so if several ballots share the round, the last one in the
                // list is kept.
                for (ElectionResults.ElectionBallot ballot : ballots) {
                    if (ballot.round == position + 1) {
                        mBallotCountry = ballot;
                    }
                }
            }

            // newInstance does not put this key, so the value is false unless the arguments were
            // built elsewhere with it.
            mFirstPage = getArguments().getBoolean("firstpage_displayed", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootview = (LinearLayout) inflater.inflate(R.layout.fragment_election, container, false);

        mStatsContainer = (RelativeLayout) mRootview.findViewById(R.id.election_stats_container);
        mTitle = (TextView) mRootview.findViewById(R.id.election_title);

        // This repeats the position test from onCreate. The && stops evaluation before
        // mElectionCountry is used when there are no arguments. Out-of-range pages leave the stats
        // and title at the visibility the layout gives them.
        if (getArguments() != null && getArguments().getInt("position", 0) < mElectionCountry.getRoundNb()) {
            mStatsContainer.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
        }

        // This must follow inflation and the lookups above, since bindView reads mRootview.
        bindView(mBallotCountry);

        return mRootview;
    }

    @Override
    protected void bindView(final Object obj) {
        // A null ballot takes the else branch, which writes placeholders instead of figures.
        if (obj != null) {
            final ElectionResults.ElectionBallot ballot = (ElectionResults.ElectionBallot) obj;

            // Set election country data to View
            if (ballot.result.registeredNumber != null) {
                // Each block reveals its label and fills its values only when the needed fields
                // are present. A missing figure leaves that row as the layout defines it.
                mRootview.findViewById(R.id.election_nb_inscrit_libelle).setVisibility(View.VISIBLE);
                setTextView(R.id.election_nb_inscrit_value, UITools.addSeparatorsToNumber(ballot.result.registeredNumber), mRootview);
            }

            // Turnout needs both the ratio and the count. The ratio is printed as is with a %
            // suffix, and the count gets separators before going through the event_nb_inscrit
            // format string.
            if (ballot.result.votedByRegisteredRatio != null && ballot.result.votedNumber != null) {
                mRootview.findViewById(R.id.election_tx_inscrit_libelle).setVisibility(View.VISIBLE);
                setTextView(R.id.election_tx_inscrit_value, ballot.result.votedByRegisteredRatio + "%", mRootview);
                setTextView(R.id.election_nb_inscrit, String.format(getString(R.string.event_nb_inscrit), UITools.addSeparatorsToNumber(ballot.result.votedNumber)), mRootview);
            }

            if (ballot.result.abstainedByRegisteredRatio != null && ballot.result.abstainedNumber != null) {
                mRootview.findViewById(R.id.election_tx_abstention_libelle).setVisibility(View.VISIBLE);
                setTextView(R.id.election_tx_abstention_value, ballot.result.abstainedByRegisteredRatio + "%", mRootview);
                setTextView(R.id.election_nb_abstention, String.format(getString(R.string.event_nb_inscrit), UITools.addSeparatorsToNumber(ballot.result.abstainedNumber)), mRootview);
            }

            if (ballot.result.validByVotedRatio != null && ballot.result.validNumber != null) {
                mRootview.findViewById(R.id.election_vote_libelle).setVisibility(View.VISIBLE);
                setTextView(R.id.election_vote_value, ballot.result.validByVotedRatio + "%", mRootview);
                setTextView(R.id.election_nb_vote, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(ballot.result.validNumber)), mRootview);
            }

            // Blank and null figures are tested against -1 rather than null, so -1 marks a value
            // that is absent.
            if (ballot.result.blankByVotedRatio != -1 && ballot.result.blankNumber != -1) {
                mRootview.findViewById(R.id.election_blanc_libelle).setVisibility(View.VISIBLE);
                setTextView(R.id.election_blanc_value, ballot.result.blankByVotedRatio + "%", mRootview);
                setTextView(R.id.election_nb_blanc, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(ballot.result.blankNumber)), mRootview);
            }

            if (ballot.result.nullByVotedRatio != -1 && ballot.result.nullNumber != -1) {
                mRootview.findViewById(R.id.election_null_libelle).setVisibility(View.VISIBLE);
                setTextView(R.id.election_null_value, ballot.result.nullByVotedRatio + "%", mRootview);
                setTextView(R.id.election_nb_null, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(ballot.result.nullNumber)), mRootview);
            }

            // List all candidates
            Collections.sort(ballot.result.candidatures);
            // The sort above reorders ballot.result.candidatures in place by the candidates'
            // natural ordering, and rows are built in that order.
            LinearLayout listContainer = (LinearLayout) mRootview.findViewById(R.id.election_candidat_container);
            // The list is cleared first so that a second bindView call does not append rows after
            // the existing ones.
            listContainer.removeAllViews();

            for (final ElectionResults.ElectionCandidat candidat : ballot.result.candidatures) {
                // Inflate the candidate layout
                View rootView = mActivity.getLayoutInflater().inflate(R.layout.insertion_candidat_election, null);

                // The row is inflated without a parent, so it has no layout params. These give it
                // wrap-content size and a 20dp bottom margin inside the container.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, UITools.dpToPx(mActivity, 20));
                rootView.setLayoutParams(layoutParams);

                // Load candidate's picture
                String url = mElectionCountry.config.image.candidate.replace("{slug}", candidat.slug);
                // The URL comes from the config template with its {slug} placeholder replaced by
                // the candidate's slug. Glide shows default_user if loading fails.
                ImageView candidatPicture = (ImageView) rootView.findViewById(R.id.candidat_img);

                Glide.with(mActivity)
                        .load(url)
                        .error(R.drawable.default_user)
                        .centerCrop()
                        .crossFade()
                        .into(candidatPicture);

                // Set custom color to elected picto
                ImageView candidatCheck = (ImageView) rootView.findViewById(R.id.candidat_check);
                try {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so each use of the party colour falls back to black. The colour
                    // string comes from Utils.getColorHexa, given the config colour and the party
                    // colour.
                    candidatCheck.setColorFilter(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidat.party.color)));
                } catch (IllegalArgumentException e) {
                    candidatCheck.setColorFilter(Color.parseColor("#000000"));
                }

                // The tinted check mark is shown only for elected candidates, and GONE removes its
                // space otherwise.
                if (candidat.isElected) {
                    candidatCheck.setVisibility(View.VISIBLE);
                } else {
                    candidatCheck.setVisibility(View.GONE);
                }

                // Set candidate's result percentage
                TextView candidatPercent = (TextView) rootView.findViewById(R.id.candidat_percent);
                // The ratio is already a percentage, so it is printed with a % suffix and no
                // scaling.
                candidatPercent.setText(candidat.result.votesByValidRatio + "%");
                try {
                    candidatPercent.setTextColor(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidat.party.color)));
                } catch (IllegalArgumentException e) {
                    candidatPercent.setTextColor(Color.parseColor("#000000"));
                }

                // Set candidate's name
                TextView candidatName = (TextView) rootView.findViewById(R.id.candidat_name);
                // The full name is the first and last names joined by a space, wrapped in the
                // event_candidat_name format.
                candidatName.setText(String.format(getString(R.string.event_candidat_name), candidat.firstName + " " + candidat.lastName));

                // Set candidate's party acronym
                TextView candidatParty = (TextView) rootView.findViewById(R.id.candidat_party);
                candidatParty.setText(candidat.party.acronym);

                // Set candidate's result percentage
                ProgressBar candidatProgress = (ProgressBar) rootView.findViewById(R.id.candidat_progress);
                // A max of 10000 with progress set to ratio × 100 keeps two decimals, so 42.37%
                // gives 4237 of 10000. The int cast truncates, so 42.375 also gives 4237.
                candidatProgress.setMax(10000);
                candidatProgress.setProgress((int) (candidat.result.votesByValidRatio * 100));

                // Set custom color to ProgressBar
                LayerDrawable ld = (LayerDrawable) candidatProgress.getProgressDrawable();
                // Only the progress layer of the bar's LayerDrawable is tinted. SRC_IN replaces
                // its colour with the party colour, while the fallback uses MULTIPLY with black.
                Drawable drawable = ld.findDrawableByLayerId(android.R.id.progress);
                try {
                    drawable.setColorFilter(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidat.party.color)), PorterDuff.Mode.SRC_IN);
                } catch (IllegalArgumentException e) {
                    drawable.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY);
                }

                // Rows are added in the sorted order.
                listContainer.addView(rootView);
            }
        } else {
            // Set country election data to default to View
            ((TextView) mRootview.findViewById(R.id.election_nb_inscrit_value)).setText("0");

            ((TextView) mRootview.findViewById(R.id.election_tx_inscrit_value)).setText("0,00%");
            ((TextView) mRootview.findViewById(R.id.election_nb_inscrit)).setText(String.format(getString(R.string.event_nb_inscrit), "0"));

            ((TextView) mRootview.findViewById(R.id.election_tx_abstention_value)).setText("0,00%");
            ((TextView) mRootview.findViewById(R.id.election_nb_abstention)).setText(String.format(getString(R.string.event_nb_inscrit), "0"));

            ((TextView) mRootview.findViewById(R.id.election_vote_value)).setText("0,00%");
            ((TextView) mRootview.findViewById(R.id.election_nb_vote)).setText(String.format(getString(R.string.event_nb_vote), "0"));

            ((TextView) mRootview.findViewById(R.id.election_blanc_value)).setText("0,00%");
            ((TextView) mRootview.findViewById(R.id.election_nb_blanc)).setText(String.format(getString(R.string.event_nb_vote), "0"));

            // Empty list
            final LinearLayout listContainer = (LinearLayout) mRootview.findViewById(R.id.election_candidat_container);
            // Clearing removes any candidate rows left from an earlier bind.
            listContainer.removeAllViews();
        }
    }
}
