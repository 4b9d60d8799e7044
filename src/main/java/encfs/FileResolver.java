package encfs;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

import java.io.InputStream;

/**
 * How a volume reaches the files it is stored in.
 */
public interface FileResolver {
	/** Writes a file at path from the chunker's content. */
	FileInfo createInfo(StreamChunker content, String path);

	/** The volume's folder, ending with "/". */
	String rootPrefix();

	boolean exists(String path);

	InputStream openStream(String path);

	/** Path of the volume's configuration file (".encfs6.xml"). */
	String configPath();
}
