/*
 * Pairs a volume with either an index entry record or a file record, and names come from whichever
 * is set, the entry first. toNode turns directories into a Directory node and caches it in
 * fileNode. It loads the record from the MFT when only the entry is known. Directory.list stores
 * FileEntry nodes in the same fileNode field for non-directories.
 */
package archive.ntfs;

import storage.fs.FileNode;
import storage.fs.ntfs.index.EntryRecord;

/** IndexEntry **/
public final
class IndexEntry
{
  /** context **/
  final
  Volume volume;
  /** entry **/
  EntryRecord entry;
  /** fileRecord **/
  FileRecord fileRecord;
  /** fileNode **/
  FileNode fileNode;
  /** key **/
  private
  String key;

  /**
   * Constructor
   * @param volume the volume
   * @param e the entry
   */
  public
  IndexEntry(Volume volume, EntryRecord e)
  {
    this.volume = volume;
    this.entry = e;
    this.key = Long.toString(e.getLong48(0x00));
  }


  /**
   * @return the file name of the entry or record, or null if neither is set
   */
  public final
  String getKey()
  {
    // When both are set, the entry's name wins.
    return entry != null ? entry.getFileName() : (fileRecord != null ? fileRecord.getFileName() : null);
  }


  /**
   * @return the cached directory node, or null if this entry is no directory
   */
  public final
  Directory toNode(Directory parent, String path)
  {
    if(hasEntry()) {
      if(fileNode == null) {
        fileNode =
            fileRecord != null ?
                new Directory(volume, fileRecord, parent, path) :
                  new Directory(volume, getRecord().volume.getMft().getRecordForEntry(entry), parent, path);
      }
      // One node per IndexEntry: later calls return the first node, whatever parent and path they
      // pass.
      return (Directory) fileNode;
    }
    return null;
  }


  /**
   * @return true if the entry is not a directory
   */
  public final
  boolean isDirectoryEntry()
  {
    // This is always the opposite of hasEntry(). Both need entry or fileRecord to be non-null.
    return entry != null ? !entry.isDirectory() : !fileRecord.isDirectory();
  }


  /**
   * @return true if the entry is a directory
   */
  public final
  boolean hasEntry()
  {
    return entry != null ? entry.isDirectory() : fileRecord.isDirectory();
  }


  /**
   * @return the file record of this entry
   */
  public final
  FileRecord getRecord()
  {
    if(fileRecord != null) {
      return fileRecord;
    }
    // Nothing is cached here, so each call without a file record does a new MFT lookup.
    return entry.owner.volume.getMft().getRecordForEntry(entry);
  }


  @Override
  public final
  String toString()
  {
    ByteView bv = entry == null ? fileRecord : entry;
    // The underlying view is the entry when it is set, otherwise the file record.
    return super.toString() + "(" + bv + ")";
  }
}
