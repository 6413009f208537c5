/*
 * Holds a national legislative-results tree as public-field objects and moves it between Android
 * components through Parcel. The root owns a zone, a list of election years and a display config.
 * Each year holds ballots, each ballot one statistics block, and each block a list of candidates
 * with their vote figures and party. Every class writes its fields in a fixed order in
 * writeToParcel and reads them back in that same order in its Parcel constructor, with child
 * objects written inline and read through their CREATOR, so a change on one side needs the same
 * change on the other. Two helpers derive round counts from the first election's ballots.
 */
package com.zenlano.lib.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Root of the tree. Its fields are set in place by whoever fills the object; the object fields
 * start non-null so that writeToParcel can call into them without null checks.
 */
@SuppressWarnings("unused")
public class LegislativeNationalResults implements Parcelable {
    public static final String TAG = LegislativeNationalResults.class.getSimpleName();

    public String slug = "";
    public int type;
    /**
     * Starts as an empty zone rather than null because writeToParcel calls zone.writeToParcel
     * directly and the constructor rebuilds it with the CREATOR, with no null marker in between.
     */
    public LegislativeNationalZone zone = new LegislativeNationalZone();
    /**
     * Only the first entry is used by getLastBallotNb and getRoundNb.
     */
    public List<LegislativeNationalYear> elections = new ArrayList<>();
    public LegislativeNationalConfig config = new LegislativeNationalConfig();

    /**
     * Reads slug, type, zone, elections and config, the exact order that writeToParcel writes
     * them; any mismatch shifts every later read onto the wrong bytes.
     */
    public LegislativeNationalResults(Parcel in) {
        slug = in.readString();
        type = in.readInt();
        zone = LegislativeNationalZone.CREATOR.createFromParcel(in);
        // Field initialisers run before this body, so the typed list is filled into the ArrayList
        // already created for elections.
        in.readTypedList(elections, LegislativeNationalYear.CREATOR);
        config = LegislativeNationalConfig.CREATOR.createFromParcel(in);
    }

    public LegislativeNationalResults() {}

    public static final Creator<LegislativeNationalResults> CREATOR = new Creator<LegislativeNationalResults>() {
        @Override
        public LegislativeNationalResults createFromParcel(Parcel in) {
            return new LegislativeNationalResults(in);
        }

        @Override
        public LegislativeNationalResults[] newArray(int size) {
            return new LegislativeNationalResults[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(slug);
        dest.writeInt(type);
        zone.writeToParcel(dest, flags);
        dest.writeTypedList(elections);
        config.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        return "LegislativeNationalResults{" +
                "slug='" + slug + '\'' +
                ", type=" + type +
                ", zone=" + zone +
                ", elections=" + elections +
                ", config=" + config +
                '}';
    }

    /**
     * Returns the index of the last ballot of the first election, or 0 when there is no election
     * or no ballot. With two ballots the result is 1; with one ballot or none it is 0 in both
     * cases, so getRoundNb is needed to tell those apart.
     */
    public int getLastBallotNb() {
        if (elections != null &&
                elections.size() > 0 &&
                elections.get(0).ballots != null &&
                elections.get(0).ballots.size() > 0) {

            return elections.get(0).ballots.size() - 1;

        } else {
            return 0;
        }
    }

    /**
     * Returns how many ballots the first election holds, read as the number of rounds. Two ballots
     * give 2; a null or empty elections list, or a first election with null or empty ballots,
     * gives 0. It is always getLastBallotNb plus one, except when there are no ballots.
     */
    public int getRoundNb() {
        if (elections != null &&
                elections.size() > 0 &&
                elections.get(0).ballots != null &&
                elections.get(0).ballots.size() > 0) {

            return elections.get(0).ballots.size();

        } else {
            return 0;
        }
    }

    /**
     * Describes the area the results cover. It is parcelled as three strings, an int for type and
     * an int for active.
     */
    public static class LegislativeNationalZone implements Parcelable {
        public String name = "";
        public String slug = "";
        public String inseeCode = "";
        public int type;
        public boolean active = false;

        public LegislativeNationalZone(Parcel in) {
            name = in.readString();
            slug = in.readString();
            inseeCode = in.readString();
            type = in.readInt();
            // The boolean travels as an int: writeToParcel stores 1 for true and 0 for false, and
            // any value other than 1 reads back as false.
            active = in.readInt() == 1;
        }

        public LegislativeNationalZone() {}

        public static final Creator<LegislativeNationalZone> CREATOR = new Creator<LegislativeNationalZone>() {
            @Override
            public LegislativeNationalZone createFromParcel(Parcel in) {
                return new LegislativeNationalZone(in);
            }

            @Override
            public LegislativeNationalZone[] newArray(int size) {
                return new LegislativeNationalZone[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(slug);
            dest.writeString(inseeCode);
            dest.writeInt(type);
            dest.writeInt(active ? 1 : 0);
        }

        @Override
        public String toString() {
            return "LegislativeNationalZone{" +
                    "name='" + name + '\'' +
                    ", slug='" + slug + '\'' +
                    ", inseeCode='" + inseeCode + '\'' +
                    ", type=" + type +
                    ", active=" + active +
                    '}';
        }
    }

    /**
     * One election year with its ordered ballots. It is written as three strings followed by the
     * typed ballot list, and read back in the same order.
     */
    public static class LegislativeNationalYear implements Parcelable {
        public String year = "";
        public String name = "";
        public String slug = "";
        public List<LegislativeNationalBallot> ballots = new ArrayList<>();

        public LegislativeNationalYear(Parcel in) {
            year = in.readString();
            name = in.readString();
            slug = in.readString();
            in.readTypedList(ballots, LegislativeNationalBallot.CREATOR);
        }

        public LegislativeNationalYear() {}

        public static final Creator<LegislativeNationalYear> CREATOR = new Creator<LegislativeNationalYear>() {
            @Override
            public LegislativeNationalYear createFromParcel(Parcel in) {
                return new LegislativeNationalYear(in);
            }

            @Override
            public LegislativeNationalYear[] newArray(int size) {
                return new LegislativeNationalYear[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(year);
            dest.writeString(name);
            dest.writeString(slug);
            dest.writeTypedList(ballots);
        }

        @Override
        public String toString() {
            return "LegislativeNationalYear{" +
                    "year='" + year + '\'' +
                    ", name='" + name + '\'' +
                    ", slug='" + slug + '\'' +
                    ", ballots=" + ballots +
                    '}';
        }
    }

    /**
     * One ballot (a round) with its date and its statistics block. Ballots order by round number,
     * while equality also takes the date and result into account.
     */
    public static class LegislativeNationalBallot implements Parcelable, Comparable<LegislativeNationalBallot> {
        public String date = "";
        public int round;
        public LegislativeNationalStat result = new LegislativeNationalStat();

        public LegislativeNationalBallot(Parcel in) {
            date = in.readString();
            round = in.readInt();
            // The stat block is read inline with its CREATOR, matching result.writeToParcel in
            // writeToParcel; a null result would not survive the write side.
            result = LegislativeNationalStat.CREATOR.createFromParcel(in);
        }

        public LegislativeNationalBallot() {}

        public static final Creator<LegislativeNationalBallot> CREATOR = new Creator<LegislativeNationalBallot>() {
            @Override
            public LegislativeNationalBallot createFromParcel(Parcel in) {
                return new LegislativeNationalBallot(in);
            }

            @Override
            public LegislativeNationalBallot[] newArray(int size) {
                return new LegislativeNationalBallot[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(date);
            dest.writeInt(round);
            result.writeToParcel(dest, flags);
        }

        /**
         * Sorts ballots by ascending round: round 1 against round 2 gives -1, so round 1 comes
         * first.
         */
        @Override
        public int compareTo(LegislativeNationalBallot ballot) {
            return round - ballot.round;
        }

        /**
         * Two ballots are equal when round, date and result all match. A null date or result only
         * equals another null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LegislativeNationalBallot ballot = (LegislativeNationalBallot) o;

            if (round != ballot.round) return false;
            if (date != null ? !date.equals(ballot.date) : ballot.date != null) return false;
            return result != null ? result.equals(ballot.result) : ballot.result == null;

        }

        /**
         * Built from the same three fields as equals, so equal ballots hash the same; each step
         * multiplies by 31 before adding the next field's hash.
         */
        @Override
        public int hashCode() {
            int result1 = date != null ? date.hashCode() : 0;
            result1 = 31 * result1 + round;
            result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
            return result1;
        }

        @Override
        public String toString() {
            return "LegislativeNationalBallot{" +
                    "date='" + date + '\'' +
                    ", round=" + round +
                    ", result=" + result +
                    '}';
        }
    }

    /**
     * Turnout and vote breakdown for one ballot, plus its candidates. Counts are Long and ratios
     * Float, boxed so they can be left unset.
     */
    public static class LegislativeNationalStat implements Parcelable {
        public Long registeredNumber;
        public Long votedNumber;
        public Float votedByRegisteredRatio;
        public Long abstainedNumber;
        public Float abstainedByRegisteredRatio;
        /**
         * The blank and null figures start at -1 rather than null, the same marker writeToParcel
         * emits when they are missing, so -1 reads as not provided after either path.
         */
        public Long blankAndNullNumber = -1L;
        public Float blankAndNullByVotedRatio = -1F;
        public Long blankNumber = -1L;
        public Float blankByVotedRatio = -1F;
        public Long nullNumber = -1L;
        public Float nullByVotedRatio = -1F;
        public Long validNumber;
        public Float validByVotedRatio;
        public Float validByRegisteredRatio;
        public List<LegislativeNationalCandidat> candidatures = new ArrayList<>();

        /**
         * Reads fourteen scalar values and then the candidate list, in the order writeToParcel
         * writes them, including the -1 placeholders for absent blank and null figures.
         */
        public LegislativeNationalStat(Parcel in) {
            registeredNumber = in.readLong();
            votedNumber = in.readLong();
            votedByRegisteredRatio = in.readFloat();
            abstainedNumber = in.readLong();
            abstainedByRegisteredRatio = in.readFloat();
            blankAndNullNumber = in.readLong();
            blankAndNullByVotedRatio = in.readFloat();
            blankNumber = in.readLong();
            blankByVotedRatio = in.readFloat();
            nullNumber = in.readLong();
            nullByVotedRatio = in.readFloat();
            validNumber = in.readLong();
            validByVotedRatio = in.readFloat();
            validByRegisteredRatio = in.readFloat();
            in.readTypedList(candidatures, LegislativeNationalCandidat.CREATOR);
        }

        public LegislativeNationalStat() {}

        public static final Creator<LegislativeNationalStat> CREATOR = new Creator<LegislativeNationalStat>() {
            @Override
            public LegislativeNationalStat createFromParcel(Parcel in) {
                return new LegislativeNationalStat(in);
            }

            @Override
            public LegislativeNationalStat[] newArray(int size) {
                return new LegislativeNationalStat[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The counts and ratios outside the blank and null groups are unboxed directly, so
            // each of them must be set before the block is parcelled.
            dest.writeLong(registeredNumber);
            dest.writeLong(votedNumber);
            dest.writeFloat(votedByRegisteredRatio);
            dest.writeLong(abstainedNumber);
            dest.writeFloat(abstainedByRegisteredRatio);
            // Missing blank/null figures are written as -1 so the reader stays aligned
            if (blankAndNullNumber != null && blankAndNullByVotedRatio != null) {
                dest.writeLong(blankAndNullNumber);
                dest.writeFloat(blankAndNullByVotedRatio);
            } else {
                dest.writeLong(-1L);
                dest.writeFloat(-1F);
            }
            // The four blank and null values are handled as one group: if any of them is null, all
            // four are written as -1. For example, blankNumber 120 with nullByVotedRatio null
            // reads back as blankNumber -1.
            if (blankNumber != null && blankByVotedRatio != null && nullNumber != null && nullByVotedRatio != null) {
                dest.writeLong(blankNumber);
                dest.writeFloat(blankByVotedRatio);
                dest.writeLong(nullNumber);
                dest.writeFloat(nullByVotedRatio);
            } else {
                dest.writeLong(-1L);
                dest.writeFloat(-1F);
                dest.writeLong(-1L);
                dest.writeFloat(-1F);
            }
            dest.writeLong(validNumber);
            dest.writeFloat(validByVotedRatio);
            dest.writeFloat(validByRegisteredRatio);
            dest.writeTypedList(candidatures);
        }

        @Override
        public String toString() {
            return "LegislativeNationalStat{" +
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

    /**
     * One candidate or list in a ballot, with seat count, names, election flag, vote figures,
     * party and a free-text type. Sorting puts the most votes first.
     */
    public static class LegislativeNationalCandidat implements Parcelable, Comparable<LegislativeNationalCandidat> {
        public String slug = "";
        public Long nbSeat;
        public String lastName = "";
        public String firstName = "";
        public boolean isElected = false;
        public LegislativeNationalCandidatVote result = new LegislativeNationalCandidatVote();
        public LegislativeNationalCandidatParty party = new LegislativeNationalCandidatParty();
        public String type = "";

        public LegislativeNationalCandidat(Parcel in) {
            slug = in.readString();
            // Reads the long that writeToParcel always writes, which is -1 when nbSeat was null on
            // the write side.
            nbSeat = in.readLong();
            lastName = in.readString();
            firstName = in.readString();
            isElected = in.readInt() == 1;
            result = LegislativeNationalCandidatVote.CREATOR.createFromParcel(in);
            party = LegislativeNationalCandidatParty.CREATOR.createFromParcel(in);
            type = in.readString();
        }

        public LegislativeNationalCandidat() {}

        public static final Creator<LegislativeNationalCandidat> CREATOR = new Creator<LegislativeNationalCandidat>() {
            @Override
            public LegislativeNationalCandidat createFromParcel(Parcel in) {
                return new LegislativeNationalCandidat(in);
            }

            @Override
            public LegislativeNationalCandidat[] newArray(int size) {
                return new LegislativeNationalCandidat[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(slug);
            try {
                dest.writeLong(nbSeat);
            } catch (NullPointerException e) {
                // TAG here is the enclosing LegislativeNationalResults.TAG, since this nested
                // class declares none. The exception comes from unboxing a null nbSeat.
                Log.e(TAG, "writeToParcel: ", e);
                // Keep the parcel aligned with the reader, which always reads a long here
                dest.writeLong(-1L);
            }
            dest.writeString(lastName);
            dest.writeString(firstName);
            dest.writeInt(isElected ? 1 : 0);
            result.writeToParcel(dest, flags);
            party.writeToParcel(dest, flags);
            dest.writeString(type);
        }

        /**
         * Orders by descending vote count: this candidate with 120 votes against one with 300
         * gives 180, so the 300-vote candidate sorts first.
         */
        @Override
        public int compareTo(LegislativeNationalCandidat candidat) {
            return (int) (candidat.result.votesNumber - result.votesNumber);
        }

        /**
         * Equality uses slug, result, party and type only. nbSeat, lastName, firstName and
         * isElected are not compared, so candidates differing only in those fields are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LegislativeNationalCandidat that = (LegislativeNationalCandidat) o;

            if (slug != null ? !slug.equals(that.slug) : that.slug != null) return false;
            if (result != null ? !result.equals(that.result) : that.result != null) return false;
            if (party != null ? !party.equals(that.party) : that.party != null) return false;
            return type != null ? type.equals(that.type) : that.type == null;

        }

        /**
         * Combines the same four fields as equals, in the same order, keeping equal candidates on
         * equal hash codes.
         */
        @Override
        public int hashCode() {
            int result1 = slug != null ? slug.hashCode() : 0;
            result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
            result1 = 31 * result1 + (party != null ? party.hashCode() : 0);
            result1 = 31 * result1 + (type != null ? type.hashCode() : 0);
            return result1;
        }

        @Override
        public String toString() {
            return "LegislativeNationalCandidat{" +
                    "slug='" + slug + '\'' +
                    ", nbSeat=" + nbSeat +
                    ", lastName='" + lastName + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", isElected=" + isElected +
                    ", result=" + result +
                    ", party=" + party +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * A candidate's vote count and share of valid votes. Both are unboxed on write, so both must
     * be set before parcelling.
     */
    public static class LegislativeNationalCandidatVote implements Parcelable {
        public Long votesNumber;
        public Float votesByValidRatio;

        public LegislativeNationalCandidatVote(Parcel in) {
            votesNumber = in.readLong();
            votesByValidRatio = in.readFloat();
        }

        public LegislativeNationalCandidatVote() {}

        public static final Creator<LegislativeNationalCandidatVote> CREATOR = new Creator<LegislativeNationalCandidatVote>() {
            @Override
            public LegislativeNationalCandidatVote createFromParcel(Parcel in) {
                return new LegislativeNationalCandidatVote(in);
            }

            @Override
            public LegislativeNationalCandidatVote[] newArray(int size) {
                return new LegislativeNationalCandidatVote[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(votesNumber);
            dest.writeFloat(votesByValidRatio);
        }

        @Override
        public String toString() {
            return "LegislativeNationalCandidatVote{" +
                    "votesNumber=" + votesNumber +
                    ", votesByValidRatio=" + votesByValidRatio +
                    '}';
        }
    }

    /**
     * Party details, parcelled as six strings in declaration order. Only leaning starts non-null;
     * the others stay null until filled.
     */
    public static class LegislativeNationalCandidatParty implements Parcelable {
        public String slug;
        public String name;
        public String acronym;
        public String type;
        public String leaning = "";
        public String color;

        public LegislativeNationalCandidatParty(Parcel in) {
            slug = in.readString();
            name = in.readString();
            acronym = in.readString();
            type = in.readString();
            leaning = in.readString();
            color = in.readString();
        }

        public LegislativeNationalCandidatParty() {}

        public static final Creator<LegislativeNationalCandidatParty> CREATOR = new Creator<LegislativeNationalCandidatParty>() {
            @Override
            public LegislativeNationalCandidatParty createFromParcel(Parcel in) {
                return new LegislativeNationalCandidatParty(in);
            }

            @Override
            public LegislativeNationalCandidatParty[] newArray(int size) {
                return new LegislativeNationalCandidatParty[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(slug);
            dest.writeString(name);
            dest.writeString(acronym);
            dest.writeString(type);
            dest.writeString(leaning);
            dest.writeString(color);
        }

        @Override
        public String toString() {
            return "LegislativeNationalCandidatParty{" +
                    "slug='" + slug + '\'' +
                    ", name='" + name + '\'' +
                    ", acronym='" + acronym + '\'' +
                    ", type='" + type + '\'' +
                    ", leaning='" + leaning + '\'' +
                    ", color='" + color + '\'' +
                    '}';
        }
    }

    /**
     * Display settings: an image block and a string-to-string colour map.
     */
    public static class LegislativeNationalConfig implements Parcelable {
        public LegislativeNationalConfigImage image = new LegislativeNationalConfigImage();
        public HashMap<String, String> color = new HashMap<>();

        public LegislativeNationalConfig(Parcel in) {
            image = LegislativeNationalConfigImage.CREATOR.createFromParcel(in);
            // Fills the map created by the field initialiser, resolving values with the class
            // loader of String.
            in.readMap(color, String.class.getClassLoader());
        }

        public LegislativeNationalConfig() {}

        public static final Creator<LegislativeNationalConfig> CREATOR = new Creator<LegislativeNationalConfig>() {
            @Override
            public LegislativeNationalConfig createFromParcel(Parcel in) {
                return new LegislativeNationalConfig(in);
            }

            @Override
            public LegislativeNationalConfig[] newArray(int size) {
                return new LegislativeNationalConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            image.writeToParcel(dest, flags);
            // Writes the map in the Parcel map format that readMap in the constructor expects.
            dest.writeMap(color);
        }

        @Override
        public String toString() {
            return "LegislativeNationalConfig{" +
                    "image=" + image +
                    ", color=" + color +
                    '}';
        }
    }

    /**
     * Holds one string under candidate. It is parcelled as that single string.
     */
    public static class LegislativeNationalConfigImage implements Parcelable {
        public String candidate = "";

        public LegislativeNationalConfigImage(Parcel in) {
            candidate = in.readString();
        }

        public LegislativeNationalConfigImage() {}

        public static final Creator<LegislativeNationalConfigImage> CREATOR = new Creator<LegislativeNationalConfigImage>() {
            @Override
            public LegislativeNationalConfigImage createFromParcel(Parcel in) {
                return new LegislativeNationalConfigImage(in);
            }

            @Override
            public LegislativeNationalConfigImage[] newArray(int size) {
                return new LegislativeNationalConfigImage[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(candidate);
        }

        @Override
        public String toString() {
            return "LegislativeNationalConfigImage{" +
                    "candidate='" + candidate + '\'' +
                    '}';
        }
    }
}
