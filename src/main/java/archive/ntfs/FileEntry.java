/*
 * A read-only file node built either from an index entry record or from a file record. When only
 * the entry is known, the file record is looked up in the MFT on first need and kept. Flags, time
 * and name come from that record's standard information. Content is read through readData under
 * Sync.lock. write, list and openChild do nothing, and structure changes throw
 * UnsupportedOperation.
 */
package archive.ntfs;

import lombok.SneakyThrows;
import storage.fs.FileNode;
import storage.fs.core.Sync;
import storage.fs.ntfs.index.EntryRecord;
import storage.fs.ntfs.util.ByteBuffers.ArrayWrapper;
import storage.fs.ntfs.util.UnsupportedOperation;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

/** FileEntry **/
public final
class FileEntry implements FileNode
{
  /** context **/
  private
  Volume volume;
  /** fileRecord **/
  private
  FileRecord record;
  /** reader **/
  private
  EntryRecord entry;
  /** path **/
  private final
  String path;
  /** parent **/
  private final
  Directory parent;

  /**
   * Constructor
   * @param context the volume
   * @param entry the index entry record
   * @param parent the parent directory
   * @param path the path of the parent
   */
  public
  FileEntry(Volume context, EntryRecord entry, Directory parent, String path)
  {
    this.volume = context;
    this.entry = entry;
    this.parent = parent;
    this.path = path;
  }

  public
  FileEntry(Volume context, FileRecord record, Directory parent, String path)
  {
    this.volume = context;
    this.record = record;
    this.parent = parent;
    this.path = path;
  }

  private
  FileRecord loadRecord()
  {
    // On an IOException the trace is printed and null is returned, and the next call tries the
    // lookup again. Other exceptions go to the caller.
    if(record == null) {
      try {
        record = entry.owner.volume.getMft().getRecordForEntry(entry);
      }
      catch(Exception e) {
        // The lookup may throw an undeclared IOException; only that one is logged
        if(!(e instanceof IOException)) {
          throw e;
        }
        e.printStackTrace();
      }
    }
    return record;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getChild(java.lang.String)
   */
  @Override
  public final
  FileNode getChild(String fileName)
  {
    // File nodes have no children
    return null;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getPath()
   */
  @Override
  public final
  String getPath()
  {
    return path;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#isReadOnly()
   */
  @Override
  public final
  boolean isReadOnly()
  {
    return loadRecord().getStandardInformation().isReadOnlyFlag();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#isVisible()
   */
  @Override
  public final
  boolean isVisible()
  {
    return !loadRecord().getStandardInformation().isHidden();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getLastModified()
   */
  @Override
  public final
  long getLastModified()
  {
    return FileTimeUtil.toUnixMillis(loadRecord().getStandardInformation().getCreationTime());
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#isDirectory()
   */
  @Override
  public final
  boolean isDirectory()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getSize()
   */
  @Override
  public final
  long getSize()
  {
    // Fall back to the size stored in the index entry
    return loadRecord().getDataAttributes().getFirst() == null && entry != null ? entry.getLongBig(0x40) : loadRecord().getFileSize();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getName()
   */
  @Override
  public final
  String getName()
  {
    // Only a node with no parent takes the volume label as its name.
    return parent == null ? volume.getVolumeLabel() : loadRecord().getFileName();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#read(long, java.nio.ByteBuffer)
   */
  @Override
  public final
  void read(long pos, ByteBuffer buf) throws IOException
  {
    synchronized(Sync.lock) {
      // The wrapper exposes a byte array together with the buffer's saved position and limit. As
      // many bytes as that array holds are read, starting at file position pos.
      ArrayWrapper data = new ArrayWrapper(buf);
      byte[] bytes = data.data;
      loadRecord().readData(pos, bytes, bytes.length);
      // Copy the read bytes back into the caller's buffer
      ((Buffer) data.buffer).position(data.position);
      ((Buffer) data.buffer).limit(data.limit);
      // put advances the buffer by the array length. Restoring position and limit first puts the
      // copy where the caller's buffer stood.
      data.buffer.put(data.data);
    }
  }


  @Override
  public final
  void write(long pos, ByteBuffer buf)
  {
  }

  @Override
  public final
  List<FileNode> list()
  {
    // A file node returns null here, not an empty list.
    return null;
  }

  @Override
  public final
  FileNode openChild(String fileName)
  {
    return null;
  }

  @Override
  @SneakyThrows
  public final
  void removeChild()
  {
    throw new UnsupportedOperation();
  }

  @Override
  public final
  void makeDirectory(String name) throws UnsupportedOperation
  {
    throw new UnsupportedOperation();
  }

  @Override
  public final
  void flush()
  {
  }

  @Override
  public final
  int getClusterSize()
  {
    // This is the same volume cluster size that Directory reports.
    return volume.context.recordSize;
  }

  @Override
  public final
  void addChild(FileNode node) throws UnsupportedOperation
  {
    throw new UnsupportedOperation();
  }

  @Override
  public final
  void close()
  {
  }
}
