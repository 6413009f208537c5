/*
 * Holds a nested, parcelable tree of election results: a zone, a list of elections each holding
 * ballots, each ballot holding turnout stats and a list of candidates with their votes and party,
 * plus display config made of an image string and a string map. Each class writes its fields to a
 * Parcel in a fixed order and reads them back in that same order in its Parcel constructor. Nested
 * objects are written inline by calling their writeToParcel and read back by calling their CREATOR
 * directly, so the writer and reader of each class must change together. The two counting helpers
 * look only at the first election in the list. Ballots sort by round ascending and candidates by
 * votes descending through their compareTo.
 */
package com.zenlano.lib.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Elections results objects.
 */
public class ElectionResults implements Parcelable {
    public static final String TAG = "ElectionResults";

    /* ZONE */
    public String slug = "";
    public String inseeCode = "";
    public int type;
    /**
     * Kept non-null because writeToParcel calls zone.writeToParcel directly with no null check or
     * marker.
     */
    public ElectionZone zone = new ElectionZone();
    /* ALL BALLOTS */
    public List<ElectionYear> elections = new ArrayList<>();
    /* CONFIG */
    public ElectionConfig config = new ElectionConfig();

    /**
     * Leaves every field at its declared default: empty strings, type 0, an empty zone, no
     * elections and an empty config.
     */
    public ElectionResults() {
    }

    /**
     * Reads slug, inseeCode, type, the zone's fields, the election list and then the config, which
     * is exactly the order writeToParcel writes them. readTypedList fills the list created at
     * declaration, so that list must exist before this runs.
     */
    public ElectionResults(Parcel in) {
        /* ZONE INFO */
        this.slug = in.readString();
        this.inseeCode = in.readString();
        this.type = in.readInt();
        // The zone was written with no null or type marker, so its CREATOR is called directly and
        // consumes exactly its five values.
        this.zone = ElectionZone.CREATOR.createFromParcel(in);
        /* ALL LISTING */
        in.readTypedList(this.elections, ElectionYear.CREATOR);
        /* ADDITIONAL CONFIG */
        this.config = ElectionConfig.CREATOR.createFromParcel(in);
    }

    /**
     * The write order here is the wire format the Parcel constructor expects. Adding, removing or
     * reordering a write without the matching read shifts every later value and misreads the rest
     * of the tree.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        /* ZONE INFO */
        dest.writeString(this.slug);
        dest.writeString(this.inseeCode);
        dest.writeInt(this.type);
        // Zone and config are written inline with no null marker, so both must be non-null when
        // this runs.
        this.zone.writeToParcel(dest, flags);
        /* ALL LISTING */
        dest.writeTypedList(this.elections);
        /* ADDITIONAL CONFIG */
        this.config.writeToParcel(dest, flags);
    }

    @Override
    public String toString() {
        return "ElectionResults{" +
                "slug='" + slug + '\'' +
                ", inseeCode='" + inseeCode + '\'' +
                ", type=" + type +
                ", zone=" + zone +
                ", elections=" + elections +
                ", config=" + config +
                '}';
    }

    /**
     * Get the index of the last ballot of the first election in the list.
     *
     * @return the last ballot index, or 0 when there is none
     */
    public int getLastBallotNb() {
        // Example: a first election with two ballots gives size 2, so this returns 1. With one
        // ballot or with none it returns 0, so callers can't tell those two cases apart from this
        // value alone.
        int roundNb = 0;
        // The guard short-circuits left to right, so a null or empty list, or a first election
        // with null or empty ballots, never reaches get(0) on an empty list.
        if (elections != null
                && elections.size() > 0
                && elections.get(0).ballots != null
                && elections.get(0).ballots.size() > 0
        ) {
            // Only the first election is looked at; the ballot counts of any later elections don't
            // affect the result.
            roundNb = elections.get(0).ballots.size() - 1;
        }
        return roundNb;
    }

    /**
     * Get the voting round count from the election results object.
     *
     * @return the number of ballots of the first election, or 0 when there is none
     */
    public int getRoundNb() {
        // Uses the same guard as getLastBallotNb but returns the count itself. For any non-empty
        // first ballot list this is one more than getLastBallotNb: two ballots give 2 here and 1
        // there.
        int roundNb = 0;
        if (elections != null
                && elections.size() > 0
                && elections.get(0).ballots != null
                && elections.get(0).ballots.size() > 0
        ) {
            roundNb = elections.get(0).ballots.size();
        }
        return roundNb;
    }

    @Override
    public int describeContents() {
        // Nothing written contains file descriptors, so no special content flags are reported.
        return 0;
    }

    /**
     * The Parcelable framework reads this static CREATOR to rebuild the object; it only delegates
     * to the Parcel constructor or allocates an array of the requested size.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ElectionResults> CREATOR = new Parcelable.Creator<ElectionResults>() {
        @Override
        public ElectionResults createFromParcel(Parcel parcel) {
            return new ElectionResults(parcel);
        }

        @Override
        public ElectionResults[] newArray(int i) {
            return new ElectionResults[i];
        }
    };

    /**
     * A zone with identity strings, a type and an active flag, flattened as three strings and two
     * ints.
     */
    public static class ElectionZone implements Parcelable {
        public String name = "";
        public String slug = "";
        public String inseeCode = "";
        public int type;
        public boolean active = false;

        public ElectionZone() {
        }

        public ElectionZone(Parcel parcel) {
            this.name = parcel.readString();
            this.slug = parcel.readString();
            this.inseeCode = parcel.readString();
            this.type = parcel.readInt();
            // Booleans travel as an int: 1 reads back as true and any other value as false.
            this.active = parcel.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.slug);
            dest.writeString(this.inseeCode);
            dest.writeInt(this.type);
            // Writes 1 or 0 so the reader's == 1 test restores the flag.
            dest.writeInt(this.active ? 1 : 0);
        }

        @Override
        public String toString() {
            return "ElectionZone{" +
                    "name='" + name + '\'' +
                    ", slug='" + slug + '\'' +
                    ", inseeCode='" + inseeCode + '\'' +
                    ", type=" + type +
                    ", active=" + active +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Creator<ElectionZone> CREATOR = new Creator<ElectionZone>() {
            @Override
            public ElectionZone createFromParcel(Parcel parcel) {
                return new ElectionZone(parcel);
            }

            @Override
            public ElectionZone[] newArray(int i) {
                return new ElectionZone[i];
            }
        };
    }

    /**
     * Results for a specific election / year.
     */
    public static class ElectionYear implements Parcelable {
        public String year = "";
        public String name = "";
        public String slug = "";
        public List<ElectionBallot> ballots = new ArrayList<>();

        public ElectionYear() {
        }

        /**
         * Reads three strings and then the ballot list, the same order writeToParcel uses.
         * readTypedList fills the list built at declaration, so that list must be non-null.
         */
        public ElectionYear(Parcel in) {
            this.year = in.readString();
            this.name = in.readString();
            this.slug = in.readString();
            // The ballots keep the order they were written in; no sorting by round is done here.
            in.readTypedList(this.ballots, ElectionBallot.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.year);
            dest.writeString(this.name);
            dest.writeString(this.slug);
            dest.writeTypedList(this.ballots);
        }

        @Override
        public String toString() {
            return "ElectionYear{" +
                    "year='" + year + '\'' +
                    ", name='" + name + '\'' +
                    ", slug='" + slug + '\'' +
                    ", ballots=" + ballots +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionYear> CREATOR = new Parcelable.Creator<ElectionYear>() {
            @Override
            public ElectionYear createFromParcel(Parcel parcel) {
                return new ElectionYear(parcel);
            }

            @Override
            public ElectionYear[] newArray(int i) {
                return new ElectionYear[i];
            }
        };
    }

    /**
     * Main voting result object for an election, type, ballot.
     * <p>
     * (comparable object to sort ballots)
     */
    public static class ElectionBallot implements Parcelable, Comparable<ElectionBallot> {
        public String date = "";
        public int round;
        public ElectionStat result = new ElectionStat();

        public ElectionBallot() {
        }

        /**
         * Reads date, round and then the stat inline, in the order writeToParcel writes them.
         */
        public ElectionBallot(Parcel in) {
            this.date = in.readString();
            this.round = in.readInt();
            // The stat was written inline with no marker, so its CREATOR is called directly to
            // consume its fourteen scalar values and candidate list.
            this.result = ElectionStat.CREATOR.createFromParcel(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.date);
            dest.writeInt(this.round);
            // Written inline, so result must be non-null when the ballot is written.
            this.result.writeToParcel(dest, flags);
        }

        /**
         * Orders ballots by round ascending: round 1 against round 2 gives 1 - 2 = -1, so round 1
         * sorts first. Equal rounds return 0 and keep their relative order in a stable sort.
         */
        @Override
        public int compareTo(ElectionBallot another) {
            return this.round - another.round;
        }

        /**
         * Two ballots are equal when round, date and result all match. Date and result are
         * compared null-safe, so two null dates count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ElectionBallot that = (ElectionBallot) o;

            if (round != that.round) return false;
            if (date != null ? !date.equals(that.date) : that.date != null)
                return false;
            return result != null ? result.equals(that.result) : that.result == null;

        }

        /**
         * Combines the same three fields equals compares, with the usual multiplier of 31, so
         * ballots that are equal hash alike.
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
            return "ElectionBallot{" +
                    "date='" + date + '\'' +
                    ", round=" + round +
                    ", result=" + result +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionBallot> CREATOR = new Parcelable.Creator<ElectionBallot>() {
            @Override
            public ElectionBallot createFromParcel(Parcel parcel) {
                return new ElectionBallot(parcel);
            }

            @Override
            public ElectionBallot[] newArray(int i) {
                return new ElectionBallot[i];
            }
        };
    }

    /**
     * Election general stats for a specific election /Ballot.
     */
    public static class ElectionStat implements Parcelable {
        /**
         * These boxed counts and ratios have no initializer, so a default-constructed stat holds
         * null in them, while the Parcel constructor always sets them to non-null values.
         */
        public Long registeredNumber;
        public Long votedNumber;
        public Float votedByRegisteredRatio;
        public Long abstainedNumber;
        public Float abstainedByRegisteredRatio;

        /**
         * Blank and null counts and ratios default to -1 and are written as -1 when missing, so -1
         * marks an absent value both in memory and in the parcel.
         */
        public Long blankAndNullNumber = -1L;
        public Float blankAndNullByVotedRatio = -1f;
        public Long blankNumber = -1L;
        public Float blankByVotedRatio = -1f;
        public Long nullNumber = -1L;
        public Float nullByVotedRatio = -1f;

        public Long validNumber;
        public Float validByVotedRatio;
        public Float validByRegisteredRatio;
        public List<ElectionCandidat> candidatures = new ArrayList<>();

        public ElectionStat() {
        }

        /**
         * Reads fourteen scalar values and then the candidate list. writeToParcel writes the same
         * fourteen values on every path, so this fixed sequence stays aligned with it.
         */
        public ElectionStat(Parcel in) {
            // readLong and readFloat return primitives that are autoboxed, so every field read
            // here ends up non-null.
            this.registeredNumber = in.readLong();
            this.votedNumber = in.readLong();
            this.votedByRegisteredRatio = in.readFloat();
            this.abstainedNumber = in.readLong();
            this.abstainedByRegisteredRatio = in.readFloat();

            this.blankAndNullNumber = in.readLong();
            this.blankAndNullByVotedRatio = in.readFloat();

            this.blankNumber = in.readLong();
            this.blankByVotedRatio = in.readFloat();
            this.nullNumber = in.readLong();
            this.nullByVotedRatio = in.readFloat();

            this.validNumber = in.readLong();
            this.validByVotedRatio = in.readFloat();
            this.validByRegisteredRatio = in.readFloat();
            in.readTypedList(this.candidatures, ElectionCandidat.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Precondition: registeredNumber, votedNumber, abstainedNumber and their two ratios
            // must be non-null, since writeLong and writeFloat take primitives and the boxed
            // values are unboxed with no check.
            dest.writeLong(this.registeredNumber);
            dest.writeLong(this.votedNumber);
            dest.writeFloat(this.votedByRegisteredRatio);
            dest.writeLong(this.abstainedNumber);
            dest.writeFloat(this.abstainedByRegisteredRatio);

            // If either half of the pair is null, both are written as -1, so the reader still
            // consumes exactly one long and one float. Example: a count of 40 with a null ratio
            // reads back as -1 and -1f.
            if (this.blankAndNullNumber == null || this.blankAndNullByVotedRatio == null) {
                dest.writeLong(-1);
                dest.writeFloat(-1f);
            } else {
                dest.writeLong(this.blankAndNullNumber);
                dest.writeFloat(this.blankAndNullByVotedRatio);
            }

            // The four blank and null values are handled as one group: if any one is null, all
            // four are written as -1. Example: blankNumber 12, blankByVotedRatio 0.5, nullNumber 3
            // and a null nullByVotedRatio all read back as -1 after a round trip.
            if (this.blankNumber == null || this.blankByVotedRatio == null || this.nullNumber == null || this.nullByVotedRatio == null) {
                dest.writeLong(-1);
                dest.writeFloat(-1f);
                dest.writeLong(-1);
                dest.writeFloat(-1f);
            } else {
                dest.writeLong(this.blankNumber);
                dest.writeFloat(this.blankByVotedRatio);
                dest.writeLong(this.nullNumber);
                dest.writeFloat(this.nullByVotedRatio);
            }
            // Like the turnout values, the valid count and both ratios are unboxed here and must
            // be non-null.
            dest.writeLong(this.validNumber);
            dest.writeFloat(this.validByVotedRatio);
            dest.writeFloat(this.validByRegisteredRatio);
            // Written last, so the reader consumes the candidates only after all fourteen scalar
            // values.
            dest.writeTypedList(this.candidatures);
        }


        @Override
        public String toString() {
            return "ElectionStat{" +
                    "registeredNumber=" + registeredNumber +
                    ", votedNumber=" + votedNumber +
                    ", votedByRegisteredRatio=" + votedByRegisteredRatio +
                    ", abstainedNumber=" + abstainedNumber +
                    ", abstainedByRegisteredRatio=" + abstainedByRegisteredRatio +
                    ", blankNumber=" + blankNumber +
                    ", blankByVotedRatio=" + blankByVotedRatio +
                    ", nullNumber=" + nullNumber +
                    ", nullByVotedRatio=" + nullByVotedRatio +
                    ", blankAndNullNumber=" + blankAndNullNumber +
                    ", blankAndNullByVotedRatio=" + blankAndNullByVotedRatio +
                    ", validNumber=" + validNumber +
                    ", validByVotedRatio=" + validByVotedRatio +
                    ", validByRegisteredRatio=" + validByRegisteredRatio +
                    ", candidatures=" + candidatures +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionStat> CREATOR = new Parcelable.Creator<ElectionStat>() {
            @Override
            public ElectionStat createFromParcel(Parcel parcel) {
                return new ElectionStat(parcel);
            }

            @Override
            public ElectionStat[] newArray(int i) {
                return new ElectionStat[i];
            }
        };
    }

    /**
     * Single candidate information for a specific election / ballot.
     * <p>
     * (comparable object to sort candidates)
     */
    public static class ElectionCandidat implements Parcelable, Comparable<ElectionCandidat> {
        public String slug = "";
        public int gender;
        public String lastName = "";
        public String firstName = "";
        public boolean isElected;
        /**
         * Result and party are initialized because writeToParcel writes both inline with no null
         * marker.
         */
        public ElectionCandidatVote result = new ElectionCandidatVote();
        public ElectionCandidatParty party = new ElectionCandidatParty();
        public String type = "";

        public ElectionCandidat() {
        }

        /**
         * Reads slug, gender, names, the elected flag, the vote result, the party and finally
         * type, which is the order writeToParcel writes them.
         */
        public ElectionCandidat(Parcel in) {
            this.slug = in.readString();
            this.gender = in.readInt();
            this.lastName = in.readString();
            this.firstName = in.readString();
            // The elected flag is stored as an int, with 1 meaning true.
            this.isElected = in.readInt() == 1;
            this.result = ElectionCandidatVote.CREATOR.createFromParcel(in);
            this.party = ElectionCandidatParty.CREATOR.createFromParcel(in);
            this.type = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.slug);
            dest.writeInt(this.gender);
            dest.writeString(this.lastName);
            dest.writeString(this.firstName);
            dest.writeInt(this.isElected ? 1 : 0);
            this.result.writeToParcel(dest, flags);
            this.party.writeToParcel(dest, flags);
            dest.writeString(this.type);
        }

        /**
         * Sorts by votes descending: a candidate with 500 votes compared to one with 300 gives 300
         * - 500 = -200, so the 500-vote candidate comes first. Both candidates need a non-null
         * votesNumber, since the subtraction unboxes it.
         */
        @Override
        public int compareTo(ElectionCandidat o) {
            return (int) (o.result.votesNumber - this.result.votesNumber);
        }

        /**
         * Compares all eight fields. Primitive fields are checked first, then each reference field
         * null-safe, so two null values count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ElectionCandidat that = (ElectionCandidat) o;

            if (gender != that.gender)
                return false;
            if (isElected != that.isElected)
                return false;
            if (slug != null ? !slug.equals(that.slug) : that.slug != null)
                return false;
            if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
                return false;
            if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
                return false;
            if (result != null ? !result.equals(that.result) : that.result != null)
                return false;
            if (party != null ? !party.equals(that.party) : that.party != null)
                return false;
            return type != null ? type.equals(that.type) : that.type == null;
        }

        /**
         * Combines the same eight fields equals compares, in the same order, so candidates that
         * are equal hash alike.
         */
        @Override
        public int hashCode() {
            int result1 = slug != null ? slug.hashCode() : 0;
            result1 = 31 * result1 + gender;
            result1 = 31 * result1 + (lastName != null ? lastName.hashCode() : 0);
            result1 = 31 * result1 + (firstName != null ? firstName.hashCode() : 0);
            result1 = 31 * result1 + (isElected ? 1 : 0);
            result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
            result1 = 31 * result1 + (party != null ? party.hashCode() : 0);
            result1 = 31 * result1 + (type != null ? type.hashCode() : 0);
            return result1;
        }

        @Override
        public String toString() {
            return "ElectionCandidat{" +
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

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionCandidat> CREATOR = new Parcelable.Creator<ElectionCandidat>() {
            @Override
            public ElectionCandidat createFromParcel(Parcel parcel) {
                return new ElectionCandidat(parcel);
            }

            @Override
            public ElectionCandidat[] newArray(int i) {
                return new ElectionCandidat[i];
            }
        };
    }

    /**
     * Nested result for a single candidate in an election after a specific ballot.
     */
    public static class ElectionCandidatVote implements Parcelable {
        /**
         * Both values are null in a default-constructed vote. writeToParcel unboxes them, so both
         * must be set before the vote is written.
         */
        public Long votesNumber;
        public Float votesByValidRatio;

        public ElectionCandidatVote() {
        }

        public ElectionCandidatVote(Parcel in) {
            // Read back as primitives and autoboxed, so a vote read from a parcel always holds
            // non-null values.
            this.votesNumber = in.readLong();
            this.votesByValidRatio = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.votesNumber);
            dest.writeFloat(this.votesByValidRatio);
        }

        @Override
        public String toString() {
            return "ElectionCandidatVote{" +
                    "votesNumber=" + votesNumber +
                    ", votesByValidRatio=" + votesByValidRatio +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionCandidatVote> CREATOR = new Parcelable.Creator<ElectionCandidatVote>() {
            @Override
            public ElectionCandidatVote createFromParcel(Parcel parcel) {
                return new ElectionCandidatVote(parcel);
            }

            @Override
            public ElectionCandidatVote[] newArray(int i) {
                return new ElectionCandidatVote[i];
            }
        };
    }

    /**
     * Nested candidate party information in a voting result round.
     */
    public static class ElectionCandidatParty implements Parcelable {
        /**
         * Party strings have no default, so they stay null until set. writeString accepts null and
         * readString returns it, so a missing value round-trips as null.
         */
        public String slug;
        public String name;
        public String acronym;
        public String type;
        public String leaning;
        public String color;

        public ElectionCandidatParty() {
        }

        /**
         * Reads the six strings in the same order writeToParcel writes them.
         */
        public ElectionCandidatParty(Parcel in) {
            this.slug = in.readString();
            this.name = in.readString();
            this.acronym = in.readString();
            this.type = in.readString();
            this.leaning = in.readString();
            this.color = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.slug);
            dest.writeString(this.name);
            dest.writeString(this.acronym);
            dest.writeString(this.type);
            dest.writeString(this.leaning);
            dest.writeString(this.color);
        }

        @Override
        public String toString() {
            return "ElectionCandidatParty{" +
                    "slug='" + slug + '\'' +
                    ", name='" + name + '\'' +
                    ", acronym='" + acronym + '\'' +
                    ", type='" + type + '\'' +
                    ", leaning='" + leaning + '\'' +
                    ", color='" + color + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionCandidatParty> CREATOR = new Parcelable.Creator<ElectionCandidatParty>() {
            @Override
            public ElectionCandidatParty createFromParcel(Parcel parcel) {
                return new ElectionCandidatParty(parcel);
            }

            @Override
            public ElectionCandidatParty[] newArray(int i) {
                return new ElectionCandidatParty[i];
            }
        };
    }


    /**
     * Config objects
     */
    public static class ElectionConfig implements Parcelable {
        /**
         * Both fields are initialized because writeToParcel writes the image inline and passes the
         * map to writeMap.
         */
        public ElectionConfigImage image = new ElectionConfigImage();
        public HashMap<String, String> color = new HashMap<>();

        public ElectionConfig() {
        }

        public ElectionConfig(Parcel in) {
            this.image = ElectionConfigImage.CREATOR.createFromParcel(in);
            // readMap puts the entries into the map created at declaration and uses String's class
            // loader to restore values written from the string map.
            in.readMap(this.color, String.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            this.image.writeToParcel(dest, flags);
            // writeMap tags each key and value with its type, which lets readMap restore them.
            dest.writeMap(this.color);
        }

        @Override
        public String toString() {
            return "ElectionConfig{" +
                    "image=" + image +
                    ", color=" + color +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionConfig> CREATOR = new Parcelable.Creator<ElectionConfig>() {
            @Override
            public ElectionConfig createFromParcel(Parcel parcel) {
                return new ElectionConfig(parcel);
            }

            @Override
            public ElectionConfig[] newArray(int i) {
                return new ElectionConfig[i];
            }
        };
    }

    /**
     * Holds one string, flattened as a single value.
     */
    public static class ElectionConfigImage implements Parcelable {
        public String candidate = "";

        public ElectionConfigImage() {
        }

        public ElectionConfigImage(Parcel in) {
            this.candidate = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.candidate);
        }

        @Override
        public String toString() {
            return "ElectionConfigImage{" +
                    "candidate='" + candidate + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElectionConfigImage> CREATOR = new Parcelable.Creator<ElectionConfigImage>() {
            @Override
            public ElectionConfigImage createFromParcel(Parcel parcel) {
                return new ElectionConfigImage(parcel);
            }

            @Override
            public ElectionConfigImage[] newArray(int i) {
                return new ElectionConfigImage[i];
            }
        };
    }
}
