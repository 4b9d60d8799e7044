package archive.ntfs;

import storage.fs.ntfs.attribute.ResidentAttribute;

/**
 * The $FILE_NAME attribute of a record: parent reference, times, sizes (0x28 allocated, 0x30 real),
 * name length (0x40), namespace (0x41) and the UTF-16 name (0x42), all relative to the value.
 */
public final
class IntList extends ResidentAttribute
{
  /** DOS: the 8.3 alias of a name held by another $FILE_NAME attribute */
  static final int NAMESPACE_DOS = 2;

  IntList(FileRecord record, int offset)
  {
    super(record, offset);
  }

  final
  int getNamespace()
  {
    return getUnsignedByte(getInt(0x14) + 0x41);
  }

  final
  String getFileName()
  {
    int value = getInt(0x14);
    return readName(this, value + 0x42, getUnsignedByte(value + 0x40));
  }

  public static
  String readName(ByteView view, int at, int length)
  {
    char[] chars = new char[length];
    for(int i = 0; i < length; i++) {
      chars[i] = view.getChar(at + i * 2);
    }
    return new String(chars);
  }
}
