package fat.fs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * A file or directory of an exFAT volume.
 */
public interface Entry {

    /** Reads buffer.remaining() bytes starting at pos. */
    void read(long pos, ByteBuffer buffer) throws IOException;

    /** Writes buffer.remaining() bytes at pos, growing the file as needed. */
    void write(long pos, ByteBuffer buffer) throws IOException;

    void rename(String newName) throws IOException;

    /** Moves this entry into the target directory. */
    void moveTo(Entry target) throws IOException;

    boolean isDirectory();

    String getPath();

    Entry getChild(String name);

    /** @return the child of that name (compared without case), or null */
    Entry findChild(String name);

    long getLastModified();

    void close();

    /** @return the children of a directory; null for a file */
    List<Entry> listFiles();

    long getSize();

    void flush();

    void delete();

    boolean isReadOnly();

    boolean isWritable();

    String getName();

    int getClusterSize();
}
