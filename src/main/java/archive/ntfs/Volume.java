/*
 * Mounts the filesystem. It builds the VolumeLayout from the boot sector, then loads MFT record 5
 * as the root directory and takes the node of its "." entry for label lookups. The label comes
 * from the resident attribute 0x60 of "$Volume", decoded as UTF-16LE, with a resource string as
 * the fallback. Size figures come from MFT record 6 and the layout's cluster size; any failure
 * there prints the trace and gives 0.
 */
package archive.ntfs;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import storage.device.Channel;
import storage.fs.FileNode;
import storage.fs.Filesystem;
import storage.fs.ntfs.attribute.Attribute;
import storage.fs.ntfs.attribute.ResidentAttribute;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/** Volume **/
public final
class Volume implements Filesystem
{
  /** context **/
  final
  VolumeLayout context;
  /** root **/
  private
  Directory root;
  /** rootEntry **/
  private
  Directory rootEntry;

  /**
   * Constructor
   * @param channel the channel
   * @param firstSec the boot sector
   */
  public
  Volume(Channel channel, ByteBuffer firstSec)
  {
    this.context = new VolumeLayout(channel, firstSec);
    init();
  }

  /**
   * Read in the root entry
   */
  private
  void init()
  {
    if(root == null) {
      if(context.rootRecord == null) {
        // The root record is loaded once and kept on the layout.
        context.rootRecord = context.getMft().getRecord(5L);
      }
      FileRecord rootRecord = context.rootRecord;
      root = new Directory(this, rootRecord, null, null);
      // The "." entry of the root index gives a second Directory node, and getVolumeLabel searches
      // that node.
      rootEntry = root.findEntry(".").toNode(null, null);
    }
  }

  /* (non-Javadoc)
   * @see storage.fs.Filesystem#getVolumeLabel()
   */
  @Override
  public final
  String getVolumeLabel()
  {
    try {
      String volumeName = null;
      // Read the volume label from the $Volume entry of the root directory.
      IndexEntry volume = rootEntry.findEntry("$Volume");
      if(volume != null) {
        Attribute label = volume.getRecord().findAttribute(0x60);
        if(label instanceof ResidentAttribute) {
          ResidentAttribute res = (ResidentAttribute) label;
          // The value length at 0x10 gives the array size, and the data starts at the value offset
          // at 0x14. For example, a length of 10 decodes to 5 UTF-16 characters.
          byte[] chars = new byte[(int) res.getLong(0x10)];
          res.copyTo(res.getInt(0x14), chars, chars.length);
          try {
            volumeName = new String(chars, "UTF-16LE");
          }
          catch(UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-16LE charset missing from JRE", e);
          }
        }
      }

      // A missing or blank label falls back to the resource string with an empty argument.
      if(volumeName == null|| volumeName.trim().equals(""))
        volumeName = ResourceHelper.getString(R.string.usb, new Object[]{""});
      return volumeName;
    }
    catch(Exception e) {
      // Any failure during the lookup gives the same fallback string.
      return ResourceHelper.getString(R.string.usb, new Object[]{""});
    }
  }

  /* (non-Javadoc)
   * @see storage.fs.Filesystem#getTotalSize()
   */
  @Override
  public final
  long getTotalSize()
  {
    try {
      FileRecord bitmap = context.getMft().getRecord(6L);
      IntList bits = bitmap.getFileNameInfo();
      // The number read at value offset + 0x30 is multiplied by 8 bits per byte and then by the
      // cluster size. For example, 1000 gives 8000 bits and 8000 × 4096 bytes.
      long nBits = bits.getLongBig((bits.getInt(0x14) + 0x30)) * 8L;
      return nBits * context.recordSize;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /* (non-Javadoc)
   * @see storage.fs.Filesystem#getFreeClusters()
   */
  @Override
  public final
  long getFreeClusters()
  {
    try {
      FileRecord bitmap = context.getMft().getRecord(6L);
      byte[] buffer = new byte[(int) bitmap.getFileSize()];
      bitmap.readData(0L, buffer, buffer.length);
      int free = 0;

      // Count set bits
      for(byte b : buffer) {
        for(int i = 0; i < 8; i++) {
          if((b & 0x01) != 0) {
            free++;
          }
          // Shifting a negative byte fills with sign bits, but only 8 shifts are tested, so each
          // byte adds exactly its own set bits: 0x0F adds 4.
          b >>= 1;
        }
      }
      // The count of set bits is multiplied by the cluster size.
      return (long) free * context.recordSize;
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /* (non-Javadoc)
   * @see storage.fs.Filesystem#getRoot()
   */
  @Override
  public final
  FileNode getRoot()
  {
    return root;
  }

  /* (non-Javadoc)
   * @see storage.fs.Filesystem#getClusterSizeBytes()
   */
  @Override
  public final
  int getClusterSizeBytes()
  {
    return 6;
  }
}
