package com.fenbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The browse screen's encryption jobs: EncFS volumes (made from New, unlocked, written into, and
 * one that Debian's encfs --standard made with the key secret1), and Encrypt/Decrypt of files as
 * AES Crypt files through the item menu.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionJobsTest {
	/** "made by another tool\n", written by another AES Crypt implementation with the key secret12. */
	private static final String OTHER_TOOL = "4145530200000b435245415445445f4259780000c7c64cbedd2e599696917e5a31578a1ff86686ef48841b2d3900d2558aa0c989dac11934b316ee771852116c11fc5427b746f62c70791ba03697307ff3cee41df462964cb08aa3bedaa39371f7a6d428f38d7a34b4c8ca38d1b050e6adeca5900be662660ade4bbd063bc3b5ae4ba00aa45111fba58ed0272789b30734084ba905a01e9809b2b41d19a1aa853b1202fa9c88b60b134a07578d4619c1b1d2ad30d9";

	private BrowseActivity activity;
	private File root;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		root = new File(Storages.getExternalStoragePath());
		new File(root, "Docs").mkdirs();
		Files.write(new File(root, "Docs/a.txt").toPath(), "alpha".getBytes());
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
	}

	@Test
	public void newVolumeOpensWithItsStoredKeyAndKeepsCopiedFilesEncrypted() throws Exception {
		Screen.tap("New");
		Screen.tap("EncFS volume");
		Screen.type("Enter a name", "Vault");
		Screen.type("Enter the key", "secret1");
		Screen.type("Enter the key again", "secret2");
		Screen.tap("OK");
		assertEquals("The keys do not match", ShadowToast.getTextOfLatestToast());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.string.reenter)).setText("secret1");
		Screen.tap("OK");
		assertTrue(names().contains("Vault.encfs"));
		assertTrue(new File(root, "Vault.encfs/.encfs6.xml").isFile());

		open(root + "/Docs");
		select("a.txt");
		pick(R.id.menu_copy);
		Screen.sendTo(root + "/Vault.encfs");
		open(root + "/Vault.encfs");
		assertEquals(List.of("a.txt"), names());
		// On disk neither the name nor the content is plain.
		try (Stream<Path> files = Files.list(new File(root, "Vault.encfs").toPath())) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (!file.endsWith(".encfs6.xml")) {
					assertNotEquals("a.txt", file.getFileName().toString());
					assertFalse(new String(Files.readAllBytes(file)).contains("alpha"));
					// the file starts with an IV of its own: 8 bytes before the 5 of "alpha"
					assertEquals(13, Files.size(file));
				}
			}
		}
		assertEquals("alpha", openedText("a.txt"));
	}

	@Test
	public void standardVolumeOpensWithTheRightKeyOnly() throws Exception {
		copy(new File("src/test/resources/encfs/Secret.encfs").toPath(), new File(root, "Secret.encfs").toPath());
		new File(root, "Empty.encfs").mkdirs();
		open(root + "/Secret.encfs");
		Dialog key = ShadowDialog.getLatestDialog();
		((EditText) key.findViewById(R.string.enter_key)).setText("secret2");
		key.findViewById(R.id.ok).performClick();
		// Its key is stretched by 670940 rounds: wait for the answer. A wrong key asks again.
		Dialog first = key;
		waitFor(() -> ShadowDialog.getLatestDialog() != first);
		FreshProcess.settle(5);
		key = ShadowDialog.getLatestDialog();
		assertTrue(key.isShowing());
		assertEquals(List.of(), names());
		((EditText) key.findViewById(R.string.enter_key)).setText("secret1");
		key.findViewById(R.id.ok).performClick();
		Dialog asked = key;
		waitFor(() -> !asked.isShowing());
		FreshProcess.settle(15);
		assertEquals(List.of("sub", "note.txt"), names());
		assertEquals("hello secret\n", openedText("note.txt"));
		open(root + "/Secret.encfs/sub");
		String big = openedText("big.txt");
		assertEquals(4053, big.length());
		assertTrue(big.startsWith("dd0ItPqzukP/"));

		// A folder without the volume's configuration takes no key.
		open(root + "/Empty.encfs");
		key = ShadowDialog.getLatestDialog();
		((EditText) key.findViewById(R.string.enter_key)).setText("secret1");
		key.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		assertEquals("Wrong key", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encryptThenDecryptGivesTheBytesBack() throws Exception {
		byte[] plain = new byte[70_000];
		new java.util.Random(5).nextBytes(plain);
		Files.write(new File(root, "Docs/b.bin").toPath(), plain);
		open(root + "/Docs");
		select("b.bin");
		Dialog dialog = pick(R.id.menu_encrypt);
		((EditText) dialog.findViewById(R.string.enter_key)).setText("secret12");
		((EditText) dialog.findViewById(R.string.reenter)).setText("secret12");
		((CheckBox) dialog.findViewById(R.string.delete_source)).setChecked(true);
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(25);
		assertFalse(new File(root, "Docs/b.bin").exists());
		byte[] sealed = Files.readAllBytes(new File(root, "Docs/b.bin.aes").toPath());
		assertEquals("AES", new String(sealed, 0, 3));

		select("b.bin.aes");
		decrypt("secret12", R.string.separate_folder);
		assertArrayEquals(plain, Files.readAllBytes(new File(root, "Docs/b/b.bin").toPath()));
		assertTrue(new File(root, "Docs/b.bin.aes").exists());

		// A file of another AES Crypt tool, into the current folder.
		Files.write(new File(root, "Docs/o.txt.aes").toPath(), HexFormat.of().parseHex(OTHER_TOOL));
		open(root + "/Docs");
		select("o.txt.aes");
		decrypt("secret12", R.string.current_folder);
		assertEquals("made by another tool\n", new String(Files.readAllBytes(new File(root, "Docs/o.txt").toPath())));
	}

	@Test
	public void wrongOrShortKeysWriteNothing() throws Exception {
		Files.write(new File(root, "Docs/o.txt.aes").toPath(), HexFormat.of().parseHex(OTHER_TOOL));
		open(root + "/Docs");
		select("a.txt");
		Dialog dialog = pick(R.id.menu_encrypt);
		((EditText) dialog.findViewById(R.string.enter_key)).setText("abc");
		((EditText) dialog.findViewById(R.string.reenter)).setText("abc");
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		assertEquals("6~32 characters", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.dismiss();

		select("o.txt.aes");
		decrypt("secret13", R.string.separate_folder);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Wrong key"));
		assertEquals(List.of("a.txt", "o.txt.aes"), List.of(new File(root, "Docs").list()).stream().sorted().toList());
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			FreshProcess.settle(1);
		}
	}

	private void decrypt(String key, int where) throws Exception {
		Dialog dialog = pick(R.id.menu_decrypt);
		((EditText) dialog.findViewById(R.string.enter_key)).setText(key);
		dialog.findViewById(where).performClick();
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(25);
	}

	private String openedText(String name) throws Exception {
		FreshProcess.tap(grid().getChildAt(names().indexOf(name)), false);
		FreshProcess.settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		return new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
	}

	private PageGridView grid() {
		return activity.getActiveGrid();
	}

	private void open(String path) throws Exception {
		activity.navigationHub.load(grid(), path);
		FreshProcess.settle(15);
	}

	private List<String> names() {
		return Screen.names(activity);
	}

	private void select(String name) {
		Screen.select(activity, name);
	}

	private Dialog pick(int id) throws Exception {
		return Screen.pick(activity, id);
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
