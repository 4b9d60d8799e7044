package axml;

import net.dongliu.apk.parser.parser.BinaryXmlParser;
import net.dongliu.apk.parser.parser.XmlTranslator;
import net.dongliu.apk.parser.struct.resource.ResourceTable;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Stand-in for the app's binary XML decoder: hands the decoding on to apk-parser's
 * BinaryXmlParser and gives the XML text. With no resource table at hand, references stay
 * "resourceId:0x..." values.
 */
public final class AxmlDecoder {

	private AxmlDecoder() {
	}

	public static String decode(byte[] data, Locale locale) {
		final BinaryXmlParser parser = new BinaryXmlParser(ByteBuffer.wrap(data), new ResourceTable());
		parser.setLocale(locale);
		final XmlTranslator translator = new XmlTranslator();
		parser.setXmlStreamer(translator);
		parser.parse();
		return translator.getXml();
	}
}
