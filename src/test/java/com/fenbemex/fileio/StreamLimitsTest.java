package com.fenbemex.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where the streams stop, what they skip and which positions they report. */
@RunWith(RobolectricTestRunner.class)
public class StreamLimitsTest {

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) i;
		}
		return b;
	}

	@Test
	public void partsStopAtTheirLimitAndReportPositions() throws IOException {
		// a part ends at its limit even when the source goes on, and leaves the source right there
		InputStream src = new ByteArrayInputStream(bytes(10));
		LimitedStream part = new LimitedStream(src, 4);
		byte[] buf = new byte[10];
		assertEquals(4, part.read(buf, 0, buf.length));
		assertEquals(-1, part.read(buf, 0, buf.length));
		assertEquals(-1, part.read());
		assertEquals(4, src.read());
		// skipping can't pass the limit either, and what is skipped counts against it
		part = new LimitedStream(new ByteArrayInputStream(bytes(10)), 3);
		assertEquals(1, part.skip(1));
		assertEquals(2, part.available());
		assertEquals(2, part.skip(10));
		assertEquals(-1, part.read());
		// a limit beyond the source ends with the source
		part = new LimitedStream(new ByteArrayInputStream(bytes(2)), 5);
		assertEquals(2, part.read(buf, 0, 5));
		assertEquals(-1, part.read(buf, 0, 5));

		// reads and skips move the reported byte position; the end of the source reports nothing
		List<Long> positions = new ArrayList<>();
		ChunkedStream counted = new ChunkedStream(new ByteArrayInputStream(bytes(6)), positions::add);
		counted.read(buf, 0, 3);
		counted.skip(2);
		counted.read();
		assertEquals(-1, counted.read());
		assertEquals(-1, counted.read(buf, 0, 3));
		assertEquals(List.of(3L, 5L, 6L), positions);
	}

	@Test
	public void offsetsAreReachedInFull() throws IOException {
		// a source whose skip never moves: the offset is still reached by reading
		InputStream lazy = new FilterInputStream(new ByteArrayInputStream(bytes(100))) {
			@Override
			public long skip(long n) {
				return 0;
			}
		};
		Thumbnail in = new Thumbnail(lazy);
		assertEquals(50, in.skip(50));
		assertEquals(50, in.read());
		// past the end only what was there is skipped
		assertEquals(49, in.skip(1000));
		assertEquals(-1, in.read());

		// a failing read tells the request behind the stream once, and the error still surfaces
		int[] failures = { 0 };
		Thumbnail broken = new Thumbnail(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("reset");
			}
		});
		broken.failureListener = () -> failures[0]++;
		for (int i = 0; i < 2; i++) {
			try {
				broken.read();
				fail();
			} catch (IOException expected) {
			}
		}
		assertEquals(1, failures[0]);

		// a document descriptor: skips stop at the end, the length grows and shrinks, the
		// position follows reads and never stays beyond a cut end
		File file = File.createTempFile("doc", ".bin");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes(10));
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
		try {
			assertEquals(8, EditFilters.skipBytes(pfd, 8));
			assertEquals(2, EditFilters.skipBytes(pfd, 8));
			assertEquals(0, EditFilters.skipBytes(pfd, -1));
			assertEquals(-1, EditFilters.read(pfd));
			EditFilters.seek(pfd, 3);
			byte[] two = new byte[2];
			EditFilters.readFully(pfd, two, 0, 2);
			assertArrayEquals(new byte[] { 3, 4 }, two);
			assertEquals(5, EditFilters.getPosition(pfd));
			EditFilters.setLength(pfd, 16, "rw");
			assertEquals(16, file.length());
			assertEquals(5, EditFilters.getPosition(pfd));
			EditFilters.setLength(pfd, 4, "rw");
			assertEquals(4, file.length());
			assertEquals(4, EditFilters.getPosition(pfd));
			try {
				EditFilters.readByte(pfd);
				fail();
			} catch (EOFException expected) {
			}
			try {
				EditFilters.setLength(pfd, 1, "r");
				fail();
			} catch (IOException expected) {
			}
			assertTrue(file.length() == 4);
		} finally {
			pfd.close();
		}
	}

	@Test
	public void aDescriptorChannelCopiesOutAndKeepsItsPositionOnReadsAndWritesAtAnOffset() throws IOException {
		File file = File.createTempFile("channel", ".bin");
		Files.write(file.toPath(), "abcdef".getBytes());
		ParcelFileChannel channel = new ParcelFileChannel(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3, channel.transferTo(1, 3, Channels.newChannel(out)));
		assertEquals("bcd", out.toString());
		// reads and writes at an offset leave the channel's own position where it was
		ByteBuffer two = ByteBuffer.allocate(2);
		channel.read(two, 4);
		two.clear();
		channel.read(two);
		assertEquals("ab", new String(two.array()));
		channel.write(ByteBuffer.wrap("X".getBytes()), 5);
		channel.write(ByteBuffer.wrap("Y".getBytes()));
		channel.close();
		assertEquals("abYdeX", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void aDescriptorChannelThatCantReadOrWriteThrows() throws IOException {
		// a read that fails (memory that isn't mapped) is no end of the data, and a full disk no write of -1 bytes
		java.nio.channels.FileChannel channel = new ParcelFileChannel(ParcelFileDescriptor.open(new File("/proc/self/mem"), ParcelFileDescriptor.MODE_READ_ONLY),
				ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.MODE_WRITE_ONLY));
		try {
			channel.read(ByteBuffer.allocate(4));
			fail();
		} catch (IOException expected) {
		}
		try {
			channel.write(ByteBuffer.wrap("abc".getBytes()));
			fail();
		} catch (IOException expected) {
		}
		channel.close();
	}

	@Test
	public void aFileThatCantBeMovedIntoPlaceFailsItsClose() throws IOException {
		// outside the storages a file that can't be made is written to the cache and moved there on close
		java.io.OutputStream out = com.fenbemex.provider.FileSystemProvider.openOutputStream(new File("/no-such-folder/a.txt"), false);
		out.write("abc".getBytes());
		try {
			out.close();
			fail();
		} catch (IOException expected) {
		}
	}
}
