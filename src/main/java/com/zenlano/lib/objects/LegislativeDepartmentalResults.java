/*
 * Holds departmental legislative election results as a tree of public-field objects: the top class
 * lists zones, each zone info lists elections, each election lists ballots by round, and each
 * ballot carries one stat block with turnout figures and candidatures. Most string, list and
 * nested-object fields start as empty values or fresh instances, while most numeric wrapper fields
 * start null. The top class offers two queries across zones, the highest round seen and the zone
 * names, and an election can look up its ballot for a given round. Each toString calls the
 * toString of its nested objects, so printing the top object dumps the whole tree.
 */
package com.zenlano.lib.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LegislativeDepartmentalResults {
    /**
     * List order matters: getCirconscriptionNames returns names in this order, and getRoundNb
     * stops at the first zone that yields round 2.
     */
    public List<LegislativeDepartmentalZoneInfos> zones = new ArrayList<>();
    public List<LegislativeDepartmentalText> texts = new ArrayList<>();
    public LegislativeDepartmentalConfig config = new LegislativeDepartmentalConfig();

    public LegislativeDepartmentalResults() {
        super();
    }

    @Override
    public String toString() {
        // Includes every nested zone, election, ballot and candidate through their own toString,
        // so the output grows with the whole tree.
        return "LegislativeDepartmentalResults{" +
                "zones=" + zones +
                ", texts=" + texts +
                ", config=" + config +
                '}';
    }

    // Highest round found in the first election of each zone, stopping as soon as round 2 is seen
    public int getRoundNb() {
        // Starts at 0, so 0 is returned when zones is null or empty, or when no zone's first
        // election has ballots. Only elections.get(0) of each zone is read; later elections are
        // ignored. Example: zone A's first election has rounds [1] and zone B's has [1, 2]. After
        // A the result is 1, B's round 1 changes nothing, and B's round 2 sets 2 and ends both
        // loops.
        int result = 0;
        if (zones != null && zones.size() > 0) {
            for (LegislativeDepartmentalZoneInfos element : zones) {
                if (element.elections != null && element.elections.size() > 0) {
                    if (element.elections.get(0).ballots != null && element.elections.get(0).ballots.size() > 0) {
                        for (LegislativeDepartmentalBallot ballot : element.elections.get(0).ballots) {
                            // The break here only leaves the ballot loop, so the zone loop needs
                            // its own check further down.
                            if (ballot.round == 2) {
                                result = 2;
                                break;
                            }

                            if (ballot.round > result) {
                                result = ballot.round;
                            }
                        }
                    }
                }

                // Stops scanning the remaining zones once round 2 has been found.
                if (result == 2) {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Zone names are copied in zones order, and duplicates are kept. Unlike getRoundNb, nothing
     * here checks for null: a null zones list or a null element throws a NullPointerException. A
     * zone whose name is still the default adds "".
     */
    public List<String> getCirconscriptionNames() {
        List<String> result = new ArrayList<>();
        for (LegislativeDepartmentalZoneInfos element : zones) {
            result.add(element.zone.name);
        }

        return result;
    }

    /**
     * One display row per party. electedNumbers has no default, so it stays null if the
     * constructor is given null.
     */
    public static class LegislativeDepartmentalResultForDisplay {
        public String party = "";
        public String color = "";
        public String electedNames = "";
        public Integer electedNumbers;

        public LegislativeDepartmentalResultForDisplay(String party, String color, String electedNames, Integer electedNumbers) {
            this.party = party;
            this.color = color;
            this.electedNames = electedNames;
            this.electedNumbers = electedNumbers;
        }

        @Override
        public String toString() {
            return "LegislativeDepartmentalResultForDisplay{" +
                    "party='" + party + '\'' +
                    ", color='" + color + '\'' +
                    ", electedNames='" + electedNames + '\'' +
                    ", electedNumbers=" + electedNumbers +
                    '}';
        }
    }

    /**
     * The code fields have the same names as the ones in LegislativeDepartmentalZoneInfos, but
     * nothing in this class links them.
     */
    public static class LegislativeDepartmentalText {
        public String inseeCode = "";
        public String inseeCodeParent = "";
        public String text = "";

        @Override
        public String toString() {
            return "LegislativeDepartmentalText{" +
                    "inseeCode='" + inseeCode + '\'' +
                    ", inseeCodeParent='" + inseeCodeParent + '\'' +
                    ", text='" + text + '\'' +
                    '}';
        }
    }

    public static class LegislativeDepartmentalConfig {
        public LegislativeDepartmentalConfigImage image = new LegislativeDepartmentalConfigImage();
        /**
         * Maps strings to strings. Because it is a HashMap, iterating over it gives no set order.
         */
        public HashMap<String, String> color = new HashMap<>();
    }

    public static class LegislativeDepartmentalConfigImage {
        public String candidate = "";
        @Override
        public String toString() {
            return "LegislativeDepartmentalConfigImage{" +
                    "candidate='" + candidate + '\'' +
                    '}';
        }
    }

    public static class LegislativeDepartmentalCandidat {
        public String slug = "";
        public int gender;
        public String lastName = "";
        public String firstName = "";
        public boolean isElected = false;
        /**
         * Both nested objects are created up front, so chained reads such as party.getPartyName()
         * do not hit null unless a caller assigns null.
         */
        public LegislativeDepartmentalCandidatVote result = new LegislativeDepartmentalCandidatVote();
        public LegislativeDepartmentalCandidatParty party = new LegislativeDepartmentalCandidatParty();
        public String type = "";

        @Override
        public String toString() {
            return "LegislativeDepartmentalCandidat{" +
                    "slug='" + slug + '\'' +
                    ", gender=" + gender +
                    ", lastName='" + lastName + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", isElected=" + isElected +
                    ", result=" + result +
                    ", party=" + party +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    public static class LegislativeDepartmentalCandidatParty {
        public String slug = "";
        public String name = "";
        public String acronym = "";
        public String type = "";
        public String leaning = "";
        public String color = "";

        @Override
        public String toString() {
            return "LegislativeDepartmentalCandidatParty{" +
                    "slug='" + slug + '\'' +
                    ", name='" + name + '\'' +
                    ", acronym='" + acronym + '\'' +
                    ", type='" + type + '\'' +
                    ", leaning='" + leaning + '\'' +
                    ", color='" + color + '\'' +
                    '}';
        }

        public String getPartyName() {
            // Uses the acronym when it is non-empty and falls back to the name otherwise. With
            // acronym "" and name "X" the result is "X". A null acronym throws a
            // NullPointerException at equals.
            return (!this.acronym.equals("")) ? this.acronym : this.name;
        }
    }

    public static class LegislativeDepartmentalCandidatVote {
        /**
         * Wrapper types with no initializer start null, so toString prints "null" until they are
         * set, and unboxing them before that throws.
         */
        public Long votesNumber;
        public Float votesByValidRatio;

        @Override
        public String toString() {
            return "LegislativeDepartmentalCandidatVote{" +
                    "votesNumber=" + votesNumber +
                    ", votesByValidRatio=" + votesByValidRatio +
                    '}';
        }
    }

    public static class LegislativeDepartmentalStat {
        public Long registeredNumber;
        public Long votedNumber;
        public Float votedByRegisteredRatio;
        public Long abstainedNumber;
        public Float abstainedByRegisteredRatio;
        /**
         * Unlike the other counts and ratios, the six blank and null figures start at -1 rather
         * than null, so unboxing them before assignment does not throw. Readers of these fields
         * must allow for the value -1.
         */
        public Long blankAndNullNumber = (long) -1;
        public Float blankAndNullByVotedRatio = (float) -1;
        public Long blankNumber = (long) -1;
        public Float blankByVotedRatio = (float) -1;
        public Long nullNumber = (long) -1;
        public Float nullByVotedRatio = (float) -1;
        public Long validNumber;
        public Float validByVotedRatio;
        public Float validByRegisteredRatio;
        /**
         * Starts as an empty list, so code can iterate over it without a null check while no
         * candidates are set.
         */
        public List<LegislativeDepartmentalCandidat> candidatures = new ArrayList<>();

        @Override
        public String toString() {
            return "LegislativeDepartmentalStat{" +
                    "registeredNumber=" + registeredNumber +
                    ", votedNumber=" + votedNumber +
                    ", votedByRegisteredRatio=" + votedByRegisteredRatio +
                    ", abstainedNumber=" + abstainedNumber +
                    ", abstainedByRegisteredRatio=" + abstainedByRegisteredRatio +
                    ", blankAndNullNumber=" + blankAndNullNumber +
                    ", blankAndNullByVotedRatio=" + blankAndNullByVotedRatio +
                    ", blankNumber=" + blankNumber +
                    ", blankByVotedRatio=" + blankByVotedRatio +
                    ", nullNumber=" + nullNumber +
                    ", nullByVotedRatio=" + nullByVotedRatio +
                    ", validNumber=" + validNumber +
                    ", validByVotedRatio=" + validByVotedRatio +
                    ", validByRegisteredRatio=" + validByRegisteredRatio +
                    ", candidatures=" + candidatures +
                    '}';
        }
    }

    public static class LegislativeDepartmentalBallot {
        public String date = "";
        /**
         * getRoundNb compares this value with 2, and getRoundBallot matches it against the
         * requested round.
         */
        public int round;
        public LegislativeDepartmentalStat result = new LegislativeDepartmentalStat();

        @Override
        public String toString() {
            return "LegislativeDepartmentalBallot{" +
                    "date='" + date + '\'' +
                    ", round=" + round +
                    ", result=" + result +
                    '}';
        }
    }

    public static class LegislativeDepartmentalYear {
        public String year = "";
        public String name = "";
        public String slug = "";
        public List<LegislativeDepartmentalBallot> ballots = new ArrayList<>();

        @Override
        public String toString() {
            return "LegislativeDepartmentalYear{" +
                    "year='" + year + '\'' +
                    ", name='" + name + '\'' +
                    ", slug='" + slug + '\'' +
                    ", ballots=" + ballots +
                    '}';
        }

        /**
         * Scans the ballots in list order and returns the first one whose round equals theRound,
         * so with duplicate rounds the earlier ballot wins. Returns null when nothing matches. For
         * example, ballots with rounds [1, 2] and theRound 3 give null, so callers must check for
         * null.
         */
        public LegislativeDepartmentalBallot getRoundBallot(int theRound) {
            LegislativeDepartmentalBallot result = null;
            for (LegislativeDepartmentalBallot ballot : this.ballots) {
                if (ballot.round == theRound) {
                    result = ballot;
                    break;
                }
            }

            return result;
        }
    }

    public static class LegislativeDepartmentalZone {
        public String name = "";
        public String slug = "";
        public String inseeCode = "";
        public int type;
        public boolean active = false;

        @Override
        public String toString() {
            return "LegislativeDepartmentalZone{" +
                    "name='" + name + '\'' +
                    ", slug='" + slug + '\'' +
                    ", inseeCode='" + inseeCode + '\'' +
                    ", type=" + type +
                    ", active=" + active +
                    '}';
        }
    }

    /**
     * Pairs one zone with its elections. getRoundNb reads only the first election in this list, so
     * the order of the list affects its result.
     */
    public static class LegislativeDepartmentalZoneInfos {
        public String slug = "";
        public String inseeCode = "";
        public String inseeCodeParent = "";
        public int type;
        /**
         * Created up front so that getCirconscriptionNames gets "" rather than a
         * NullPointerException for a default instance.
         */
        public LegislativeDepartmentalZone zone = new LegislativeDepartmentalZone();
        public List<LegislativeDepartmentalYear> elections = new ArrayList<>();

        @Override
        public String toString() {
            return "LegislativeDepartmentalZoneInfos{" +
                    "slug='" + slug + '\'' +
                    ", inseeCode='" + inseeCode + '\'' +
                    ", inseeCodeParent='" + inseeCodeParent + '\'' +
                    ", type=" + type +
                    ", zone=" + zone +
                    ", elections=" + elections +
                    '}';
        }
    }
}
