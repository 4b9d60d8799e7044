package storage.fs.core;

/** Serialises access to the on-disk structures of the mounted volumes. */
public final
class Sync
{
  public static final Object lock = new Object();

  private
  Sync()
  {
  }
}
