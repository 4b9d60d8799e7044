package archive.ntfs;

import storage.fs.ntfs.attribute.Attribute;
import storage.fs.ntfs.attribute.ResidentAttribute;

import java.util.ArrayList;

/**
 * An MFT record ("FILE"): a header with the in-use and directory flags (0x16) and the offset of
 * the first attribute (0x14), followed by attributes up to the end marker 0xFFFFFFFF.
 */
public
class FileRecord extends FixupRecord
{
  /** Attribute types **/
  static final int STANDARD_INFORMATION = 0x10, FILE_NAME = 0x30, DATA = 0x80;

  public
  FileRecord(VolumeLayout volume, byte[] buffer, int offset)
  {
    super(volume, buffer, offset);
  }

  /** Attributes of a record, in record order. */
  public static final
  class AttributeList extends ArrayList<Attribute>
  {
    /** @return the first attribute, or null if there is none */
    public
    Attribute getFirst()
    {
      return isEmpty() ? null : get(0);
    }
  }

  /**
   * @param type the attribute type, or -1 for all
   * @return the attributes of that type
   */
  private
  AttributeList getAttributes(int type)
  {
    AttributeList list = new AttributeList();
    int pos = getInt(0x14);
    while(pos + 8 <= volume.bootSector.mftRecordSize) {
      int attrType = getLowInt(pos);
      int length = getLowInt(pos + 4);
      if(attrType == -1 || length <= 0) {
        break;
      }
      if(type == -1 || attrType == type) {
        list.add(createAttribute(attrType, pos));
      }
      pos += length;
    }
    return list;
  }

  private
  Attribute createAttribute(int type, int pos)
  {
    boolean resident = getUnsignedByte(pos + 8) == 0;
    if(type == STANDARD_INFORMATION) {
      return new StandardInformation(this, pos);
    }
    if(type == FILE_NAME) {
      return new IntList(this, pos);
    }
    return resident ? new ResidentAttribute(this, pos) : new Attribute(this, pos);
  }

  /**
   * @param type the attribute type
   * @return the first attribute of that type, or null
   */
  public final
  Attribute findAttribute(int type)
  {
    return getAttributes(type).getFirst();
  }

  public final
  StandardInformation getStandardInformation()
  {
    return (StandardInformation) findAttribute(STANDARD_INFORMATION);
  }

  /**
   * @return the $FILE_NAME attribute holding the long name (a DOS alias only when there is no
   * other)
   */
  public final
  IntList getFileNameInfo()
  {
    IntList found = null;
    for(Attribute a : getAttributes(FILE_NAME)) {
      IntList name = (IntList) a;
      if(found == null || found.getNamespace() == IntList.NAMESPACE_DOS) {
        found = name;
      }
    }
    return found;
  }

  public final
  String getFileName()
  {
    IntList name = getFileNameInfo();
    return name == null ? null : name.getFileName();
  }

  /** @return the unnamed $DATA attributes (the file's content) */
  public final
  AttributeList getDataAttributes()
  {
    AttributeList list = new AttributeList();
    for(Attribute a : getAttributes(DATA)) {
      if(a.getNameLength() == 0) {
        list.add(a);
      }
    }
    return list;
  }

  /** @return the size of the file's content in bytes */
  public final
  long getFileSize()
  {
    Attribute data = getDataAttributes().getFirst();
    return data == null ? 0 : data.getDataSize();
  }

  /**
   * Reads len bytes of the file's content starting at pos; bytes past its end read as zeros.
   */
  public final
  void readData(long pos, byte[] buffer, int len)
  {
    Attribute data = getDataAttributes().getFirst();
    if(data == null) {
      java.util.Arrays.fill(buffer, 0, len, (byte) 0);
      return;
    }
    data.read(pos, buffer, 0, len);
  }

  public final
  boolean isDirectory()
  {
    return (getInt(0x16) & 0x02) != 0;
  }
}
