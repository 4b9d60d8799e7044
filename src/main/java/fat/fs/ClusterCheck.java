package fat.fs;

/**
 * Cluster numbers: data clusters start at 2; 0xFFFFFFF7 marks a bad cluster and 0xFFFFFFF8 to
 * 0xFFFFFFFF the end of a chain.
 */
final class ClusterCheck {

    private static final long LAST_VALID = 0xFFFFFFF6L;

    private ClusterCheck() {
    }

    static boolean isInvalid(long cluster) {
        return cluster < 2 || cluster > LAST_VALID;
    }

    static void check(long cluster) {
        if (isInvalid(cluster)) {
            throw new IllegalStateException("invalid cluster value " + cluster);
        }
    }
}
