/*
 * Shows one department's legislative election results inside an Android fragment, from a results
 * object decoded out of a JSON string argument with Gson. onCreate reads the arguments and turns
 * the zero-based position into a round number, and onCreateView inflates the layout and then calls
 * bindView. For round 1, bindView builds one row per zone, listing candidates with at least 12.5%
 * of valid votes, coloured progress bars and a button that opens that zone's own results. For
 * round 2, it gathers elected candidates from all zones into three maps keyed by party name
 * (joined names, colour, seat count) through addElectedCandidate, and setCandidateList turns those
 * maps into one list ordered by seat count.
 */
package com.zenlano.lib.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.ElectionActivity;
import com.zenlano.lib.objects.ElectionLocalization;
import com.zenlano.lib.objects.LegislativeDepartmentalResults;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance gets all of its data from the arguments bundle, so it should be created through
 * newInstance.
 */
public class LegislativeDepartmentalFragment extends BaseElectionFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_ELECTION = "election";
    public static final String ARG_POSITION = "position";
    public static final String ARG_TITLE = "title";
    public static final String ARG_INSEE_CODE = "insee_code";
    public static final String TAG = "LegislativeDepartmentalFragment";

    /**
     * Stays null when no arguments were set, and bindView then draws nothing; mRound is 1-based.
     */
    public LegislativeDepartmentalResults mElectionCountry;
    public int mRound;
    public String title = "";
    public String mInseeCode = "";

    /**
     * Besides packing the arguments, this dismisses the activity's static progress dialog, so
     * ElectionActivity.progress must be non-null whenever this is called.
     */
    public static LegislativeDepartmentalFragment newInstance(String election, int position, String title, String inseeCode) {
        LegislativeDepartmentalFragment fragment = new LegislativeDepartmentalFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ELECTION, election);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INSEE_CODE, inseeCode);
        fragment.setArguments(args);
        ElectionActivity.progress.dismiss();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Gson gson = new Gson();
            // Position is a zero-based page index: position 0 gives round 1 and position 1 gives
            // round 2; bindView draws nothing for any other round.
            mRound = getArguments().getInt(ARG_POSITION, 0) + 1;
            mElectionCountry = gson.fromJson(getArguments().getString(ARG_ELECTION), LegislativeDepartmentalResults.class);
            // newInstance never stores this key, so fragments built through it get false here.
            this.mFirstPage = getArguments().getBoolean("firstpage_displayed", false);
            this.title = getArguments().getString(ARG_TITLE);
            this.mInseeCode = getArguments().getString(ARG_INSEE_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootview = (LinearLayout)inflater.inflate(R.layout.fragment_legislative_departmental, container, false);
        mTitle = (TextView)mRootview.findViewById(R.id.legislative_departmental_title);
        // The title is shown only when the round exists in the results; for example, with
        // getRoundNb() returning 1 and mRound 2, the title keeps the visibility set in the layout.
        if (mElectionCountry != null && mRound <= mElectionCountry.getRoundNb()) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(this.title);
        }
        // bindView does not read its argument, so null is enough here.
        bindView(null);
        return mRootview;
    }

    @Override
    protected void bindView(Object data) {
        // Null results or an empty zone list leave the container exactly as inflated.
        if (mElectionCountry != null && mElectionCountry.zones.size() > 0) {
            // One params object is shared by every round 1 row and candidate view, giving each a
            // 20dp bottom margin.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0,0,0, UITools.dpToPx(mActivity, 20));
            if (mRound == 1) {
                final LinearLayout currentContainer = (LinearLayout)mRootview.findViewById(R.id.legislative_departmental_candidat_container);
                // Clearing first keeps rows from piling up when bindView runs again on the same
                // root view.
                currentContainer.removeAllViews();
                View departmental;
                for (final LegislativeDepartmentalResults.LegislativeDepartmentalZoneInfos zoneInfos : mElectionCountry.zones) {
                    departmental = mActivity.getLayoutInflater().inflate(R.layout.insertion_legislative_departmental_layout, null);
                    departmental.setLayoutParams(rowParams);
                    StringBuilder sb = new StringBuilder();
                    TextView circonscriptionCities = (TextView)departmental.findViewById(R.id.circonscriptionCities);
                    // Label text is "zone name: cities"; it is final because the click listener
                    // below sends its plain text along.
                    final SpannableString tempSpan = new SpannableString(zoneInfos.zone.name + ": " + this.getText(zoneInfos.inseeCode, mElectionCountry));
                    // Only the zone-name prefix gets the name style; the ": " and the city text
                    // keep the default look.
                    tempSpan.setSpan(new TextAppearanceSpan(getActivity(), R.style.circonscriptionName), 0, zoneInfos.zone.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    circonscriptionCities.setText(tempSpan);
                    LinearLayout currentContainer2 = (LinearLayout)departmental.findViewById(R.id.legislative_departmental_candidate_result_container);
                    currentContainer2.removeAllViews();
                    // Only the first election of each zone is read, so every zone needs at least
                    // one election or get(0) throws.
                    LegislativeDepartmentalResults.LegislativeDepartmentalBallot roundBallot = zoneInfos.elections.get(0).getRoundBallot(mRound);

                    TextView goToButton = (TextView)departmental.findViewById(R.id.goToCirconscription);
                    goToButton.setVisibility(View.VISIBLE);
                    // The click passes the zone as the circonscription, plus an enclosing zone of
                    // type 30 built from this fragment's own insee code and title, together with
                    // the row's label text.
                    goToButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ElectionLocalization.Zone circonscription = new ElectionLocalization.Zone();
                            circonscription.inseeCode = zoneInfos.inseeCode;
                            circonscription.type = zoneInfos.type;
                            circonscription.name = zoneInfos.zone.name;
                            ElectionLocalization.Zone section = new ElectionLocalization.Zone();
                            section.inseeCode = mInseeCode;
                            section.type = 30;
                            section.name = title;
                            ((ElectionActivity)getActivity()).callResults(circonscription, tempSpan.toString(), section);
                        }
                    });

                    // Ordering runs before the rows are built, so candidate views are added in
                    // that order.
                    if (roundBallot != null)
                        sortCandidate(roundBallot);

                    // The zone row is added only inside this branch, so a zone with no ballot for
                    // the round gets no row at all.
                    if (roundBallot != null) {
                        for (LegislativeDepartmentalResults.LegislativeDepartmentalCandidat candidat : roundBallot.result.candidatures) {
                            // only candidates with at least 12.5% of the valid votes are shown
                            if (candidat.result.votesByValidRatio >= 12.5) {
                                View resultV = mActivity.getLayoutInflater().inflate(R.layout.insertion_candidat_legislative_departmental_layout, null);
                                resultV.setLayoutParams(rowParams);
                                ImageView checkMark = (ImageView) resultV.findViewById(R.id.departmental_party_check);
                                try {
                                    // Color.parseColor throws IllegalArgumentException on a string
                                    // it cannot parse, so each colour use falls back to black.
                                    checkMark.setColorFilter(Color.parseColor(Utils.getColorHexa(this.mElectionCountry.config.color, candidat.party.color)));
                                } catch (IllegalArgumentException iae) {
                                    checkMark.setColorFilter(Color.parseColor("#000000"));
                                }
                                // The check mark is tinted for every shown candidate but becomes
                                // visible only for elected ones.
                                if (candidat.isElected) {
                                    checkMark.setVisibility(View.VISIBLE);
                                }
                                TextView percent = (TextView) resultV.findViewById(R.id.departmental_party_percent);
                                // The raw double is printed as it is, for example 23.45 becomes
                                // "23.45%".
                                percent.setText(candidat.result.votesByValidRatio + "%");
                                try {
                                    percent.setTextColor(Color.parseColor(Utils.getColorHexa(this.mElectionCountry.config.color, candidat.party.color)));
                                } catch (IllegalArgumentException iae) {
                                    percent.setTextColor(Color.parseColor("#000000"));
                                }
                                TextView name = (TextView) resultV.findViewById(R.id.departmental_party_name);
                                sb.setLength(0);
                                sb.append(candidat.firstName).append(" ").append(candidat.lastName).append(",");
                                name.setText(sb.toString());
                                TextView party = (TextView) resultV.findViewById(R.id.departmental_party_chair);
                                sb.setLength(0);
                                // The acronym is preferred, and the full party name is used when
                                // the acronym is an empty string.
                                sb.append(candidat != null && !candidat.party.acronym.equals("") ? candidat.party.acronym : candidat.party.name);
                                party.setText(sb.toString());

                                ProgressBar progress = (ProgressBar) resultV.findViewById(R.id.departmental_party_progress);
                                // A maximum of 10000 keeps two decimals of the percentage: 23.45
                                // becomes progress 2345, a quarter-filled bar at 2500.
                                progress.setMax(10000);
                                progress.setProgress(((int) (candidat.result.votesByValidRatio * 100)));
                                // The animation then replays the fill from 0 up to the same value
                                // set just above.
                                ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 0, ((int) (candidat.result.votesByValidRatio * 100))); // animate from 0 towards the candidate's value
                                animation.setDuration(700); // in milliseconds
                                animation.setInterpolator(new LinearInterpolator());
                                animation.start();
                                // Only the progress layer of the bar's LayerDrawable is tinted, so
                                // the background layer keeps its own colour.
                                LayerDrawable lDrawable = (LayerDrawable) progress.getProgressDrawable();
                                Drawable progressBarDrawable = lDrawable.findDrawableByLayerId(android.R.id.progress);

                                try {
                                    progressBarDrawable.setColorFilter(Color.parseColor(Utils.getColorHexa(this.mElectionCountry.config.color, candidat.party.color)), PorterDuff.Mode.SRC_IN);
                                } catch (IllegalArgumentException iae) {
                                    progressBarDrawable.setColorFilter(Color.parseColor("#000000"), android.graphics.PorterDuff.Mode.MULTIPLY);
                                }

                                currentContainer2.addView(resultV);
                            }
                        }
                        currentContainer.addView(departmental);
                    }
                }
            } else if (mRound == 2) {
                // Round 2 gives one summary block for the whole department instead of one row per
                // zone.
                List<LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay> candidates = new ArrayList<LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay>();
                HashMap<String, String> mapParty = new HashMap<String, String>();
                HashMap<String, String> mapPartyColor = new HashMap<String, String>();
                HashMap<String, Integer> mapPartyNb = new HashMap<String, Integer>();
                StringBuilder sb = new StringBuilder();
                for (final LegislativeDepartmentalResults.LegislativeDepartmentalZoneInfos zoneInfos : mElectionCountry.zones) {
                    // Prefer the round 2 ballot; a zone with no round 2 ballot falls back to its
                    // round 1 ballot, so candidates elected in the first round are still counted.
                    LegislativeDepartmentalResults.LegislativeDepartmentalBallot roundBallot2 = zoneInfos.elections.get(0).getRoundBallot(mRound);
                    LegislativeDepartmentalResults.LegislativeDepartmentalBallot roundBallot1 = zoneInfos.elections.get(0).getRoundBallot(1);
                    // addElectedCandidate expects an empty builder; it also clears the builder
                    // itself after each elected candidate.
                    sb.setLength(0);
                    if (roundBallot2 != null) {
                        for (LegislativeDepartmentalResults.LegislativeDepartmentalCandidat candidat : roundBallot2.result.candidatures) {
                            addElectedCandidate(mapParty, mapPartyColor, mapPartyNb, sb, 0, candidat);
                        }
                    } else if (roundBallot1 != null) {
                        for (LegislativeDepartmentalResults.LegislativeDepartmentalCandidat candidat : roundBallot1.result.candidatures) {
                            addElectedCandidate(mapParty, mapPartyColor, mapPartyNb, sb, 0, candidat);
                        }
                    }
                }

                final LinearLayout currentContainer = (LinearLayout)mRootview.findViewById(R.id.legislative_departmental_candidat_container);
                currentContainer.removeAllViews();
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                param.setMargins(0,0,0, UITools.dpToPx(mActivity, 5));

                // The round 1 row layout is reused as a single block whose label shows the number
                // of zones, via the format string.
                View resultV2 = mActivity.getLayoutInflater().inflate(R.layout.insertion_legislative_departmental_layout, null);
                TextView circonscriptionCities = (TextView)resultV2.findViewById(R.id.circonscriptionCities);
                circonscriptionCities.setText(String.format(getString(R.string.event_results_legislative_circonscriptions_number), ""+mElectionCountry.zones.size()));
                LinearLayout currentContainer2 = (LinearLayout)resultV2.findViewById(R.id.legislative_departmental_candidate_result_container);
                currentContainer2.removeAllViews();
                // setCandidateList fills the empty list from the three maps, ordered from most to
                // fewest seats.
                setCandidateList(candidates, mapParty, mapPartyColor, mapPartyNb);

                for (LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay candidate : candidates) {
                    View candidateV = mActivity.getLayoutInflater().inflate(R.layout.insertion_candidat_legislative_departmental_2_layout, null);
                    candidateV.setLayoutParams(param);
                    ImageView imElected = (ImageView)candidateV.findViewById(R.id.elected_silouhette);
                    // An unparsable party colour falls back to black, as on the round 1 page.
                    int color;
                    try {
                        color = Color.parseColor(Utils.getColorHexa(this.mElectionCountry.config.color, candidate.color));
                    } catch (IllegalArgumentException iae) {
                        color = Color.parseColor("#000000");
                    }
                    Drawable dr = mActivity.getResources().getDrawable(R.drawable.ic_test);
                    // mutate() gives this drawable its own state, so the party tint does not carry
                    // over to other drawables loaded from the same resource.
                    dr.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    imElected.setImageDrawable(dr);
                    TextView elected_x = (TextView)candidateV.findViewById(R.id.elected_x);
                    elected_x.setTextColor(color);
                    TextView elected_number = (TextView)candidateV.findViewById(R.id.elected_number);
                    elected_number.setTextColor(color);
                    elected_number.setText(""+candidate.electedNumbers);
                    TextView elected_names = (TextView)candidateV.findViewById(R.id.elected_names);
                    SpannableString ss = new SpannableString(candidate.party + ": " + candidate.electedNames);
                    // Only the party name takes the party colour; the list of elected names keeps
                    // the default text colour.
                    ss.setSpan(new ForegroundColorSpan(color), 0, candidate.party.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    elected_names.setText(ss);
                    currentContainer2.addView(candidateV);
                }
                (resultV2.findViewById(R.id.departmental_separator)).setVisibility(View.GONE);
                currentContainer.addView(resultV2);
            }
        }
    }

    /**
     * Builds one display entry per party from the maps, then sorts by seat count in descending
     * order: counts A=3, B=5 give B then A. Collections.sort is stable, so tied parties keep the
     * HashMap iteration order, which is unspecified.
     */
    private void setCandidateList(List<LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay> candidates, HashMap<String, String> mapParty, HashMap<String, String> mapPartyColor, HashMap<String, Integer> mapPartyNb) {
        for(Map.Entry<String, String> party : mapParty.entrySet()) {
            candidates.add(new LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay(party.getKey(), mapPartyColor.get(party.getKey()), party.getValue(), mapPartyNb.get(party.getKey())));
        }
        Collections.sort(candidates, new Comparator<LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay>() {
            @Override
            public int compare(LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay o1, LegislativeDepartmentalResults.LegislativeDepartmentalResultForDisplay o2) {
                // Arguments are swapped (o2 before o1) to get the descending order.
                return o2.electedNumbers.compareTo(o1.electedNumbers);
            }
        });
    }

    /**
     * Counts an elected candidate under their party name and appends their name to that party's
     * list; candidates not elected are ignored. Example: an elected "Ann Lee" stores "Ann Lee"
     * with count 1, and a second elected "Bo Ray" of the same party turns that into "Ann Lee, Bo
     * Ray" with count 2.
     */
    private void addElectedCandidate(HashMap<String, String> mapParty, HashMap<String, String> mapPartyColor, HashMap<String, Integer> mapPartyNb, StringBuilder sb, int i, LegislativeDepartmentalResults.LegislativeDepartmentalCandidat candidat) {
        if (candidat.isElected) {
            // A party already in the map has its earlier names copied into the builder first, so
            // the new name is appended after them.
            if (mapParty.get(candidat.party.getPartyName()) != null) {
                sb.append(mapParty.get(candidat.party.getPartyName()));
                sb.append(", ");
                mapParty.remove(candidat.party.getPartyName());
                // The incoming value of i is replaced here, so i only holds the new count.
                i = mapPartyNb.get(candidat.party.getPartyName()) + 1;
                mapPartyNb.remove(candidat.party.getPartyName());
                mapPartyNb.put(candidat.party.getPartyName(), i);
            } else {
                mapPartyNb.put(candidat.party.getPartyName(), 1);
                // The colour is taken from the party's first elected candidate only; a null party
                // colour is stored as black.
                mapPartyColor.put(candidat.party.getPartyName(), candidat.party.color != null ? candidat.party.color : "#000000");
            }
            sb.append(candidat.firstName).append(" ").append(candidat.lastName);
            mapParty.put(candidat.party.getPartyName(), sb.toString());
            // Clearing the builder lets the caller reuse it for the next candidate.
            sb.setLength(0);
        }
    }

}
