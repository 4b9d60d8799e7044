/*
 * Builds a bare ExthRecord of the given type, with no data yet.
 */
package app.mobi;

public final class ExthRecordFactory {
    public static ExthRecord create(int type) {
        return new ExthRecord(type);
    }
}
