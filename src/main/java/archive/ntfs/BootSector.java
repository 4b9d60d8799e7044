package archive.ntfs;

import storage.fs.ntfs.util.ByteUtil;

/** The fields of the NTFS boot sector that locate the MFT. */
final
class BootSector
{
  final int bytesPerSector;
  /** bytes per cluster **/
  final int clusterSize;
  /** first cluster of the MFT **/
  final long mftCluster;
  /** bytes per MFT record **/
  final int mftRecordSize;

  BootSector(byte[] sector)
  {
    bytesPerSector = ByteUtil.getInt(sector, 0x0B);
    clusterSize = bytesPerSector * (sector[0x0D] & 0xFF);
    mftCluster = ByteUtil.getLongBig(sector, 0x30);
    // A positive value counts clusters, a negative one is a power of two in bytes
    int perRecord = sector[0x40];
    mftRecordSize = perRecord > 0 ? perRecord * clusterSize : 1 << -perRecord;
  }
}
