/*
 * Holds the parsed boot sector, the cluster size, the device channel and the MFT table, which is
 * read on first use. readClusters turns a cluster number into a byte position on the channel, and
 * the MFT load goes through it.
 */
package archive.ntfs;

import storage.device.Channel;

import java.nio.ByteBuffer;

/** VolumeLayout **/
public final
class VolumeLayout
{
 /** Cluster size in bytes. */
 public int recordSize;
 /** bootSector. */
 final BootSector bootSector;
 /** The channel to the device */
 private Channel channel;
 /** The MFT Table. */
 private MftTable mft;
 /** Root Record. */
 FileRecord rootRecord;
 private byte flag = 1;

 /**
  * Constructor
  *
  * @param channel the channel
  * @param firstSec the bootsector
  */
 public
 VolumeLayout(Channel channel, ByteBuffer firstSec)
 {
   this.channel = channel;
   this.bootSector = new BootSector(firstSec.array());
   // The cluster size comes from the boot sector, and a zero or negative value is replaced by 4096
   // below.
   this.recordSize = this.bootSector.clusterSize;

   // Fall back to 4096 when the boot sector gives no valid size
   if(this.recordSize <= 0)
     this.recordSize = 4096;
 }

 /**
  * Reads the MFT table on first use.
  */
 public final
 MftTable getMft()
 {
   if(mft == null) {
     // An MFT record smaller than a cluster needs one cluster; otherwise record size / cluster
     // size. For example, 4096-byte records with 1024-byte clusters need 4 clusters.
     int size = bootSector.mftRecordSize < recordSize ? 1 : bootSector.mftRecordSize / recordSize;
     byte[] table = new byte[recordSize * size];
     readClusters(bootSector.mftCluster, table, 0, size);
     mft = new MftTable(this, table);
     mft.init();
   }
   return mft;
 }

 /**
  * Read an arbitrary set of clusters.
  * @param key the LCN cluster
  * @param outputBuffer the output buffer
  * @param outPos where to store the read
  * @param nClusters how many LCN's you want
  */
 public final
 void readClusters(long key, byte[] outputBuffer, int outPos, int nClusters)
 {
   // The byte position is cluster × cluster size, so cluster 3 at 4096 bytes starts at 12288. The
   // window covers nClusters × cluster size bytes of outputBuffer, starting at outPos.
   channel.read(key * recordSize, ByteBuffer.wrap(outputBuffer, outPos, nClusters * recordSize));
 }
}
