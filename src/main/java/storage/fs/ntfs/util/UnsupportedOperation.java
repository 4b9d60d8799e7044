package storage.fs.ntfs.util;

import java.io.IOException;

/** The operation is not supported by this (read-only) file system. */
public class UnsupportedOperation extends IOException
{
  public
  UnsupportedOperation()
  {
    super("Operation not supported");
  }
}
