package com.fenbemex.addon.archive;

import com.github.junrar.exception.RarException;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeManager;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.microsoft.chm.ChmExtractor;
import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the archive addon, the separate app whose entry class the file manager calls by
 * reflection (com.fenbemex.addons.Archive) for the archives that are no zip: hands 7z, tar,
 * compressed tars, single compressed files (gz, bz2, xz, lzma, z...), ar, cpio, arj and dump on
 * to Apache Commons Compress, rar on to junrar and chm on to Apache Tika's CHM extractor. The
 * archive is read through the listener the app passes, which gives random access to the archive's
 * file wherever it lies.
 */
public final class Archive {
	// Item property ids of the addon's interface, as ArchiveContainer asks them.
	private static final int PROP_PATH = 3, PROP_IS_DIR = 6, PROP_SIZE = 7, PROP_MODIFIED = 12, PROP_ENCRYPTED = 15;

	private Archive() {
	}

	/** One item of an opened archive. */
	private static final class Item {
		final String path;
		final boolean dir, encrypted;
		final long size;
		final Date modified;
		final Object entry;

		Item(String path, boolean dir, long size, Date modified, boolean encrypted, Object entry) {
			// Folders are named without their trailing "/".
			this.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
			this.dir = dir;
			this.size = size;
			this.modified = modified;
			this.encrypted = encrypted;
			this.entry = entry;
		}
	}

	/** Gives the content of an item of an opened archive. */
	private interface Opener {
		InputStream open(Item item, String password) throws IOException;
	}

	private static final class Opened {
		final List<Item> items = new ArrayList<Item>();
		final List<Closeable> resources = new ArrayList<Closeable>();
		Opener opener;
	}

	public static Object openArchive(String ext, String password, String path, Object openListener) throws IOException {
		// A compressed tar (name.tar.gz, .tar.bz2, .tar.xz) is read as the tar it holds.
		final String type = path.toLowerCase(Locale.US).endsWith(".tar." + ext.toLowerCase(Locale.US))
				&& isStreamArchive("t" + ext.toLowerCase(Locale.US)) ? "t" + ext.toLowerCase(Locale.US) : ext.toLowerCase(Locale.US);
		final Object source = call(openListener, "getListener", new Class[]{String.class}, path);
		if (source == null) {
			throw new IOException("Can't open " + path);
		}
		final Channel channel = new Channel(source);
		final Opened opened = new Opened();
		opened.resources.add(channel);
		final String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			if (type.equals("7z") || type.equals("seven_zip") || type.equals("7z.001")) {
				final boolean withPassword = password != null && password.length() > 0;
				final SevenZFile file = SevenZFile.builder().setSeekableByteChannel(channel).setPassword(withPassword ? password.toCharArray() : null).get();
				opened.resources.add(file);
				// Without a password, a first read tells whether the content is encrypted.
				boolean encrypted = withPassword;
				if (!withPassword) {
					for (SevenZArchiveEntry e : file.getEntries()) {
						if (!e.isDirectory() && e.getSize() > 0) {
							try (InputStream in = file.getInputStream(e)) {
								in.read();
							} catch (PasswordRequiredException ex) {
								encrypted = true;
							}
							break;
						}
					}
				}
				for (SevenZArchiveEntry e : file.getEntries()) {
					opened.items.add(new Item(e.getName(), e.isDirectory(), e.getSize(), e.getHasLastModifiedDate() ? e.getLastModifiedDate() : null,
							encrypted && !e.isDirectory(), e));
				}
				opened.opener = (item, pw) -> file.getInputStream((SevenZArchiveEntry) item.entry);
			} else if (type.equals("tar") || type.equals("gtar")) {
				final TarFile file = new TarFile(channel);
				opened.resources.add(file);
				for (TarArchiveEntry e : file.getEntries()) {
					opened.items.add(new Item(e.getName(), e.isDirectory(), e.getSize(), e.getLastModifiedDate(), false, e));
				}
				opened.opener = (item, pw) -> file.getInputStream((TarArchiveEntry) item.entry);
			} else if (type.equals("rar") || type.equals("cbr")) {
				openRar(opened, channel, password);
			} else if (type.equals("chm")) {
				// Compiled help: Apache Tika's CHM extractor reads the directory and the LZX content.
				final ChmExtractor chm = new ChmExtractor(input(channel, 0));
				for (DirectoryListingEntry e : chm.getChmDirList().getDirectoryListingEntryList()) {
					if (e.getName().startsWith("/") && e.getName().length() > 1) {
						opened.items.add(new Item(e.getName().substring(1), e.getName().endsWith("/"), e.getLength(), null, false, e));
					}
				}
				opened.opener = (item, pw) -> {
					try {
						return new ByteArrayInputStream(chm.extractChmEntry((DirectoryListingEntry) item.entry));
					} catch (TikaException e) {
						throw new IOException(e.getMessage(), e);
					}
				};
			} else if (isStreamArchive(type)) {
				// Read from the start for the list and again for each item.
				try (ArchiveInputStream<?> in = archiveStream(type, channel)) {
					for (ArchiveEntry e; (e = in.getNextEntry()) != null;) {
						opened.items.add(new Item(e.getName(), e.isDirectory(), e.getSize(), e.getLastModifiedDate(), false, e.getName()));
					}
				}
				opened.opener = (item, pw) -> {
					final ArchiveInputStream<?> in = archiveStream(type, channel);
					for (ArchiveEntry e; (e = in.getNextEntry()) != null;) {
						if (e.getName().equals(item.entry)) {
							return in;
						}
					}
					in.close();
					throw new IOException("No " + item.path);
				};
			} else {
				// One compressed file: the archive holds it under the name without the extension.
				final String compressor = compressorOf(type);
				final String inner = name.toLowerCase(Locale.US).endsWith("." + type) ? name.substring(0, name.length() - type.length() - 1) : name + ".out";
				opened.items.add(new Item(inner, false, gzipSize(type, channel), null, false, null));
				opened.opener = (item, pw) -> new CompressorStreamFactory().createCompressorInputStream(compressor, input(channel, 0));
			}
		} catch (IOException e) {
			close(opened);
			throw e;
		} catch (Exception e) {
			close(opened);
			throw new IOException(e.getMessage(), e);
		}
		return opened;
	}

	public static Object getProperty(Object archive, int index, int property) {
		final List<Item> items = ((Opened) archive).items;
		if (index < 0 || index >= items.size()) {
			return null;
		}
		final Item item = items.get(index);
		switch (property) {
		case PROP_PATH:
			return item.path;
		case PROP_IS_DIR:
			return item.dir;
		case PROP_SIZE:
			return Math.max(0, item.size);
		case PROP_MODIFIED:
			return item.modified;
		case PROP_ENCRYPTED:
			return item.encrypted;
		default:
			return null;
		}
	}

	public static InputStream getStream(Object archive, int index, long offset, String password) throws IOException {
		final Opened opened = (Opened) archive;
		final InputStream in = opened.opener.open(opened.items.get(index), password);
		long left = offset;
		while (left > 0) {
			final long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0) {
					break;
				}
				left--;
			} else {
				left -= skipped;
			}
		}
		return in;
	}

	/**
	 * "UTF-8" for bytes that are valid UTF-8, else null: the caller then keeps its own default.
	 */
	public static String detectCharset(byte[] data) {
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
			return "UTF-8";
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	public static void close(Object archive) {
		for (Closeable c : ((Opened) archive).resources) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private static boolean isStreamArchive(String type) {
		return type.equals("tgz") || type.equals("tbz2") || type.equals("txz") || type.equals("ar") || type.equals("deb")
				|| type.equals("cpio") || type.equals("arj") || type.equals("dump");
	}

	private static ArchiveInputStream<?> archiveStream(String type, Channel channel) throws IOException {
		try {
			InputStream in = input(channel, 0);
			if (type.equals("tgz") || type.equals("tbz2") || type.equals("txz")) {
				in = new CompressorStreamFactory().createCompressorInputStream(compressorOf(type.substring(1)), in);
				return new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, in);
			}
			return new ArchiveStreamFactory().createArchiveInputStream(type.equals("deb") ? ArchiveStreamFactory.AR : type, in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static String compressorOf(String type) {
		switch (type) {
		case "gz":
		case "gzip":
			return CompressorStreamFactory.GZIP;
		case "bz2":
		case "bzip2":
			return CompressorStreamFactory.BZIP2;
		case "xz":
			return CompressorStreamFactory.XZ;
		case "lzma":
			return CompressorStreamFactory.LZMA;
		case "z":
			return CompressorStreamFactory.Z;
		case "lz4":
			return CompressorStreamFactory.LZ4_FRAMED;
		case "snappy":
			return CompressorStreamFactory.SNAPPY_FRAMED;
		default:
			return type;
		}
	}

	/** A gzip file's own note of its content's size (modulo 4 GiB) in its last 4 bytes; else -1. */
	private static long gzipSize(String type, Channel channel) throws IOException {
		if (!(type.equals("gz") || type.equals("gzip")) || channel.size() < 18) {
			return -1;
		}
		final ByteBuffer b = ByteBuffer.allocate(4);
		channel.position(channel.size() - 4);
		while (b.hasRemaining() && channel.read(b) >= 0) {
		}
		return (b.get(0) & 0xffL) | (b.get(1) & 0xffL) << 8 | (b.get(2) & 0xffL) << 16 | (b.get(3) & 0xffL) << 24;
	}

	private static InputStream input(Channel channel, long position) throws IOException {
		channel.position(position);
		return new BufferedInputStream(Channels.newInputStream(channel), 64 * 1024) {
			@Override
			public void close() {
				// The channel stays open for the next reads.
			}
		};
	}

	private static void openRar(Opened opened, final Channel channel, String password) throws IOException, RarException {
		final VolumeManager volumes = new VolumeManager() {
			@Override
			public Volume nextVolume(com.github.junrar.Archive archive, Volume last) {
				return last == null ? new RarVolume(archive, channel) : null;
			}
		};
		final com.github.junrar.Archive rar = new com.github.junrar.Archive(volumes, null, password);
		opened.resources.add(rar);
		for (FileHeader h : rar.getFileHeaders()) {
			opened.items.add(new Item(h.getFileName().replace('\\', '/'), h.isDirectory(), h.getFullUnpackSize(), h.getMTime(), h.isEncrypted(), h));
		}
		opened.opener = (item, pw) -> rar.getInputStream((FileHeader) item.entry);
	}

	private static final class RarVolume implements Volume {
		private final com.github.junrar.Archive archive;
		private final Channel channel;

		RarVolume(com.github.junrar.Archive archive, Channel channel) {
			this.archive = archive;
			this.channel = channel;
		}

		@Override
		public SeekableReadOnlyByteChannel getChannel() {
			return new SeekableReadOnlyByteChannel() {
				private long position;

				@Override
				public long getPosition() {
					return position;
				}

				@Override
				public void setPosition(long pos) {
					position = pos;
				}

				@Override
				public int read() throws IOException {
					final byte[] b = new byte[1];
					return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
				}

				@Override
				public int read(byte[] buffer, int off, int count) throws IOException {
					synchronized (channel) {
						channel.position(position);
						final int n = channel.read(ByteBuffer.wrap(buffer, off, count));
						if (n > 0) {
							position += n;
						}
						return n;
					}
				}

				@Override
				public int readFully(byte[] buffer, int count) throws IOException {
					int n = 0;
					while (n < count) {
						final int r = read(buffer, n, count - n);
						if (r <= 0) {
							break;
						}
						n += r;
					}
					return n;
				}

				@Override
				public void close() {
				}
			};
		}

		@Override
		public long getLength() {
			return channel.size();
		}

		@Override
		public com.github.junrar.Archive getArchive() {
			return archive;
		}
	}

	/**
	 * A read-only channel over the app's stream listener (read, seek, length, close), called by
	 * reflection since the addon does not share the app's classes.
	 */
	private static final class Channel implements SeekableByteChannel {
		private final Object source;
		private final Method read, seek, length, close;
		private long position;
		private boolean open = true;

		Channel(Object source) throws IOException {
			this.source = source;
			try {
				read = method(source, "read", byte[].class, int.class, int.class);
				seek = method(source, "seek", long.class);
				length = method(source, "length");
				close = method(source, "close");
			} catch (NoSuchMethodException e) {
				throw new IOException(e);
			}
		}

		@Override
		public synchronized int read(ByteBuffer dst) throws IOException {
			final int n = Math.min(dst.remaining(), 64 * 1024);
			if (n == 0) {
				return 0;
			}
			final byte[] b = new byte[n];
			invoke(seek, position);
			final int r = (Integer) invoke(read, b, 0, n);
			if (r > 0) {
				dst.put(b, 0, r);
				position += r;
			}
			return r;
		}

		@Override
		public int write(ByteBuffer src) {
			throw new NonWritableChannelException();
		}

		@Override
		public synchronized long position() {
			return position;
		}

		@Override
		public synchronized SeekableByteChannel position(long newPosition) {
			position = newPosition;
			return this;
		}

		@Override
		public long size() {
			try {
				return (Long) invoke(length);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public SeekableByteChannel truncate(long size) {
			throw new NonWritableChannelException();
		}

		@Override
		public boolean isOpen() {
			return open;
		}

		@Override
		public void close() throws IOException {
			if (open) {
				open = false;
				invoke(close);
			}
		}

		private Object invoke(Method m, Object... args) throws IOException {
			try {
				return m.invoke(source, args);
			} catch (InvocationTargetException e) {
				final Throwable t = e.getCause();
				throw t instanceof IOException ? (IOException) t : new IOException(t);
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
		}
	}

	private static Method method(Object target, String name, Class<?>... types) throws NoSuchMethodException {
		final Method m = target.getClass().getMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	private static Object call(Object target, String name, Class<?>[] types, Object... args) throws IOException {
		try {
			return method(target, name, types).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
	}
}
