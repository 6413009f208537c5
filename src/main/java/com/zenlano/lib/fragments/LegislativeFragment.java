/*
 * Shows one round of a legislative election: the national results, or a single constituency's
 * results when the constituency flag is set. newInstance packs the results, the round index and,
 * for a constituency, the zone it was opened from into the arguments. onCreate unpacks them and
 * picks the ballot for the round, plus the first ballot for seat totals. onCreateView reveals the
 * static header when the round exists and hands that ballot to bindView. bindView fills the
 * turnout figures and builds one row per candidate or party, each with a coloured, animated
 * percentage bar.
 */
package com.zenlano.lib.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlano.lib.R;
import com.zenlano.lib.activities.ElectionActivity;
import com.zenlano.lib.objects.ElectionLocalization;
import com.zenlano.lib.objects.LegislativeNationalResults;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.Collections;

public class LegislativeFragment extends BaseElectionFragment {

    public static final String TAG = LegislativeFragment.class.getSimpleName();
    public static final String ARG_POSITION = "position";
    public static final String ARG_ELECTION = "election";
    public static final String ARG_CIRCONSCRIPTION = "circonscription";
    public static final String ARG_CIRCONSCRIPTION_DETAILS = "circonscription_details";
    public static final String ARG_ZONE_FROM_INSEE_CODE = "zone_from_insee_code";
    public static final String ARG_ZONE_FROM_TYPE = "zone_from_type";
    public static final String ARG_ZONE_FROM_TITLE = "zone_from_title";
    /**
     * Ballot shown by this page, found in onCreate by matching its round number; it stays null
     * when the position is beyond the available rounds.
     */
    public LegislativeNationalResults.LegislativeNationalBallot mBallotCountry;
    /**
     * First entry of the ballot list; bindView adds its seats to second-round seats when showing
     * national totals.
     */
    private LegislativeNationalResults.LegislativeNationalBallot mBallotFirstRound;
    /**
     * One-based round number, derived as position + 1, so position 0 is round 1.
     */
    private int mRound;
    public LegislativeNationalResults mElectionCountry;
    /**
     * Zone the constituency was opened from; the back button uses it to reload that zone's
     * results.
     */
    public ElectionLocalization.Zone mZoneFrom;
    public String mCirconscriptionDetails;
    public boolean mIsCirconscription;

    /**
     * The zone values are stored only when pIsCirconscription is true, so pZoneFrom may be null
     * otherwise; pCirconscriptionDetails is kept as the text shown under the title.
     */
    public static LegislativeFragment newInstance(LegislativeNationalResults pElectionCountry, int pPosition, boolean pIsCirconscription, String pCirconscriptionDetails, ElectionLocalization.Zone pZoneFrom) {
        LegislativeFragment fragment = new LegislativeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ELECTION, pElectionCountry);
        args.putInt(ARG_POSITION, pPosition);
        args.putBoolean(ARG_CIRCONSCRIPTION, pIsCirconscription);
        if (pIsCirconscription) {
            args.putString(ARG_CIRCONSCRIPTION_DETAILS, pCirconscriptionDetails);
            args.putString(ARG_ZONE_FROM_INSEE_CODE, pZoneFrom.inseeCode);
            args.putInt(ARG_ZONE_FROM_TYPE, pZoneFrom.type);
            args.putString(ARG_ZONE_FROM_TITLE, pZoneFrom.name);
        }

        fragment.setArguments(args);

        //dismiss the election progress dialog
        ElectionActivity.progress.dismiss();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int position = getArguments().getInt(ARG_POSITION, 0);
            mRound = getArguments().getInt(ARG_POSITION, 0) + 1;
            mElectionCountry = getArguments().getParcelable(ARG_ELECTION);
            mIsCirconscription = getArguments().getBoolean(ARG_CIRCONSCRIPTION);
            mCirconscriptionDetails = getArguments().getString(ARG_CIRCONSCRIPTION_DETAILS);

            // A Zone is always created, even for national pages, where its inseeCode and name come
            // back null and its type 0.
            mZoneFrom = new ElectionLocalization.Zone();
            mZoneFrom.inseeCode = getArguments().getString(ARG_ZONE_FROM_INSEE_CODE);
            mZoneFrom.type = getArguments().getInt(ARG_ZONE_FROM_TYPE);
            mZoneFrom.name = getArguments().getString(ARG_ZONE_FROM_TITLE);

            if (mElectionCountry != null && position < mElectionCountry.getRoundNb()) {
                // Only the first election's ballots are searched; if several ballots share the
                // round, the last match wins.
                for (LegislativeNationalResults.LegislativeNationalBallot ballot : mElectionCountry.elections.get(0).ballots) {
                    if (ballot.round == position + 1) {
                        mBallotCountry = ballot;
                    }
                }

                // This check comes after the loop above, which already iterates the same list.
                if (mElectionCountry.elections.get(0).ballots != null) {
                    mBallotFirstRound = mElectionCountry.elections.get(0).ballots.get(0);
                }
            }

            // Read under a literal key rather than a constant; a missing key gives false.
            mFirstPage = getArguments().getBoolean("firstpage_displayed", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_legislative, container, false);
        mRootview = (LinearLayout) layout.findViewById(R.id.legislative_fragment_container);
        mStatsContainer = (RelativeLayout) mRootview.findViewById(R.id.legislative_stats_container);
        mTitle = (TextView) mRootview.findViewById(R.id.legislative_title);

        // Relies on onCreate having set mElectionCountry; the header stays hidden when the
        // position is not below the number of rounds.
        if (getArguments() != null && getArguments().getInt(ARG_POSITION, 0) < mElectionCountry.getRoundNb()){ // Verify the existence of data
            mStatsContainer.setVisibility(View.VISIBLE); // Enable the static part of the view
            mTitle.setVisibility(View.VISIBLE); // Enable the static part of the view

            if (mIsCirconscription) {
                mTitle.setText(mZoneFrom.name);
            }
        }

        // A null ballot is allowed here; bindView then leaves the view untouched.
        bindView(mBallotCountry);

        return mRootview;
    }

    @Override
    protected void bindView(Object ballot) {
    	if (ballot != null) {
	        LegislativeNationalResults.LegislativeNationalBallot nationalBallot = (LegislativeNationalResults.LegislativeNationalBallot) ballot;

	        // The whole statistics block depends on a positive registered count; a null or zero
	        // count hides the stats container instead.
	        if (nationalBallot.result.registeredNumber != null && nationalBallot.result.registeredNumber > 0){ // Verify that the registrants count exists
	            // Always true at this point, because the outer check already required a non-null
	            // count.
	            if (nationalBallot.result.registeredNumber != null){
	                mRootview.findViewById(R.id.legislative_nb_inscrit_libelle).setVisibility(View.VISIBLE);
	                setTextView(R.id.legislative_nb_inscrit_value, UITools.addSeparatorsToNumber(nationalBallot.result.registeredNumber), mRootview);
	            }
	            if (nationalBallot.result.votedByRegisteredRatio != null && nationalBallot.result.votedNumber != null){
	                mRootview.findViewById(R.id.legislative_tx_inscrit_libelle).setVisibility(View.VISIBLE);
	                // The ratio is printed as is with a percent sign appended, so a ratio of 48.7
	                // shows as "48.7%".
	                setTextView(R.id.legislative_tx_inscrit_value, nationalBallot.result.votedByRegisteredRatio + "%", mRootview);
	                setTextView(R.id.legislative_nb_inscrit, String.format(getString(R.string.event_nb_inscrit), UITools.addSeparatorsToNumber(nationalBallot.result.votedNumber)), mRootview);
	            }
	            if (nationalBallot.result.abstainedByRegisteredRatio != null && nationalBallot.result.abstainedNumber != null){
	                mRootview.findViewById(R.id.legislative_tx_abstention_libelle).setVisibility(View.VISIBLE);
	                setTextView(R.id.legislative_tx_abstention_value, nationalBallot.result.abstainedByRegisteredRatio + "%", mRootview);
	                // The abstention count reuses the string resource used for the voter count.
	                setTextView(R.id.legislative_nb_abstention, String.format(getString(R.string.event_nb_inscrit), UITools.addSeparatorsToNumber(nationalBallot.result.abstainedNumber)), mRootview);
	            }
	            if (nationalBallot.result.validByVotedRatio != null && nationalBallot.result.validNumber != null){
	                mRootview.findViewById(R.id.legislative_vote_libelle).setVisibility(View.VISIBLE);
	                setTextView(R.id.legislative_vote_value, nationalBallot.result.validByVotedRatio + "%", mRootview);
	                setTextView(R.id.legislative_nb_vote, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(nationalBallot.result.validNumber)), mRootview);
	            }
	            // Blank and null figures use -1 as their marker for missing data, unlike the null
	            // checks used for the fields above.
	            if (nationalBallot.result.blankByVotedRatio != -1 && nationalBallot.result.blankNumber != -1){
	                mRootview.findViewById(R.id.legislative_blanc_libelle).setVisibility(View.VISIBLE);
	                setTextView(R.id.legislative_blanc_value, nationalBallot.result.blankByVotedRatio + "%", mRootview);
	                setTextView(R.id.legislative_nb_blanc, String.format(getString(R.string.event_nb_vote),UITools.addSeparatorsToNumber(nationalBallot.result.blankNumber)), mRootview);
	            }
	            if (nationalBallot.result.nullByVotedRatio != -1 && nationalBallot.result.nullNumber != -1){
	                mRootview.findViewById(R.id.legislative_null_libelle).setVisibility(View.VISIBLE);
	                setTextView(R.id.legislative_null_value, nationalBallot.result.nullByVotedRatio + "%", mRootview);
	                setTextView(R.id.legislative_nb_null, String.format(getString(R.string.event_nb_vote),UITools.addSeparatorsToNumber(nationalBallot.result.nullNumber)), mRootview);
	            }
	        } else {
	            // if no registrants count data, hide the stats' placeholders
	            mRootview.findViewById(R.id.legislative_stats_container).setVisibility(View.GONE);
	        }
	
	        // Sorts the ballot's candidate list in place by its natural ordering, so the stored
	        // ballot keeps the new order after binding.
	        Collections.sort(nationalBallot.result.candidatures);
	
	        if (mIsCirconscription) {
	
	            TextView circonscriptionLocation = (TextView) mRootview.findViewById(R.id.circonscriptionLocation);
	            circonscriptionLocation.setVisibility(View.VISIBLE);
	
	            SpannableString link = new SpannableString(mCirconscriptionDetails);
	            // The style span covers as many leading characters as the election zone's name
	            // has, so the details text must be at least that long or setSpan throws.
	            link.setSpan(new TextAppearanceSpan(getActivity(), R.style.circonscriptionName), 0, mElectionCountry.zone.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            circonscriptionLocation.setText(link);
	
	            Button button = (Button) mRootview.findViewById(R.id.backButton);
	            // zone type 30 is a department
	            button.setText(getString(mZoneFrom.type == 30 ? R.string.event_legislative_department_back_button : R.string.event_legislative_city_back_button));
	            button.setVisibility(View.VISIBLE);
	            button.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    // A fresh Zone is passed with the three saved fields; both remaining
	                    // arguments are null.
	                    ElectionLocalization.Zone zone = new ElectionLocalization.Zone();
	                    zone.inseeCode = mZoneFrom.inseeCode;
	                    zone.type = mZoneFrom.type;
	                    zone.name = mZoneFrom.name;
	                    ((ElectionActivity) getActivity()).callResults(zone, null, null);
	                }
	            });
	        }
	
	        LinearLayout layout = (LinearLayout) mRootview.findViewById(R.id.legislative_candidat_container);
	        // Clears rows left by an earlier bind so that rebinding does not duplicate them.
	        layout.removeAllViews();
	
	        for (LegislativeNationalResults.LegislativeNationalCandidat candidate : nationalBallot.result.candidatures) {
	            // Inflated without a parent, so the margins are set below through explicit
	            // LayoutParams.
	            View v = mActivity.getLayoutInflater().inflate(R.layout.insertion_legislative_national_layout, null);
	
	            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            param.setMargins(0, 0, 0, UITools.dpToPx(mActivity, 20));
	            v.setLayoutParams(param);
	
	            ImageView check = (ImageView) v.findViewById(R.id.party_check);
	            try {
	                // Colour comes from combining the election's configured colour with the party
	                // colour; any string Color.parseColor rejects falls back to black.
	                check.setColorFilter(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidate.party.color)));
	            } catch (IllegalArgumentException e) {
	                check.setColorFilter(Color.parseColor("#000000"));
	            }
	            // The tick keeps its colour filter, but it is shown only for elected candidates.
	            if (candidate.isElected) {
	                check.setVisibility(View.VISIBLE);
	            } else {
	                check.setVisibility(View.GONE);
	            }
	
	            TextView pourcent = (TextView) v.findViewById(R.id.party_percent);
	            pourcent.setText(candidate.result.votesByValidRatio + "%");
	            try {
	                pourcent.setTextColor(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidate.party.color)));
	            } catch (IllegalArgumentException e) {
	                pourcent.setTextColor(Color.parseColor("#000000"));
	            }
	
	            // Constituency rows show the candidate's name followed by a comma, with the party
	            // acronym or, when the acronym is null or empty, the party name beside it.
	            if (mIsCirconscription) {
	                TextView nom_candidat = (TextView) v.findViewById(R.id.party_name);
	                String candidatName = "";
	                candidatName += candidate.firstName;
	                candidatName += " ";
	                candidatName += candidate.lastName;
	
	                nom_candidat.setText(candidatName + ",");
	
	                TextView candidatParty = (TextView) v.findViewById(R.id.party_chair);
	                if (candidate.party.acronym != null && !candidate.party.acronym.equals("")) {
	                    candidatParty.setText(candidate.party.acronym);
	                } else {
	                    candidatParty.setText(candidate.party.name);
	                }
	            } else {
	                TextView partyName = (TextView) v.findViewById(R.id.party_name);
	                String partyValue = "";
	
	                if (candidate.party.acronym != null && !candidate.party.acronym.equals("")) {
	                    partyValue += candidate.party.acronym;
	                } else {
	                    partyValue += candidate.party.name;
	                }
	
	                // The trailing comma is added only when a seat count will follow in the chair
	                // field, which requires round 2 and at least one seat.
	                if (candidate.nbSeat != null && candidate.nbSeat > 0 && mRound == 2) {
	                    partyValue += ",";
	                } else {
	                    partyValue += "";
	                }
	
	                partyName.setText(partyValue);
	
	                TextView partyChair = (TextView) v.findViewById(R.id.party_chair);
	                // Boxed Long, so the addition below creates a new value and leaves
	                // candidate.nbSeat unchanged.
	                Long nbSeat = candidate.nbSeat;
	
	                // Seat totals are shown only in round 2, and only for parties whose seat count
	                // is not null; the first-round seats of the entry with the same slug are
	                // added.
	                if (candidate.nbSeat != null && mRound == 2) {
	                    for (LegislativeNationalResults.LegislativeNationalCandidat cand : mBallotFirstRound.result.candidatures) {
	                        if (cand.slug.equals(candidate.slug) && cand.nbSeat != null && cand.nbSeat > 0) {
	                            nbSeat += cand.nbSeat;
	                        }
	                    }
	
	                    // Example: 3 seats in round 2 plus 2 in round 1 give 5 and the plural
	                    // string; a total of 1 or 0 uses the singular string.
	                    if (nbSeat > 1) {
	                        partyChair.setText(String.format(getString(R.string.even_result_legislative_chair_number), nbSeat.toString()));
	                    } else {
	                        partyChair.setText(String.format(getString(R.string.even_result_legislative_chair_number_singular), nbSeat.toString()));
	                    }
	                }
	            }
	
	            ProgressBar progress = (ProgressBar) v.findViewById(R.id.party_progress);
	            // Uses a scale of 10000 so two decimals of the percentage survive the int cast;
	            // 45.27% becomes 4527.
	            progress.setMax(10000);
	            progress.setProgress((int) (candidate.result.votesByValidRatio * 100));
	
	            // Animates the bar from 0 up to the same value set just above, over 700 ms at
	            // constant speed.
	            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progress, "progress", 0, (int) (candidate.result.votesByValidRatio * 100));
	            progressAnimator.setDuration(700);
	            progressAnimator.setInterpolator(new LinearInterpolator());
	            progressAnimator.start();
	
	            // Both mutate calls give this bar its own drawable state, so tinting it does not
	            // recolour other bars sharing the same resource.
	            LayerDrawable progressDrawable = (LayerDrawable) progress.getProgressDrawable().mutate();
	            Drawable progressLayer = progressDrawable.findDrawableByLayerId(android.R.id.progress).mutate();
	            try {
	                progressLayer.setColorFilter(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidate.party.color)), PorterDuff.Mode.SRC_IN);
	            } catch (IllegalArgumentException e) {
	                // The fallback uses MULTIPLY instead of SRC_IN, so the layer is darkened
	                // rather than replaced with flat black.
	                progressLayer.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY);
	            }
	
	            layout.addView(v);
	        }
    	}
    }
}
