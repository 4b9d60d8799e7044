/*
 * Carries one release hit between Android components by Parcel and defines identity by title plus
 * first artist. equals, hashCode and compareTo all rest on a hash cached from those two values. As
 * a result, two matches with different ids but the same title and first artist count as equal.
 * ArtistCredit is the nested parcelable type for each credited artist.
 */
package app.tagging;

import app.util.HashUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ReleaseMatch implements Parcelable, Comparable {

	public static final Creator<ReleaseMatch> CREATOR = new Creator<ReleaseMatch>() {
		@Override
		public final ReleaseMatch createFromParcel(final Parcel in) {
			return new ReleaseMatch(in);
		}

		@Override
		public final ReleaseMatch[] newArray(final int size) {
			return new ReleaseMatch[size];
		}
	};
	/**
	 * Filled from the constructor's year argument, which may be null.
	 */
	public String date;
	public String id;
	public String label;

	public float score;
	public String title;
	public ArrayList<ArtistCredit> artists;

	/**
	 * Zero means not yet computed; the Parcel constructor leaves it at zero, so the hash is
	 * computed on first use.
	 */
	private int cachedHash;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misreads every later field.
	 */
	private ReleaseMatch(final Parcel in) {
		this.id = in.readString();
		this.score = in.readFloat();
		this.title = in.readString();
		this.date = in.readString();
		this.label = in.readString();
		this.artists = new ArrayList<ReleaseMatch.ArtistCredit>();
		in.readTypedList(this.artists, ArtistCredit.CREATOR);
	}

	ReleaseMatch(final String id, final float score, final String title, final String year, final String label, final ArrayList<ArtistCredit> artists) {
		this.id = id;
		this.score = score;
		this.title = title;
		this.date = year;
		this.label = label;
		this.artists = artists;
		computeHash();
	}

	/**
	 * Needs at least one artist, because an empty list makes get(0) throw. A null name becomes the
	 * text null through String.valueOf.
	 */
	private void computeHash() {
		// use title + first artist as hash
		this.cachedHash = HashUtils.javaHash(title + "-" + String.valueOf(artists.get(0).name));
	}

	@Override
	public final int compareTo(final Object another) {
		final ReleaseMatch rm2 = (ReleaseMatch) another;
		// The ordering follows the signed comparison of the two hashes.
		return Integer.compare(this.hashCode(), rm2.hashCode());
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final boolean equals(final Object o) {
		// Two matches are equal whenever their hashes match, whatever their id, score, date or
		// label.
		return o != null && o instanceof ReleaseMatch && o.hashCode() == this.hashCode();
	}

	@Override
	public final int hashCode() {
		// A real hash of 0 looks the same as not computed, so it is recomputed on every call.
		if (this.cachedHash == 0) {
			computeHash();
		}
		return this.cachedHash;
	}

	@Override
	public final void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.id);
		dest.writeFloat(this.score);
		dest.writeString(this.title);
		dest.writeString(this.date);
		dest.writeString(this.label);
		dest.writeTypedList(this.artists);
	}

	/**
	 * Written as name then aliases, and the Parcel constructor reads them back in the same order.
	 */
	public static final class ArtistCredit implements Parcelable {

		public static final Creator<ArtistCredit> CREATOR = new Creator<ArtistCredit>() {
			@Override
			public final ArtistCredit createFromParcel(final Parcel source) {
				return new ArtistCredit(source);
			}

			@Override
			public final ArtistCredit[] newArray(final int size) {
				return new ArtistCredit[size];
			}
		};
		public List<String> aliases;

		public String name;

		private ArtistCredit(final Parcel source) {
			this.name = source.readString();
			this.aliases = new ArrayList<String>();
			source.readStringList(this.aliases);
		}

		ArtistCredit(final String name, final List<String> aliases2) {
			super();
			this.name = name;
			this.aliases = aliases2;
		}

		@Override
		public final int describeContents() {
			return 0;
		}

		@Override
		public final void writeToParcel(final Parcel dest, final int flags) {
			dest.writeString(this.name);
			dest.writeStringList(this.aliases);
		}
	}

}
