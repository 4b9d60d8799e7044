package arsc.parser;

import arsc.model.table.ResTable;

import net.dongliu.apk.parser.parser.ResourceTableParser;

import java.nio.ByteBuffer;

/**
 * Stand-in for the resource table (resources.arsc) reader the app was built with: hands the
 * parsing on to apk-parser's ResourceTableParser.
 */
public final class ArscReader {
	private final ByteBuffer data;
	public ResTable table;

	public ArscReader(ByteBuffer data) {
		this.data = data;
	}

	public void parse() {
		final ResourceTableParser parser = new ResourceTableParser(data);
		parser.parse();
		table = new ResTable(parser.getResourceTable());
	}
}
