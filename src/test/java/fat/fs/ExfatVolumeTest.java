package fat.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.device.Channel;
import usbstorage.partition.PartitionTable;

/**
 * A USB stick as the custom OTG driver sees it: a partition table, then an exFAT volume whose
 * directories and files are written and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExfatVolumeTest {

    private static final int SECTOR = 512;
    /** 8 sectors per cluster, 256 clusters from sector 256, the FAT at sector 128 */
    private static final int VOLUME_SECTORS = 256 + 256 * 8;
    private static final int PARTITION_LBA = 64;

    @Test
    public void filesWrittenToAnExfatPartitionReadBack() throws IOException {
        ByteBuffer disk = ByteBuffer.allocate((PARTITION_LBA + VOLUME_SECTORS) * SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        mbr(disk, 0x07);
        formatExfat(disk, PARTITION_LBA * SECTOR);
        Channel device = new ArrayChannel(disk);

        FatVolume volume = mount(device);
        assertEquals("TEST", volume.getVolumeLabel());
        assertEquals(256L * 4096, volume.getTotalSize());
        FatDirectory root = (FatDirectory) volume.getRoot();
        assertTrue(root.listFiles().isEmpty());

        byte[] song = new byte[10000]; // three clusters
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) (i * 31);
        }
        FatDirectory music = root.createDirectory("Music");
        Entry file = music.createFile("Song with a long name.mp3");
        file.write(0, ByteBuffer.wrap(song, 0, 4096));
        Entry notes = root.createFile("notes.txt");
        notes.write(0, ByteBuffer.wrap("hello".getBytes("UTF-8")));
        notes.flush();
        // The rest goes after the notes' cluster: the song's clusters are chained in the table
        file.write(4096, ByteBuffer.wrap(song, 4096, song.length - 4096));
        file.flush();
        try {
            root.createFile("NOTES.TXT");
            fail("names differing in case only are the same name");
        } catch (IOException expected) {
        }

        // Mounted again, the volume shows what was written
        root = (FatDirectory) mount(device).getRoot();
        assertEquals(names("Music", "notes.txt"), names(root.listFiles()));
        Entry dir = root.findChild("MUSIC");
        assertTrue(dir.isDirectory());
        Entry read = dir.findChild("song WITH a long name.MP3");
        assertEquals(10000, read.getSize());
        ByteBuffer content = ByteBuffer.allocate(10000);
        read.read(0, content);
        assertArrayEquals(song, content.array());
        ByteBuffer tail = ByteBuffer.allocate(100);
        read.read(5000, tail); // from inside the second cluster
        assertEquals(song[5000], tail.get(0));
        try {
            read.read(9950, ByteBuffer.allocate(100));
            fail("read past the end");
        } catch (EOFException expected) {
        }

        // A longer name needs more slots: the entry moves to a new run of slots
        root.findChild("notes.txt").rename("notes for the next meeting.txt");
        assertEquals("notes for the next meeting.txt", root.findChild("NOTES for the next meeting.txt").getName());
        dir.findChild("Song with a long name.mp3").delete();

        root = (FatDirectory) mount(device).getRoot();
        assertEquals(names("Music", "notes for the next meeting.txt"), names(root.listFiles()));
        assertNull(root.findChild("notes.txt"));
        assertTrue(root.findChild("Music").listFiles().isEmpty());
        ByteBuffer hello = ByteBuffer.allocate(5);
        root.findChild("notes for the next meeting.txt").read(0, hello);
        assertEquals("hello", new String(hello.array(), "UTF-8"));
        // The deleted file's clusters are free again: bitmap, up-case table, root, Music, notes
        assertEquals(5L * 4096, mount(device).getFreeClusters());
    }

    @Test
    public void partitionsOfMbrGptAndUnpartitionedDevices() throws IOException {
        int size = (PARTITION_LBA + VOLUME_SECTORS) * SECTOR;

        ByteBuffer mbr = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        mbr(mbr, 0x07);
        List<PartitionTable.Entry> entries = PartitionTable.read(new ArrayChannel(mbr), size, SECTOR);
        assertEquals(1, entries.size());
        assertEquals(PARTITION_LBA * SECTOR, entries.get(0).start);
        assertEquals((long) VOLUME_SECTORS * SECTOR, entries.get(0).length);

        // A protective MBR entry sends the reader to the GPT, whose one used entry is the
        // partition
        ByteBuffer gpt = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        mbr(gpt, 0xEE);
        gpt.put(SECTOR, "EFI PART".getBytes("US-ASCII"));
        gpt.putLong(SECTOR + 72, 2).putInt(SECTOR + 80, 4).putInt(SECTOR + 84, 128);
        int entry = 2 * SECTOR + 128; // the second slot; the first is unused
        gpt.putLong(entry, 0x4433221144332211L).putLong(entry + 8, 0x5566778855667788L);
        gpt.putLong(entry + 32, PARTITION_LBA).putLong(entry + 40, PARTITION_LBA + VOLUME_SECTORS - 1);
        formatExfat(gpt, PARTITION_LBA * SECTOR);
        entries = PartitionTable.read(new ArrayChannel(gpt), size, SECTOR);
        assertEquals(1, entries.size());
        assertEquals(PARTITION_LBA * SECTOR, entries.get(0).start);
        assertEquals("TEST", new FatVolume(entries.get(0)).getVolumeLabel());

        // A volume at block 0 is the whole device
        ByteBuffer plain = ByteBuffer.allocate(VOLUME_SECTORS * SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        formatExfat(plain, 0);
        entries = PartitionTable.read(new ArrayChannel(plain), plain.capacity(), SECTOR);
        assertEquals(1, entries.size());
        assertEquals(0, entries.get(0).start);

        // No signature, no partitions; a partition is not read past its end
        assertTrue(PartitionTable.read(new ArrayChannel(ByteBuffer.allocate(size)), size, SECTOR).isEmpty());
        try {
            mbrEntry(size).read(VOLUME_SECTORS * SECTOR - 4, ByteBuffer.allocate(8));
            fail("read past the partition");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    private static PartitionTable.Entry mbrEntry(int size) {
        ByteBuffer disk = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        mbr(disk, 0x07);
        return PartitionTable.read(new ArrayChannel(disk), size, SECTOR).get(0);
    }

    private static FatVolume mount(Channel device) throws IOException {
        return new FatVolume(PartitionTable.read(device, ((ArrayChannel) device).data.capacity(), SECTOR).get(0));
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<String>();
        for (String n : names) {
            list.add(n);
        }
        return list;
    }

    private static List<String> names(List<Entry> entries) {
        List<String> list = new ArrayList<String>();
        for (Entry e : entries) {
            list.add(e.getName());
        }
        return list;
    }

    /** A master boot record with one partition of the given type. */
    private static void mbr(ByteBuffer disk, int type) {
        disk.put(446 + 4, (byte) type).putInt(446 + 8, PARTITION_LBA).putInt(446 + 12, VOLUME_SECTORS);
        disk.putShort(510, (short) 0xAA55);
    }

    /**
     * An empty exFAT volume as a formatter leaves it: cluster 2 holds the allocation bitmap, 3
     * the up-case table (a-z to A-Z, all else unchanged), 4 the root directory with the label.
     */
    private static void formatExfat(ByteBuffer disk, int at) throws IOException {
        disk.put(at + 3, "EXFAT   ".getBytes("US-ASCII"));
        disk.putLong(at + 72, VOLUME_SECTORS).putInt(at + 80, 128).putInt(at + 84, 8).putInt(at + 88, 256)
                .putInt(at + 92, 256).putInt(at + 96, 4);
        disk.put(at + 108, (byte) 9).put(at + 109, (byte) 3).put(at + 110, (byte) 1);
        disk.putShort(at + 510, (short) 0xAA55);

        int fat = at + 128 * SECTOR;
        disk.putInt(fat, 0xFFFFFFF8).putInt(fat + 4, -1).putInt(fat + 8, -1).putInt(fat + 12, -1).putInt(fat + 16, -1);

        int heap = at + 256 * SECTOR;
        disk.put(heap, (byte) 0x07);
        int upcase = heap + 4096;
        disk.putChar(upcase, (char) 0xFFFF).putChar(upcase + 2, (char) 'a');
        for (char c = 'a'; c <= 'z'; c++) {
            disk.putChar(upcase + 4 + (c - 'a') * 2, (char) (c - 32));
        }
        disk.putChar(upcase + 56, (char) 0xFFFF).putChar(upcase + 58, (char) (0x10000 - 'z' - 1));

        int root = heap + 2 * 4096;
        disk.put(root, (byte) 0x83).put(root + 1, (byte) 4);
        for (int i = 0; i < 4; i++) {
            disk.putChar(root + 2 + i * 2, "TEST".charAt(i));
        }
        disk.put(root + 32, (byte) 0x81).putInt(root + 32 + 20, 2).putLong(root + 32 + 24, 32);
        disk.put(root + 64, (byte) 0x82).putInt(root + 64 + 20, 3).putLong(root + 64 + 24, 60);
    }

    /** A device held in memory. */
    private static final class ArrayChannel implements Channel {

        final ByteBuffer data;

        ArrayChannel(ByteBuffer data) {
            this.data = data;
        }

        @Override
        public void read(long offset, ByteBuffer buffer) {
            int n = buffer.remaining();
            buffer.put(data.array(), (int) offset, n);
        }

        @Override
        public void write(long offset, ByteBuffer buffer) {
            buffer.get(data.array(), (int) offset, buffer.remaining());
        }
    }
}
