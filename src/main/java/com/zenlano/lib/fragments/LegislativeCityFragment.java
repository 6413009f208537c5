/*
 * Shows one round of a legislative election for a city. onCreate decodes the results from a JSON
 * argument with Gson, and onCreateView inflates the layout and calls bindView to fill it. bindView
 * picks a zone, either from a spinner when there are several or the only zone otherwise. It reads
 * that zone's first election at round mRound and at round 1, then draws a statistics block and one
 * row per candidate, or a message when the round has no ballot. The chosen spinner index lives in
 * the hosting ElectionActivity's selectedPosition field, so the zone is restored when the page is
 * rebuilt, and a link row passes the zone and the city back to the activity's callResults.
 */
package com.zenlano.lib.fragments;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.ElectionActivity;
import com.zenlano.lib.objects.ElectionLocalization;
import com.zenlano.lib.objects.LegislativeDepartmentalResults;
import com.zenlano.lib.objects.LegislativeDepartmentalResults.LegislativeDepartmentalBallot;
import com.zenlano.lib.objects.LegislativeDepartmentalResults.LegislativeDepartmentalCandidat;
import com.zenlano.lib.objects.LegislativeDepartmentalResults.LegislativeDepartmentalZoneInfos;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class LegislativeCityFragment extends BaseElectionFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate; ARG_POSITION holds the
     * zero-based page index that onCreate turns into the one-based mRound.
     */
    public static final String ARG_ELECTION = "election";
    public static final String ARG_POSITION = "position";
    public static final String ARG_TITLE = "title";
    public static final String ARG_INSEE_CODE = "insee_code";

    /**
     * Decoded results for every zone of the city; while it is null, bindView draws nothing and the
     * layout stays as inflated.
     */
    public LegislativeDepartmentalResults mElectionCountry;
    /**
     * One-based round shown by this page, e.g. page position 1 gives round 2; it selects the
     * ballot through getRoundBallot and is compared with getRoundNb to decide whether the title
     * appears.
     */
    public int mRound;

    /**
     * Zone currently displayed; kept across bindView calls so a rebind keeps the current zone
     * instead of falling back to the first one.
     */
    public LegislativeDepartmentalResults.LegislativeDepartmentalZoneInfos selectedZone;

    /**
     * Looked up again on every bindView call; hidden when the city has a single zone.
     */
    private Spinner spinner;
    public static final String TAG = "LegislativeCityFragment";

    /**
     * City name used as the page title, inside the heading text and as the name of the zone to
     * return to; mInseeCode is sent as that return zone's code.
     */
    public String title = "";
    public String mInseeCode = "";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param election country election
     * @param position page position
     * @return A new instance of fragment LegislativeCityFragment.
     */
    public static LegislativeCityFragment newInstance(String election, int position, String title, String inseeCode) {
        // The election travels as a JSON string so the Bundle only holds strings and an int;
        // onCreate parses it back into LegislativeDepartmentalResults.
        LegislativeCityFragment fragment = new LegislativeCityFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ELECTION, election);
        args.putInt(ARG_POSITION, position);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INSEE_CODE, inseeCode);
        fragment.setArguments(args);
        // Dismisses the activity's static progress dialog as soon as the page object is built,
        // before it is attached or drawn.
        ElectionActivity.progress.dismiss();
        return fragment;
    }

    /**
     * Android recreates fragments through this constructor and then restores the Bundle, which is
     * why all inputs go through setArguments in newInstance.
     */
    public LegislativeCityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            Gson gson = new Gson();
            // Converts the page index to a round number: position 0 is round 1, position 1 is
            // round 2.
            mRound = getArguments().getInt(ARG_POSITION, 0) + 1;
            mElectionCountry = gson.fromJson(getArguments().getString(ARG_ELECTION), LegislativeDepartmentalResults.class);
            // newInstance never writes this key, so it stays false unless another caller adds it
            // to the arguments.
            this.mFirstPage = getArguments().getBoolean("firstpage_displayed", false);
            this.title = getArguments().getString(ARG_TITLE);
            this.mInseeCode = getArguments().getString(ARG_INSEE_CODE);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_legislative_city, container, false);

        // mRootview, the inherited root field, is this container inside the inflated layout;
        // bindView searches it and it is the view returned.
        mRootview = (LinearLayout) layout.findViewById(R.id.legislative_city_fragment_container);

        mTitle = (TextView) mRootview.findViewById(R.id.legislative_city_title);
        // The title is shown only for a round that exists in the results, e.g. round 2 against
        // getRoundNb() of 1 leaves the title as the layout defines it.
        if (mElectionCountry != null && mRound <= mElectionCountry.getRoundNb()) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }

        // The argument is not read by bindView; all inputs come from the fields set in onCreate.
        bindView(null);

        return mRootview;
    }

    @Override
    protected void bindView(Object item) {
        // With no results or an empty zone list the method leaves every view untouched.
        if (this.mElectionCountry != null && this.mElectionCountry.zones.size() > 0) {

            // One params object is shared by all candidate rows and gives each a 20 dp bottom
            // margin.
            final LinearLayout.LayoutParams candidatParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            candidatParams.setMargins(0, 0, 0, UITools.dpToPx(mActivity, 20));
            LegislativeDepartmentalBallot ballot = null;
            LegislativeDepartmentalBallot ballotFirstRound = null;

            // Names are added in zone order, so spinner index i always matches zones.get(i); the
            // listener and the stored selectedPosition rely on this.
            List<String> ballotsNames = new ArrayList<>();
            for (LegislativeDepartmentalZoneInfos lDepZoneInfos : mElectionCountry.zones) {
                ballotsNames.add(lDepZoneInfos.zone.name);
            }

            TextView headText = (TextView) mRootview.findViewById(R.id.head_text);
            spinner = (Spinner) mRootview.findViewById(R.id.circonscriptions_spinner);

            // The spinner is used only when there are at least two zones. With a single zone it is
            // hidden.
            if (ballotsNames.size() > 1) {
                String heading = getString(R.string.event_results_legislative_city_warning_many_circonscription);
                // The string resource is formatted with four arguments in this order: city, zone
                // count as text, city, city; with three zones the second argument is "3".
                headText.setText(String.format(heading, title, "" + ballotsNames.size(), title, title));

                ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, ballotsNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinner.setAdapter(adapter);

                // Create an instance of interaction listener
                SpinnerInteractionListener listener = new SpinnerInteractionListener();
                // The touch listener fires before a user-driven selection, which lets
                // onItemSelected tell user choices from programmatic ones.
                spinner.setOnTouchListener(listener);
                spinner.setOnItemSelectedListener(listener);

                if (this.mElectionCountry.zones.size() > 0) {
                    if (selectedZone == null) { // if no ballot is selected, take first ballot, else keep selected zone
                        // A stored selectedPosition of -1 means no zone was chosen yet; any other
                        // value is used both as spinner index and as index into zones.
                        if (((ElectionActivity) getActivity()).selectedPosition != -1) {
                            spinner.setSelection(((ElectionActivity) getActivity()).selectedPosition, true);
                            selectedZone = this.mElectionCountry.zones.get(((ElectionActivity) getActivity()).selectedPosition);
                        } else {
                            selectedZone = this.mElectionCountry.zones.get(0);
                            spinner.setSelection(0, true);
                        }
                    } else {
                        // The zone is already known, so only the spinner is moved back to the
                        // index stored in the activity.
                        spinner.setSelection(((ElectionActivity) getActivity()).selectedPosition, true);
                    }
                    // Only the first election of a zone is read. In this branch ballotFirstRound is
                    // always round 1 and serves the "elected in the first round" check below.
                    ballot = selectedZone.elections.get(0).getRoundBallot(mRound); // Number of round is defined by mRound
                    ballotFirstRound = (selectedZone.elections.get(0)).getRoundBallot(1);
                } else {
                    ballot = null;
                    ballotFirstRound = null;
                }
            } else {
                spinner.setVisibility(View.GONE);
                Log.i(TAG, "mElectionCountry.zones" + this.mElectionCountry.zones.toString());
                selectedZone = this.mElectionCountry.zones.get(0);
                Log.i(TAG, "selectedZone - " + selectedZone.toString());
                // Same reads as the spinner branch; a round with no ballot is handled by the null
                // check further down.
                ballot = selectedZone.elections.get(0).getRoundBallot(mRound);
                ballotFirstRound = selectedZone.elections.get(0).getRoundBallot(1);
            }

            LinearLayout candidatContainer = (LinearLayout) mRootview.findViewById(R.id.legislative_city_candidat_container);
            // Cleared first so a rebind after a spinner change replaces the previous zone block
            // instead of stacking a second one.
            candidatContainer.removeAllViews();

            LayoutInflater inflater = mActivity.getLayoutInflater();
            // Inflated without a parent and added to candidatContainer at the end, in both the
            // result and no-result branches.
            View cityLayout = inflater.inflate(R.layout.insertion_legislative_city_layout, null);

            if (ballot != null) {
                // LAYOUT FOR GENERAL INFOS
                if (ballot.result.registeredNumber != null && ballot.result.registeredNumber > 0) {
                    mRootview.findViewById(R.id.legislative_city__stats_container).setVisibility(View.VISIBLE);
                    if (ballot.result.registeredNumber != null) {
                        mRootview.findViewById(R.id.legislative_city__nb_inscrit_libelle).setVisibility(View.VISIBLE);
                        setTextView(R.id.legislative_city__nb_inscrit_value, UITools.addSeparatorsToNumber(ballot.result.registeredNumber), mRootview);
                    }
                    if (ballot.result.votedByRegisteredRatio != null && ballot.result.votedNumber != null) {
                        mRootview.findViewById(R.id.legislative_city__tx_inscrit_libelle).setVisibility(View.VISIBLE);
                        // Ratios are shown as stored with a percent sign appended, and each count
                        // is formatted with separators by UITools.
                        setTextView(R.id.legislative_city__tx_inscrit_value, ballot.result.votedByRegisteredRatio + "%", mRootview);
                        setTextView(R.id.legislative_city__nb_inscrit, String.format(getString(R.string.event_nb_inscrit), UITools.addSeparatorsToNumber(ballot.result.votedNumber)), mRootview);
                    }
                    if (ballot.result.abstainedByRegisteredRatio != null && ballot.result.abstainedNumber != null) {
                        mRootview.findViewById(R.id.legislative_city__tx_abstention_libelle).setVisibility(View.VISIBLE);
                        setTextView(R.id.legislative_city__tx_abstention_value, ballot.result.abstainedByRegisteredRatio + "%", mRootview);
                        setTextView(R.id.legislative_city__nb_abstention, String.format(getString(R.string.event_nb_inscrit), UITools.addSeparatorsToNumber(ballot.result.abstainedNumber)), mRootview);
                    }
                    if (ballot.result.validByVotedRatio != null && ballot.result.validNumber != null) {
                        mRootview.findViewById(R.id.legislative_city__vote_libelle).setVisibility(View.VISIBLE);
                        setTextView(R.id.legislative_city__vote_value, ballot.result.validByVotedRatio + "%", mRootview);
                        setTextView(R.id.legislative_city__nb_vote, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(ballot.result.validNumber)), mRootview);
                    }
                    // Blank and null figures use -1 as their absent value instead of null, so they
                    // are compared against -1.
                    if (ballot.result.blankByVotedRatio != -1 && ballot.result.blankNumber != -1) {
                        mRootview.findViewById(R.id.legislative_city__blanc_libelle).setVisibility(View.VISIBLE);
                        setTextView(R.id.legislative_city__blanc_value, ballot.result.blankByVotedRatio + "%", mRootview);
                        setTextView(R.id.legislative_city__nb_blanc, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(ballot.result.blankNumber)), mRootview);
                    }
                    if (ballot.result.nullByVotedRatio != -1 && ballot.result.nullNumber != -1) {
                        mRootview.findViewById(R.id.legislative_city__null_libelle).setVisibility(View.VISIBLE);
                        setTextView(R.id.legislative_city__null_value, ballot.result.nullByVotedRatio + "%", mRootview);
                        setTextView(R.id.legislative_city__nb_null, String.format(getString(R.string.event_nb_vote), UITools.addSeparatorsToNumber(ballot.result.nullNumber)), mRootview);
                    }
                } else {
                    mRootview.findViewById(R.id.legislative_city__stats_container).setVisibility(View.GONE);
                }
                StringBuilder s = new StringBuilder();
                TextView cir_city_txt = (TextView) cityLayout.findViewById(R.id.circonscriptionCities_city);
                // The label reads "zone name: " followed by the text getText builds from the zone
                // code and the results.
                SpannableString zoneLabel = new SpannableString(selectedZone.zone.name + ": " + getText(selectedZone.inseeCode, mElectionCountry));
                // Only the zone name is styled: for a zone named "Nord" characters 0 to 4 get the
                // circonscriptionName style and the rest keeps the default look.
                zoneLabel.setSpan(new TextAppearanceSpan(getActivity(), R.style.circonscriptionName), 0, selectedZone.zone.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                cir_city_txt.setText(zoneLabel);
                TextView button_go_to_cir = (TextView) cityLayout.findViewById(R.id.goToCirconscriptionFromCity);

                button_go_to_cir.setVisibility(View.VISIBLE);
                button_go_to_cir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The target zone copies the selected zone; the return zone is this city,
                        // built from title and mInseeCode with type set to 50, and callResults
                        // also receives the label text.
                        ElectionLocalization.Zone towardZone = new ElectionLocalization.Zone();
                        towardZone.name = selectedZone.zone.name;
                        towardZone.inseeCode = selectedZone.inseeCode;
                        towardZone.type = selectedZone.type;
                        ElectionLocalization.Zone backWard = new ElectionLocalization.Zone();
                        backWard.name = title;
                        backWard.inseeCode = mInseeCode;
                        backWard.type = 50;
                        ((ElectionActivity) getActivity()).callResults(towardZone, zoneLabel.toString(), backWard);
                    }
                });
                LinearLayout contentParents = (LinearLayout) cityLayout.findViewById(R.id.legislative_city_candidate_result_container);
                contentParents.removeAllViews();

                // sort candidate by votesByValidRatio
                if (ballot != null)
                    sortCandidate(ballot);

                for (LegislativeDepartmentalCandidat candidatCouncillor : ballot.result.candidatures) {
                    View linkParent = mActivity.getLayoutInflater().inflate(R.layout.insertion_candidat_legislative_city_layout, null);
                    linkParent.setLayoutParams(candidatParams);

                    ImageView imgConseiller = (ImageView) linkParent.findViewById(R.id.city_party_check);

                    try {
                        // Utils.getColorHexa combines the config color with the party color;
                        // Color.parseColor throws IllegalArgumentException on an unparsable
                        // string, and the catch falls back to black.
                        imgConseiller.setColorFilter(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidatCouncillor.party.color)));
                    } catch (IllegalArgumentException e) {
                        imgConseiller.setColorFilter(Color.parseColor("#000000"));
                    }

                    // The elected marker is made visible only for elected candidates; otherwise it
                    // keeps the visibility set in the row layout.
                    if (candidatCouncillor.isElected)
                        imgConseiller.setVisibility(View.VISIBLE);

                    TextView councillorPercent = (TextView) linkParent.findViewById(R.id.city_party_percent);
                    councillorPercent.setText(candidatCouncillor.result.votesByValidRatio + "%");

                    try {
                        councillorPercent.setTextColor(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidatCouncillor.party.color)));
                    } catch (IllegalArgumentException e) {
                        councillorPercent.setTextColor(Color.parseColor("#000000"));
                    }

                    TextView councillorName = (TextView) linkParent.findViewById(R.id.city_party_name);

                    // One StringBuilder is reused for every field and emptied before each use; the
                    // name reads "First Last,".
                    s.setLength(0);
                    s.append(candidatCouncillor.firstName);
                    s.append(" ");
                    s.append(candidatCouncillor.lastName);
                    s.append(",");
                    councillorName.setText(s.toString());
                    TextView councillorChairs = (TextView) linkParent.findViewById(R.id.city_party_chair);
                    councillorChairs.setVisibility(View.VISIBLE);

                    s.setLength(0);
                    // The party acronym is preferred, and the full party name is used when the
                    // acronym is null or empty.
                    s.append((candidatCouncillor.party.acronym != null && !candidatCouncillor.party.acronym.equals(""))
                            ? candidatCouncillor.party.acronym : candidatCouncillor.party.name);

                    councillorChairs.setText(s.toString());

                    ProgressBar councillorProgress = (ProgressBar) linkParent.findViewById(R.id.city_party_progress);
                    // A maximum of 10000 keeps two decimals of the percentage: 42.37 becomes 4237,
                    // and 42.375 is truncated to 4237 by the int cast.
                    councillorProgress.setMax(10000);
                    councillorProgress.setProgress((int) (candidatCouncillor.result.votesByValidRatio * 100));

                    // The animator runs from 0 to the same value over 700 ms at constant speed, so
                    // the bar visibly fills up to the value just set.
                    ObjectAnimator anim = ObjectAnimator.ofInt(councillorProgress, "progress", 0, (int) (100 * candidatCouncillor.result.votesByValidRatio));
                    anim.setDuration(700);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.start();

                    // Only the progress layer of the bar's LayerDrawable is tinted, so the
                    // background layer keeps its own color; the fallback tints it black with
                    // MULTIPLY instead of SRC_IN.
                    LayerDrawable layerDrawable = (LayerDrawable) councillorProgress.getProgressDrawable();
                    Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);

                    try {
                        progressDrawable.setColorFilter(Color.parseColor(Utils.getColorHexa(mElectionCountry.config.color, candidatCouncillor.party.color)), PorterDuff.Mode.SRC_IN);
                    } catch (IllegalArgumentException e) {
                        progressDrawable.setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.MULTIPLY);
                    }
                    contentParents.addView(linkParent);
                }
            } else { // THIS CIRCONSCRIPTION HAS NO RESULT (ballot == null): SHOW ELECTED MESSAGE OR NO RESULT AVAILABLE
                // The statistics block is hidden in this branch and the zone line is set in bold.
                mRootview.findViewById(R.id.legislative_city__stats_container).setVisibility(View.GONE);
                final TextView circonscriptionCities_city = (TextView) cityLayout.findViewById(R.id.circonscriptionCities_city);
                circonscriptionCities_city.setTypeface(null, Typeface.BOLD);

                String elected = "";
                // Any elected candidate in the round-1 ballot switches the message to the
                // elected-in-first-round text; the loop stops at the first one found.
                if (ballotFirstRound != null) { // look for an elected candidate in the other ballot
                    for (LegislativeDepartmentalCandidat candidate : ballotFirstRound.result.candidatures) {
                        if (candidate.isElected) {
                            elected = getString(R.string.event_results_legislative_city_elected_first_round);
                            break;
                        }
                    }
                }
                // An empty string means no elected candidate was found, and the no-results text is
                // shown instead.
                circonscriptionCities_city.setText(elected.equals("") ?
                        getString(R.string.event_results_legislative_city_no_results)
                        : elected
                );

            }
            candidatContainer.addView(cityLayout);
        }
    }

    /**
     * Rebinds the page only when the user picks a different zone, and keeps the spinner on the
     * activity's stored index when it changes for any other reason.
     */
    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        /**
         * Set by a touch and cleared once the following selection has been handled.
         */
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the spinner still handle the touch normally, so its dropdown
            // keeps working.
            userSelect = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (userSelect) {
                // Picking the zone already shown does nothing; a new zone is stored here and in
                // the activity before the page is rebuilt.
                if (!selectedZone.equals(mElectionCountry.zones.get(position))) {
                    selectedZone = mElectionCountry.zones.get(position);
                    ((ElectionActivity) getActivity()).selectedPosition = position;
                    bindView(null);
                }
                userSelect = false;
            } else { // User never selected an item, he shall receive the item selectedPosition
                // A selection not caused by a touch is forced back to the stored index; with -1
                // stored, the spinner is left where it is.
                if (((ElectionActivity) getActivity()).selectedPosition > -1) {
                    parent.setSelection(((ElectionActivity) getActivity()).selectedPosition);
                }
            }
        }

        /**
         * Nothing is done when the selection becomes empty.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
