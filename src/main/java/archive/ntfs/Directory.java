/*
 * Presents a file record that carries an index as a read-only directory node. list() walks the
 * index entries through RecordIterator under the global Sync.lock. It skips names starting with
 * "$" and the name ".", then turns directory entries into Directory nodes and other entries into
 * FileEntry nodes. findEntry() does the same walk without filtering and stops at the first exact
 * name. Reading, child lookup by name and every change throw UnsupportedOperation. The root has a
 * null parent and path, and takes its name from the volume label.
 */
package archive.ntfs;

import app.util.AppUtils;
import lombok.SneakyThrows;
import storage.fs.FileNode;
import storage.fs.core.Sync;
import storage.fs.ntfs.index.RecordReader;
import storage.fs.ntfs.util.UnsupportedOperation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Directory **/
final
class Directory implements FileNode
{
  /** context **/
  private final
  Volume volume;
  /** children **/
  private
  ArrayList<FileNode> children = new ArrayList<FileNode>();
  /** reader **/
  private final
  RecordReader reader;
  /** parent **/
  private final
  Directory parent;
  /** fileRecord **/
  private
  FileRecord record;
  /** path **/
  private final
  String path;


  /**
   * Constructor
   * @param context the context
   * @param record the record
   * @param parent the parent node or null if root node
   * @param path the path of the parent or null if root node
   */
  Directory(Volume context, FileRecord record, Directory parent, String path)
  {
    this.volume = context;
    // The reader is built once from the record, and every iteration in this class goes over it.
    this.reader = new RecordReader(record);
    this.record = record;
    this.parent = parent;
    this.path = path;
  }

  private
  Iterator<IndexEntry> entryIterator()
  {
    // A new iterator per call, so each walk starts again from the first entry.
    return new RecordIterator(volume, reader);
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
   * @see storage.fs.FileNode#openChild(java.lang.String)
   */
  @Override
  public final
  FileNode openChild(String fileName) throws UnsupportedOperation
  {
    throw new UnsupportedOperation();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#list()
   */
  @Override
  public final
  List<FileNode> list()
  {
    // Lazy population of children list
    synchronized(Sync.lock) {
      // An empty list doubles as the "not yet loaded" mark. A directory with no visible children
      // is walked again on every call, and a walk stopped by interruption keeps the partial list.
      if(children.size() == 0) {
        Iterator<IndexEntry> iter = entryIterator();
        Thread thread = Thread.currentThread();

        // The root lists its children under "/". Other directories join the parent path with their
        // own name through AppUtils.joinPath.
        String myPath = path == null ? "/" : AppUtils.joinPath(path, getName());
        while(iter.hasNext() && !thread.isInterrupted()) {
          IndexEntry e = iter.next();
          String key = e.getKey();
          // Entries with a null key pass this filter and are still added.
          if(key != null && (key.startsWith("$") || key.equals("."))) {
            continue;
          }
          // hasEntry() is true for directories and isDirectoryEntry() for everything else. A
          // directory becomes a Directory node and any other entry a FileEntry.
          if(e.hasEntry()) {
            children.add(e.toNode(this, myPath));
          }
          else if(e.isDirectoryEntry()) {
            // Cache the file node on the index entry
            if(e.fileNode == null) {
              // The FileEntry is built from the index entry record when there is one, and
              // otherwise from the file record.
              e.fileNode = e.entry != null ?
                  new FileEntry(e.volume, e.entry, this, myPath) :
                    new FileEntry(e.volume, e.fileRecord, this, myPath);
            }
            children.add(e.fileNode);
          }
        }
      }
    }
    // This returns the internal list itself, so changes by the caller affect later calls.
    return children;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getChild(java.lang.String)
   */
  @Override
  @SneakyThrows
  public final
  FileNode getChild(String fileName)
  {
    throw new UnsupportedOperation();
  }

  /**
   * Find an Entry with the given key.
   * @param key the key
   * @return the filename Index.Entry or null if not found
   */
  final
  IndexEntry findEntry(String key)
  {
    synchronized(Sync.lock) {
      Iterator<IndexEntry> iter = entryIterator();
      // Linear search.
      while(iter.hasNext()) {
        IndexEntry entry = iter.next();
        // Matching is exact and case-sensitive, and "$" names are not skipped. Volume relies on
        // this to find "." and "$Volume".
        if(entry.getKey() != null && entry.getKey().equals(key)) {
          return entry;
        }
      }
      return null;
    }
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getLastModified()
   */
  @Override
  public final
  long getLastModified()
  {
    // Reports the standard-information time, converted to Unix milliseconds.
    return FileTimeUtil.toUnixMillis(record.getStandardInformation().getCreationTime());
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#isDirectory()
   */
  @Override
  public final
  boolean isDirectory()
  {
    return true;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#isReadOnly()
   */
  @Override
  public final
  boolean isReadOnly()
  {
    return record.getStandardInformation().isReadOnlyFlag();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#isVisible()
   */
  @Override
  public final
  boolean isVisible()
  {
    return !record.getStandardInformation().isHidden();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getSize()
   */
  @Override
  public final
  long getSize()
  {
    // Directories always report size 0.
    return 0;
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#getName()
   */
  @Override
  public final
  String getName()
  {
    // Only the root, which has no parent, is named after the volume label.
    return parent == null ? volume.getVolumeLabel() : record.getFileName();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#read(long, java.nio.ByteBuffer)
   */
  @Override
  public final
  void read(long pos, ByteBuffer buf) throws UnsupportedOperation
  {
    throw new UnsupportedOperation();
  }

  /* (non-Javadoc)
   * @see storage.fs.FileNode#write(long, java.nio.ByteBuffer)
   */
  @Override
  public final
  void write(long pos, ByteBuffer buf) throws UnsupportedOperation
  {
    throw new UnsupportedOperation();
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
    // This is the cluster size that VolumeLayout took from the boot sector, or 4096.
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
