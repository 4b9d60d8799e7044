package archive.ntfs;

import lombok.SneakyThrows;
import storage.fs.ntfs.index.EntryRecord;

import java.io.IOException;

/**
 * The $MFT record (record 0): its $DATA holds every record of the volume, record n at
 * n * record size.
 */
public final
class MftTable extends FileRecord
{
  private
  int recordSize;

  MftTable(VolumeLayout volume, byte[] table)
  {
    super(volume, table, 0);
  }

  final
  void init()
  {
    recordSize = volume.bootSector.mftRecordSize;
  }

  /**
   * @param index the record number
   * @return the record, its fixups applied
   */
  @SneakyThrows
  public final
  FileRecord getRecord(long index)
  {
    byte[] buffer = new byte[recordSize];
    readData(index * recordSize, buffer, recordSize);
    if(buffer[0] != 'F' || buffer[1] != 'I' || buffer[2] != 'L' || buffer[3] != 'E') {
      throw new IOException("No MFT record " + index);
    }
    return new FileRecord(volume, buffer, 0);
  }

  /**
   * @param entry an index entry
   * @return the record its file reference (low 48 bits) points to
   */
  public final
  FileRecord getRecordForEntry(EntryRecord entry)
  {
    return getRecord(entry.getLong48(0x00));
  }
}
