package storage.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A file or directory of a mounted file system. {@link #getPath()} is the path of the node's
 * parent directory (null for the root).
 */
public interface FileNode
{
  String getPath();

  FileNode openChild(String fileName) throws IOException;

  /** The children of a directory; null for a file. */
  List<FileNode> list();

  FileNode getChild(String fileName);

  long getLastModified();

  boolean isDirectory();

  boolean isReadOnly();

  boolean isVisible();

  long getSize();

  String getName();

  /** Reads buf.remaining() bytes starting at pos into buf. */
  void read(long pos, ByteBuffer buf) throws IOException;

  void write(long pos, ByteBuffer buf) throws IOException;

  void removeChild();

  void makeDirectory(String name) throws IOException;

  void flush();

  int getClusterSize();

  void addChild(FileNode node) throws IOException;

  void close();
}
