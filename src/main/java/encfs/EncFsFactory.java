package encfs;

import app.util.CommonUtils;

import com.fenbemex.fileinfo.StreamChunker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Opens and creates EncFS volumes: create gives the volume of a FileResolver; its KeyInfo (the
 * configuration read from the volume) unlocks the volume key with a password; a Builder makes a
 * new volume with the given settings and writes its configuration.
 */
public final class EncFsFactory {
	private static final int KEY_CHECKSUM_BYTES = 4;

	public static Volume create(FileResolver resolver) {
		return new Volume(resolver);
	}

	public static final class Volume {
		public final FileResolver options;

		Volume(FileResolver options) {
			this.options = options;
		}

		/** Reads the volume's configuration. */
		public KeyInfo withKeyDeriver(KeyDeriver deriver) throws IOException {
			final String path = options.configPath();
			if (!options.exists(path)) {
				throw new IOException("No EncFS configuration at " + path);
			}
			final InputStream in = options.openStream(path);
			if (in == null) {
				throw new IOException("Can't open " + path);
			}
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return new KeyInfo(EncFsSettings.parse(new String(out.toByteArray(), Charset.forName("UTF-8"))), deriver);
			} finally {
				CommonUtils.closeQuietly(in);
			}
		}
	}

	public static final class KeyInfo {
		public final EncFsSettings keyData;
		private final KeyDeriver deriver;

		KeyInfo(EncFsSettings keyData, KeyDeriver deriver) {
			this.keyData = keyData;
			this.deriver = deriver;
		}

		public SessionBuilder withPassword(String password) {
			return new SessionBuilder(keyData, password, deriver);
		}
	}

	/**
	 * Makes the session of a volume, from its stored volume key or from the password.
	 */
	public static class SessionBuilder {
		EncFsSettings settings;
		byte[] volumeKey;
		String password;
		KeyDeriver deriver;

		public SessionBuilder(EncFsSettings keyData, byte[] volumeKey) {
			this.settings = keyData;
			this.volumeKey = volumeKey;
		}

		SessionBuilder(EncFsSettings keyData, String password, KeyDeriver deriver) {
			this.settings = keyData;
			this.password = password;
			this.deriver = deriver;
		}

		/**
		 * Unlocks the volume key with the password; throws when the password is wrong.
		 */
		public void prepare() throws IOException {
			if (volumeKey != null) {
				return;
			}
			final EncFsSession user = EncFsSession.withKey(settings, userKey());
			final byte[] data = settings.encodedKey;
			final int length = settings.keySize / 8 + EncFsSession.IV_LENGTH;
			if (data == null || data.length < KEY_CHECKSUM_BYTES + length) {
				throw new IOException("Bad EncFS key data");
			}
			int checksum = 0;
			for (int i = 0; i < KEY_CHECKSUM_BYTES; i++) {
				checksum = checksum << 8 | (data[i] & 0xff);
			}
			final byte[] key = new byte[length];
			System.arraycopy(data, KEY_CHECKSUM_BYTES, key, 0, length);
			try {
				user.streamDecode(key, 0, length, checksum & 0xffffffffL);
				if (user.mac32(key, 0, length, null) != checksum) {
					throw new IOException("Wrong password");
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			volumeKey = key;
		}

		byte[] userKey() throws IOException {
			final byte[] key = deriver.derive(password, EncFsSession.IV_LENGTH, settings.salt, settings.kdfIterations, settings.keySize / 8);
			if (key == null) {
				throw new IOException("Can't derive the key");
			}
			return key;
		}

		public EncFsSession build() throws IOException {
			prepare();
			return new EncFsSession(settings, volumeKey);
		}
	}

	/**
	 * Makes a new volume: prepare draws its key and writes its configuration, encrypted with the
	 * password.
	 */
	public static final class Builder extends SessionBuilder {
		private final FileResolver options;

		public Builder(FileResolver options, EncFsSettings settings) {
			super(settings, null);
			this.options = options;
		}

		public Builder withKeyDeriver(KeyDeriver deriver) {
			this.deriver = deriver;
			return this;
		}

		public SessionBuilder withPassword(String password) {
			this.password = password;
			return this;
		}

		@Override
		public void prepare() throws IOException {
			if (volumeKey != null) {
				return;
			}
			final SecureRandom random = new SecureRandom();
			settings.salt = new byte[20];
			random.nextBytes(settings.salt);
			final byte[] key = new byte[settings.keySize / 8 + EncFsSession.IV_LENGTH];
			random.nextBytes(key);
			final EncFsSession user = EncFsSession.withKey(settings, userKey());
			final byte[] encoded = new byte[KEY_CHECKSUM_BYTES + key.length];
			try {
				final int checksum = user.mac32(key, 0, key.length, null);
				System.arraycopy(key, 0, encoded, KEY_CHECKSUM_BYTES, key.length);
				user.streamEncode(encoded, KEY_CHECKSUM_BYTES, key.length, checksum & 0xffffffffL);
				for (int i = 0; i < KEY_CHECKSUM_BYTES; i++) {
					encoded[i] = (byte) (checksum >>> (8 * (KEY_CHECKSUM_BYTES - 1 - i)));
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			settings.encodedKey = encoded;
			final byte[] xml = settings.toXml();
			if (options.createInfo(StreamChunker.of(offset -> StreamChunker.newChunk(new ByteArrayInputStream(xml), xml.length,
					System.currentTimeMillis())), options.configPath()) == null) {
				throw new IOException("Can't write " + options.configPath());
			}
			volumeKey = key;
		}
	}
}
