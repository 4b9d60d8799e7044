package com.fenbemex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Environment;

import com.fenbemex.AppImpl;
import com.fenbemex.test.Screen;
import com.fenbemex.UriRecord;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.UsbStickShadow;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * USB sticks read by the app's own driver ("Custom USB OTG path" on): a disk image made by
 * Debian's mkfs.exfat or mkntfs is plugged in (UsbStickShadow), the app asks for the device and
 * the user allows it; the drawer lists the partition under its label and a tab opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbStorageTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private BrowseActivity activity;
	private PageGridView grid;
	private File root;

	@Before
	public void setUp() throws Exception {
		FreshProcess.start();
		// The app starts under Android 14's rule: a receiver of its own broadcasts says who may send.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		try {
			AppImpl.init();
		} finally {
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
		AppImpl.settings.setCustomOtg(true);
		root = Environment.getExternalStorageDirectory();
		Files.write(new File(root, "notes.txt").toPath(), "notes from the phone".getBytes());
		new File(root, "back").mkdirs();
		activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
	}

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/** A 4 MiB volume made by the command, which takes the file last. */
	private File volume(String... command) throws Exception {
		File volume = temp.newFile();
		new RandomAccessFile(volume, "rw").setLength(4 << 20);
		List<String> args = new ArrayList<>(Arrays.asList(command));
		args.add(volume.getPath());
		run(args.toArray(new String[0]));
		return volume;
	}

	/** A disk with an MBR: one primary partition of each type, holding each volume, from sector 2048 on. */
	private File disk(int[] types, File... volumes) throws Exception {
		File disk = temp.newFile();
		ByteBuffer mbr = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		try (RandomAccessFile out = new RandomAccessFile(disk, "rw")) {
			long lba = 2048;
			for (int i = 0; i < volumes.length; i++) {
				int sectors = (int) (volumes[i].length() / 512);
				mbr.put(446 + i * 16 + 4, (byte) types[i]).putInt(446 + i * 16 + 8, (int) lba).putInt(446 + i * 16 + 12, sectors);
				out.seek(lba * 512);
				out.write(Files.readAllBytes(volumes[i].toPath()));
				lba += sectors;
			}
			out.seek(0);
			out.write(mbr.putShort(510, (short) 0xAA55).array());
		}
		return disk;
	}

	/** What fsck.exfat says of the disk's first partition. */
	private String fsck(File disk) throws Exception {
		File partition = temp.newFile();
		byte[] bytes = Files.readAllBytes(disk.toPath());
		Files.write(partition.toPath(), Arrays.copyOfRange(bytes, 2048 * 512, bytes.length));
		return run("fsck.exfat", "-n", partition.getPath());
	}

	private static void settleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			FreshProcess.settle(1);
		}
		FreshProcess.settle(5);
	}

	/** Plugs the stick in and waits for its tab. */
	private UsbDevice attach(File disk) throws InterruptedException {
		int pages = activity.pager.getCount();
		UsbDevice device = UsbStickShadow.attach(disk, false);
		settleUntil(() -> activity.pager.getCount() > pages);
		assertTrue("a tab opens the stick", activity.pager.getCount() > pages);
		grid = activity.getActiveGrid();
		return device;
	}

	private List<String> listed() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getIAdapter().getCount(); i++) {
			names.add(grid.getIAdapter().getItem(i).getName());
		}
		Collections.sort(names);
		return names;
	}

	private void open(String path) throws InterruptedException {
		activity.hub.openDirectory(grid, path);
		FreshProcess.settle(8);
		assertEquals(path, grid.getIAdapter().currentDir);
	}

	/** Selects the named items of the shown folder and picks the item menu's row. */
	private void pick(int menuId, String... names) {
		for (int i = 0; i < grid.getIAdapter().getCount(); i++) {
			if (Arrays.asList(names).contains(grid.getIAdapter().getItem(i).getName())) {
				activity.hub.select(grid, i, false);
			}
		}
		assertEquals(listed() + "", names.length, grid.getIAdapter().getSelectedCount());
		activity.hub.handleMenuClick(grid, new com.fenbemex.dialog.ListItem(menuId, null, ""), null);
	}

	/** Copies the named item of the shown folder into the folder at path, picked in the target dialog. */
	private void copy(String name, String path) throws Exception {
		pick(R.id.menu_copy, name);
		Screen.sendTo(path);
		open(path);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void exfatStickTakesFilesOnAndOff() throws Exception {
		File disk = disk(new int[] { 0x07 }, volume("mkfs.exfat", "-L", "STICK"));
		UsbDevice stick = attach(disk);
		String path = grid.getIAdapter().currentDir;
		assertTrue(path, path.startsWith("usb://"));
		assertEquals("STICK", AppImpl.database.find(path, 14).getName());
		assertEquals(Collections.emptyList(), listed());

		open(root.getPath());
		copy("notes.txt", path);
		assertEquals(Arrays.asList("notes.txt"), listed());
		copy("notes.txt", new File(root, "back").getPath());
		assertEquals("notes from the phone", read(new File(root, "back/notes.txt")));

		// Pulled out and plugged in again, the stick shows what was written; fsck finds it clean.
		UsbStickShadow.detach(stick);
		FreshProcess.settle(2);
		attach(disk);
		assertEquals(Arrays.asList("notes.txt"), listed());
		String check = fsck(disk);
		assertTrue(check, check.contains("clean. directories 1, files 1"));
	}

	@Test
	public void newFolderRenameAndDeleteOnExfat() throws Exception {
		File disk = disk(new int[] { 0x07 }, volume("mkfs.exfat", "-L", "STICK"));
		attach(disk);
		activity.hub.createFolder("Music", grid.getIAdapter().currentDir, null);
		activity.hub.createFolder("Films", grid.getIAdapter().currentDir, null);
		FreshProcess.settle(10);
		activity.hub.refresh(grid, grid.getIAdapter().currentDir);
		FreshProcess.settle(8);
		assertEquals(Arrays.asList("Films", "Music"), listed());

		pick(R.id.menu_rename, "Music");
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.EditText) dialog.findViewById(R.string.enter_name)).setText("Songs");
		dialog.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		pick(R.id.menu_delete, "Films");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
		assertEquals(Arrays.asList("Songs"), listed());
		String check = fsck(disk);
		assertTrue(check, check.contains("clean. directories 2, files 0"));
	}

	@Test
	public void ntfsDiskListsAndCopiesOffButRefusesWrites() throws Exception {
		File ntfs = volume("mkntfs", "-q", "-F", "-L", "DISK");
		File report = temp.newFile();
		Files.write(report.toPath(), "quarterly numbers".getBytes());
		run("ntfscp", ntfs.getPath(), report.getPath(), "report.txt");
		attach(disk(new int[] { 0x07 }, ntfs));
		String path = grid.getIAdapter().currentDir;
		assertEquals("DISK", AppImpl.database.find(path, 14).getName());
		assertEquals(Arrays.asList("report.txt"), listed());

		copy("report.txt", root.getPath());
		assertEquals("quarterly numbers", read(new File(root, "report.txt")));

		open(root.getPath());
		copy("notes.txt", path);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Operation not supported"));
		assertEquals(Arrays.asList("report.txt"), listed());
	}

	@Test
	public void partitionOfAnotherFileSystemIsSkipped() throws Exception {
		File other = temp.newFile();
		new RandomAccessFile(other, "rw").setLength(1 << 20);
		attach(disk(new int[] { 0x0b, 0x07 }, other, volume("mkfs.exfat", "-L", "STICK")));
		String path = grid.getIAdapter().currentDir;
		// The exFAT volume is the second partition; the first has no record.
		assertTrue(path, path.startsWith("usb://") && path.endsWith("1"));
		assertEquals("STICK", AppImpl.database.find(path, 14).getName());
		assertNull(AppImpl.database.find(path.substring(0, path.length() - 1) + "0", 14));
	}

	@Test
	public void pulledOutStickTellsItIsGone() throws Exception {
		UsbDevice stick = attach(disk(new int[] { 0x07 }, volume("mkfs.exfat", "-L", "STICK")));
		String path = grid.getIAdapter().currentDir;
		UsbStickShadow.detach(stick);
		FreshProcess.settle(2);
		activity.hub.refresh(grid, path);
		FreshProcess.settle(8);
		assertEquals(ResourceHelper.getText(R.string.not_exists), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutTheSettingNoUsbEntry() throws Exception {
		AppImpl.settings.setCustomOtg(false);
		UsbStickShadow.attach(disk(new int[] { 0x07 }, volume("mkfs.exfat", "-L", "STICK")), false);
		FreshProcess.settle(50);
		for (UriRecord record : AppImpl.database.allUris()) {
			assertFalse(record.uri.toString(), record.uri.toString().startsWith("usb://"));
		}
		assertEquals(1, activity.pager.getCount());
	}
}
