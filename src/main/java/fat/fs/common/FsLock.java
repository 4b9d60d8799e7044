package fat.fs.common;

/**
 * Serialises changes to the on-disk structures (entry sets, cluster chains, allocation bitmap).
 */
public final class FsLock {

    public static final Object LOCK = new Object();

    private FsLock() {
    }
}
