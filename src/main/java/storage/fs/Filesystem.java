package storage.fs;

/**
 * A file system read from a partition.
 *
 * @param <N> the type of its nodes, which {@link #getRoot()} gives
 */
public interface Filesystem<N>
{
  String getVolumeLabel();

  /** Size of the volume in bytes. */
  long getTotalSize();

  /** Bytes held by the clusters the allocation bitmap marks as in use. */
  long getFreeClusters();

  N getRoot();

  int getClusterSizeBytes();
}
