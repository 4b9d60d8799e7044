package encfs;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The configuration of an EncFS volume, as its ".encfs6.xml" holds it. nameEncoding is 0 for
 * "nameio/block", 1 for "nameio/stream" and 2 for "nameio/null" (plain names).
 */
public final class EncFsSettings {
	public static final int NAMES_BLOCK = 0, NAMES_STREAM = 1, NAMES_PLAIN = 2;

	/** Bits of the volume key (128, 192 or 256). */
	public int keySize;
	/** Bytes of a file block on disk. */
	public int blockSize;
	public int nameEncoding;
	/** Name encoding interface version (EncFS's "major"). */
	public int nameVersion = 3;
	/** Whether a name's encryption depends on its folder's names. */
	public boolean filenameIvChaining;
	/** Whether each file starts with its own encrypted IV. */
	public boolean perFileIv;
	/** Whether a file's IV also depends on its path (needs filenameIvChaining and perFileIv). */
	public boolean externalIvChaining;
	public int blockMacBytes, blockMacRandBytes;
	public boolean allowHoles = true;
	public byte[] encodedKey, salt;
	public int kdfIterations;

	/**
	 * Reads a ".encfs6.xml" file.
	 */
	public static EncFsSettings parse(String xml) {
		final EncFsSettings s = new EncFsSettings();
		final String cipher = tag(xml, "cipherAlg");
		if (cipher != null && !"ssl/aes".equals(tag(cipher, "name"))) {
			throw new IllegalArgumentException("Unsupported EncFS cipher " + tag(cipher, "name"));
		}
		final String names = tag(xml, "nameAlg");
		final String nameAlg = names != null ? tag(names, "name") : "nameio/block";
		if ("nameio/block".equals(nameAlg)) {
			s.nameEncoding = NAMES_BLOCK;
		} else if ("nameio/stream".equals(nameAlg)) {
			s.nameEncoding = NAMES_STREAM;
		} else if ("nameio/null".equals(nameAlg)) {
			s.nameEncoding = NAMES_PLAIN;
		} else {
			throw new IllegalArgumentException("Unsupported EncFS name encoding " + nameAlg);
		}
		s.nameVersion = names != null && tag(names, "major") != null ? Integer.parseInt(tag(names, "major")) : 3;
		s.keySize = number(xml, "keySize");
		s.blockSize = number(xml, "blockSize");
		s.perFileIv = number(xml, "uniqueIV") != 0;
		s.filenameIvChaining = number(xml, "chainedNameIV") != 0;
		s.externalIvChaining = number(xml, "externalIVChaining") != 0;
		s.blockMacBytes = number(xml, "blockMACBytes");
		s.blockMacRandBytes = number(xml, "blockMACRandBytes");
		s.allowHoles = number(xml, "allowHoles") != 0;
		s.encodedKey = Base64.decode(tag(xml, "encodedKeyData"), Base64.DEFAULT);
		s.salt = Base64.decode(tag(xml, "saltData"), Base64.DEFAULT);
		s.kdfIterations = number(xml, "kdfIterations");
		return s;
	}

	/**
	 * This configuration as a ".encfs6.xml" file.
	 */
	public byte[] toXml() {
		final String nameAlg = nameEncoding == NAMES_STREAM ? "nameio/stream" : nameEncoding == NAMES_PLAIN ? "nameio/null" : "nameio/block";
		final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n"
				+ "<!DOCTYPE boost_serialization>\n"
				+ "<boost_serialization signature=\"serialization::archive\" version=\"7\">\n"
				+ "    <cfg class_id=\"0\" tracking_level=\"0\" version=\"20\">\n"
				+ "        <version>20100713</version>\n"
				+ "        <creator>EncFS 1.7.4</creator>\n"
				+ "        <cipherAlg class_id=\"1\" tracking_level=\"0\" version=\"0\">\n"
				+ "            <name>ssl/aes</name>\n"
				+ "            <major>3</major>\n"
				+ "            <minor>0</minor>\n"
				+ "        </cipherAlg>\n"
				+ "        <nameAlg>\n"
				+ "            <name>" + nameAlg + "</name>\n"
				+ "            <major>" + (nameEncoding == NAMES_STREAM ? 2 : nameVersion) + "</major>\n"
				+ "            <minor>0</minor>\n"
				+ "        </nameAlg>\n"
				+ "        <keySize>" + keySize + "</keySize>\n"
				+ "        <blockSize>" + blockSize + "</blockSize>\n"
				+ "        <uniqueIV>" + (perFileIv ? 1 : 0) + "</uniqueIV>\n"
				+ "        <chainedNameIV>" + (filenameIvChaining ? 1 : 0) + "</chainedNameIV>\n"
				+ "        <externalIVChaining>" + (externalIvChaining ? 1 : 0) + "</externalIVChaining>\n"
				+ "        <blockMACBytes>" + blockMacBytes + "</blockMACBytes>\n"
				+ "        <blockMACRandBytes>" + blockMacRandBytes + "</blockMACRandBytes>\n"
				+ "        <allowHoles>" + (allowHoles ? 1 : 0) + "</allowHoles>\n"
				+ "        <encodedKeySize>" + encodedKey.length + "</encodedKeySize>\n"
				+ "        <encodedKeyData>\n" + Base64.encodeToString(encodedKey, Base64.DEFAULT) + "</encodedKeyData>\n"
				+ "        <saltLen>" + salt.length + "</saltLen>\n"
				+ "        <saltData>\n" + Base64.encodeToString(salt, Base64.DEFAULT) + "</saltData>\n"
				+ "        <kdfIterations>" + kdfIterations + "</kdfIterations>\n"
				+ "        <desiredKDFDuration>500</desiredKDFDuration>\n"
				+ "    </cfg>\n"
				+ "</boost_serialization>\n";
		return xml.getBytes(Charset.forName("UTF-8"));
	}

	private static String tag(String xml, String name) {
		final Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2).trim() : null;
	}

	private static int number(String xml, String name) {
		final String value = tag(xml, name);
		if (value == null) {
			throw new IllegalArgumentException("EncFS config has no " + name);
		}
		return Integer.parseInt(value);
	}
}
