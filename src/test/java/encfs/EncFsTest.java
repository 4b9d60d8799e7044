package encfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;


import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

import crypto.pbkdf2.Pbkdf2;
import crypto.pbkdf2.Pbkdf2Params;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An EncFS volume made with a password opens only with it, and gives back names and content. */
@RunWith(RobolectricTestRunner.class)
public class EncFsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final KeyDeriver PBKDF2 = (password, ivLength, salt, iterations, keySize) ->
            new Pbkdf2(new Pbkdf2Params("HmacSHA1", "ISO-8859-1", salt, iterations)).deriveKey(password.toCharArray(), keySize + ivLength);

    private FileResolver folder(final File root) {
        return new FileResolver() {
            @Override
            public FileInfo createInfo(StreamChunker content, String path) {
                try (InputStream in = content.nextChunk(0).stream) {
                    Files.write(new File(path).toPath(), in.readAllBytes());
                    return FileInfo.create(null, path, false);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public String rootPrefix() {
                return root.getPath() + "/";
            }

            @Override
            public boolean exists(String path) {
                return new File(path).exists();
            }

            @Override
            public InputStream openStream(String path) {
                try {
                    return new FileInputStream(path);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public String configPath() {
                return root.getPath() + "/.encfs6.xml";
            }
        };
    }

    @Test
    public void volumeRoundTripsNamesAndContent() throws Exception {
        final File root = tmp.newFolder("v.encfs");
        final EncFsSettings settings = EncFsDefaults.defaults(); // chained names, per-file IVs
        settings.blockMacBytes = 8;
        settings.externalIvChaining = true;
        settings.kdfIterations = 1000;
        final EncFsFactory.SessionBuilder builder = new EncFsFactory.Builder(EncFsFactory.create(folder(root)).options, settings)
                .withKeyDeriver(PBKDF2).withPassword("pw");
        builder.prepare();

        final EncFsSession session = EncFsFactory.create(folder(root)).withKeyDeriver(PBKDF2).withPassword("pw").build();
        try {
            EncFsFactory.create(folder(root)).withKeyDeriver(PBKDF2).withPassword("wrong").build();
            fail();
        } catch (IOException expected) {
        }

        // names: the same name encrypts differently in another folder, and decrypts in its own
        final String inA = EncFsNames.encryptPath(session, "/a/ä b.txt", "/");
        final String inB = EncFsNames.encryptPath(session, "/b/ä b.txt", "/");
        assertNotEquals(inA.substring(inA.lastIndexOf('/')), inB.substring(inB.lastIndexOf('/')));
        assertEquals("ä b.txt", EncFsNames.decryptName(session, inA.substring(inA.lastIndexOf('/') + 1), "/a"));
        try {
            EncFsNames.decryptName(session, inA.substring(inA.lastIndexOf('/') + 1), "/b");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // content: several blocks and a short last one; sizes convert both ways
        final byte[] plain = new byte[5000];
        new java.util.Random(3).nextBytes(plain);
        final byte[] stored;
        try (InputStream in = new ChunkStream(session, new ByteArrayInputStream(plain), "/a/ä b.txt")) {
            stored = in.readAllBytes();
        }
        assertEquals(session.encryptSize(plain.length), stored.length);
        assertEquals(plain.length, session.decryptSize(stored.length));
        try (InputStream in = new EncFsInputStream(session, new ByteArrayInputStream(stored), "/a/ä b.txt")) {
            assertArrayEquals(plain, in.readAllBytes());
        }
        // the file's IV is chained to its path: read as another file, its blocks fail their checksums
        try (InputStream in = new EncFsInputStream(session, new ByteArrayInputStream(stored), "/b/ä b.txt")) {
            in.readAllBytes();
            fail();
        } catch (IOException expected) {
        }
    }
}
