/*
 * Holds one lookup result's tag fields and artwork URL; equality, ordering and hashing are all
 * driven by a single cached hash over those fields.
 */
package app.tagging;

import app.util.HashUtils;

public final class TrackInfo implements Comparable {
    public String albumArtist;
    public String genre;
    public String lyrics;
    public String year;
    public String album;
    public String title;
    public String artist;
    public String trackNumber;
    public String discNumber;
    public String artworkUrl;
    private int hash;

    public final void updateHash() {
        // Prefixing "" turns null lyrics into "null", and only the first 100 characters of lyrics
        // count: 250-character lyrics contribute characters 0 to 99.
        String l = "" + this.lyrics;
        this.hash = HashUtils.javaHash(
                this.title + "-" + this.artist + "-" + this.album + "-" + this.albumArtist + "-"
                        + l.substring(0, Math.min(100, l.length())) + "-" + this.year + "-"
                        + this.genre + "-" + this.trackNumber + "-" + this.discNumber + "-"
                        + this.artworkUrl);
    }

    /**
     * Ordering compares hashes only, so results with equal hashes sort as equal.
     */
    public final int compareTo(Object o) {
        return Integer.compare(hashCode(), ((TrackInfo) o).hashCode());
    }

    public final boolean equals(Object o) {
        return o != null && (o instanceof TrackInfo) && o.hashCode() == hashCode();
    }

    public final int hashCode() {
        // Zero means not yet computed, so the hash is built on first use and then kept. Later
        // field changes do not alter it unless updateHash is called, and a real hash of 0 is
        // recomputed on every call.
        if (this.hash == 0) {
            updateHash();
        }
        return this.hash;
    }
}
