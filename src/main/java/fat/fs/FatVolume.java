package fat.fs;

import java.io.IOException;
import storage.device.Channel;
import storage.fs.Filesystem;

/**
 * An exFAT volume read from a channel that starts at its boot sector.
 */
public final class FatVolume implements Filesystem<Entry> {

    final FatContext context;
    private final FatDirectory root;

    public FatVolume(Channel channel) throws IOException {
        context = new FatContext(channel);
        root = new FatDirectory(this, FatNode.openRoot(context), null, null);
    }

    final String getPath() {
        return "/";
    }

    /**
     * @return the label of the volume's label entry, or "" if it has none
     */
    @Override
    public String getVolumeLabel() {
        return context.label;
    }

    @Override
    public long getTotalSize() {
        return context.geometry.totalClusters * context.geometry.clusterSize();
    }

    @Override
    public long getFreeClusters() {
        return context.freeClusters.countUsed() * context.geometry.clusterSize();
    }

    @Override
    public Entry getRoot() {
        return root;
    }

    @Override
    public int getClusterSizeBytes() {
        return context.geometry.clusterSize();
    }
}
