package com.fenbemex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.fenbemex.NavigationHub;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.FileExistsDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The file operations as the browse screen starts them: the item menu's copy and cut, then the
 * tasks list's paste into the shown folder; checked on disk and in the listing.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    private File src, dst;
    private BrowseActivity activity;
    private PageGridView grid;

    @Before
    public void setUp() throws Exception {
        com.fenbemex.test.FreshProcess.start();
        File root = Environment.getExternalStorageDirectory();
        src = new File(root, "src");
        dst = new File(root, "dst");
        new File(src, "sub").mkdirs();
        dst.mkdirs();
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.txt"), "beta");
        activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        settle(10);
        grid = activity.getActiveGrid();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private void open(File dir) throws InterruptedException {
        activity.hub.openDirectory(grid, dir.getPath());
        settle(8);
        assertEquals(dir.getPath(), grid.getIAdapter().currentDir);
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getIAdapter().getCount(); i++) {
            names.add(grid.getIAdapter().getItem(i).getName());
        }
        Collections.sort(names);
        return names;
    }

    /** Selects the named items of the shown folder and picks the item menu's row. */
    private void pick(int menuId, String... names) {
        List<String> wanted = Arrays.asList(names);
        for (int i = 0; i < grid.getIAdapter().getCount(); i++) {
            if (wanted.contains(grid.getIAdapter().getItem(i).getName())) {
                activity.hub.select(grid, i, false);
            }
        }
        assertEquals(listed() + "", names.length, grid.getIAdapter().getSelectedCount());
        activity.hub.handleMenuClick(grid, new com.fenbemex.dialog.ListItem(menuId, null, ""), null);
    }

    /** The newest task in the tasks list, pasted into the shown folder as a tap on its row does. */
    private void paste() throws InterruptedException {
        List<TaskTypes.OperationTask> tasks = new ArrayList<>(NavigationHub.getHistoryItems());
        TaskTypes.OperationTask task = tasks.get(tasks.size() - 1);
        activity.hub.scheduleLoad(grid, grid.getIAdapter().path, grid.getIAdapter().storage, task.id);
        settle(15);
    }

    @Test
    public void copyAndCutPasteIntoAnotherFolder() throws Exception {
        open(src);
        pick(R.id.menu_copy, "a.txt", "sub");
        open(dst);
        paste();
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "sub/b.txt")));
        assertEquals(Arrays.asList("a.txt", "sub"), listed());

        // Cut: the items leave their folder once pasted.
        write(new File(src, "c.txt"), "gamma");
        open(src);
        pick(R.id.menu_cut, "c.txt");
        open(dst);
        paste();
        assertEquals("gamma", read(new File(dst, "c.txt")));
        assertFalse(new File(src, "c.txt").exists());
        assertEquals(Arrays.asList("a.txt", "c.txt", "sub"), listed());
    }

    @Test
    public void deleteRemovesAFileAndAFolderWithContent() throws Exception {
        open(src);
        pick(R.id.menu_delete, "a.txt", "sub");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        settle(15);
        assertFalse(new File(src, "a.txt").exists());
        assertFalse(new File(src, "sub").exists());
        assertEquals(Collections.emptyList(), listed());
    }

    /** Copies src/a.txt onto the a.txt that dst holds and answers the name-clash prompt with the row. */
    private void pasteOverExisting(int choiceId) throws Exception {
        write(new File(dst, "a.txt"), "old");
        open(src);
        pick(R.id.menu_copy, "a.txt");
        open(dst);
        activity.hub.scheduleLoad(grid, grid.getIAdapter().path, grid.getIAdapter().storage,
                new ArrayList<>(NavigationHub.getHistoryItems()).get(NavigationHub.getHistoryItems().size() - 1).id);
        for (int i = 0; i < 50 && !(ShadowDialog.getLatestDialog() instanceof FileExistsDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            settle(1);
        }
        FileExistsDialog prompt = (FileExistsDialog) ShadowDialog.getLatestDialog();
        prompt.findViewById(choiceId).performClick();
        settle(15);
    }

    @Test
    public void nameClashOverwriteSkipKeepBothAndNewName() throws Exception {
        pasteOverExisting(R.id.overwrite);
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals(Arrays.asList("a.txt"), listed());

        pasteOverExisting(R.id.skip);
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals(Arrays.asList("a.txt"), listed());

        // Keep both: the copy takes a free name beside the one in the way.
        pasteOverExisting(R.id.keep_both);
        assertEquals("old", read(new File(dst, "a.txt")));
        List<String> names = listed();
        assertEquals(names.toString(), 2, names.size());
        assertEquals("alpha", read(new File(dst, names.get(0).equals("a.txt") ? names.get(1) : names.get(0))));
        assertEquals(Arrays.asList(dst.list()).size(), 2);

        // New name: the copy is written under the name typed in the rename prompt.
        new File(dst, names.get(0).equals("a.txt") ? names.get(1) : names.get(0)).delete();
        pasteOverExisting(R.id.new_name);
        android.app.Dialog rename = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.findViewById(R.string.name_display)).setText("typed.txt");
        rename.findViewById(R.id.ok).performClick();
        settle(15);
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals("alpha", read(new File(dst, "typed.txt")));
        assertEquals(Arrays.asList("a.txt", "typed.txt"), listed());
    }
}
