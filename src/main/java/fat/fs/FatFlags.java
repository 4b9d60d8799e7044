package fat.fs;

/**
 * The general secondary flags of a stream extension entry: bit 0 allocation possible, bit 1 no
 * FAT chain (the clusters are consecutive).
 */
final class FatFlags {

    private FatFlags() {
    }

    static boolean isContiguous(int flags) {
        return (flags & 2) != 0;
    }
}
