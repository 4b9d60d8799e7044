package com.fenbemex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenbemex.test.Screen;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.FileExistsDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.test.FreshProcess;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The file operations as the browse screen starts them: the item menu's copy and cut into the
 * folder picked in their target dialog, a drop on a folder, a new file; checked on disk and in the listing.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    private File src, dst;
    private BrowseActivity activity;
    private PageGridView grid;

    @Before
    public void setUp() throws Exception {
        FreshProcess.start();
        File root = Environment.getExternalStorageDirectory();
        src = new File(root, "src");
        dst = new File(root, "dst");
        new File(src, "sub").mkdirs();
        dst.mkdirs();
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "sub/b.txt"), "beta");
        activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        FreshProcess.settle(10);
        grid = activity.getActiveGrid();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private void open(File dir) throws InterruptedException {
        activity.hub.openDirectory(grid, dir.getPath());
        FreshProcess.settle(8);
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

    @Test
    public void copyAndCutPasteIntoAnotherFolder() throws Exception {
        open(src);
        pick(R.id.menu_copy, "a.txt", "sub");
        Screen.sendTo(dst.getPath());
        open(dst);
        assertEquals("alpha", read(new File(dst, "a.txt")));
        assertEquals("beta", read(new File(dst, "sub/b.txt")));
        assertEquals(Arrays.asList("a.txt", "sub"), listed());

        // Cut: the items leave their folder once pasted.
        write(new File(src, "c.txt"), "gamma");
        open(src);
        pick(R.id.menu_cut, "c.txt");
        Screen.sendTo(dst.getPath());
        open(dst);
        assertEquals("gamma", read(new File(dst, "c.txt")));
        assertFalse(new File(src, "c.txt").exists());
        assertEquals(Arrays.asList("a.txt", "c.txt", "sub"), listed());
    }

    @Test
    public void newFileIsMadeEmptyInTheShownFolderButNotOverAnExistingOne() throws Exception {
        open(src);
        Screen.tap("New");
        Screen.tap("New file");
        Screen.type("Enter a name", "made.txt");
        Screen.tap("OK");
        assertEquals(0, new File(src, "made.txt").length());
        assertTrue(listed().contains("made.txt"));
        Screen.tap("New");
        Screen.tap("New file");
        Screen.type("Enter a name", "a.txt");
        Screen.tap("OK");
        FreshProcess.settleUntil(() -> "File exists".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alpha", read(new File(src, "a.txt")));
        assertEquals(1, Collections.frequency(listed(), "a.txt"));
    }

    @Test
    public void newDocumentOfTheTypePickedIsMadeFromItsTemplate() throws Exception {
        open(src);
        Screen.tap("New");
        Screen.tap("Document");
        Screen.tap("PDF document");
        Screen.tap("OK");
        FreshProcess.settleUntil(() -> new File(src, "New file name.pdf").exists());
        assertEquals("%PDF", read(new File(src, "New file name.pdf")).substring(0, 4));
    }

    @Test
    public void dropOnAFolderCopiesThereOnceConfirmed() throws Exception {
        open(src);
        com.fenbemex.fileinfo.FileInfo folder = null;
        for (int i = 0; i < grid.getIAdapter().getCount(); i++) {
            if (grid.getIAdapter().getItem(i).getName().equals("a.txt")) {
                activity.hub.select(grid, i, false);
            } else if (grid.getIAdapter().getItem(i).getName().equals("sub")) {
                folder = grid.getIAdapter().getItem(i);
            }
        }
        activity.hub.onItemDropped(folder, null);
        android.app.Dialog target = ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.RadioButton) target.findViewById(R.string.folder)).isChecked());
        target.findViewById(R.id.ok).performClick();
        FreshProcess.settle(15);
        assertEquals("alpha", read(new File(src, "sub/a.txt")));
        assertTrue(new File(src, "a.txt").exists());
    }

    @Test
    public void deleteRemovesAFileAndAFolderWithContent() throws Exception {
        open(src);
        pick(R.id.menu_delete, "a.txt", "sub");
        // the deleted items leave the selection, as copied ones do (a remote reload kept them selected)
        assertEquals(0, grid.getIAdapter().getSelectedCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        FreshProcess.settle(15);
        assertFalse(new File(src, "a.txt").exists());
        assertFalse(new File(src, "sub").exists());
        assertEquals(Collections.emptyList(), listed());
    }

    /** Picks the item menu's Rename for the named items, types the name and confirms. */
    private void rename(String name, String... items) throws InterruptedException {
        pick(R.id.menu_rename, items);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.string.enter_name)).setText(name);
        dialog.findViewById(R.id.ok).performClick();
        FreshProcess.settle(15);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameOneAndBatchRenameWithPatternAndNumbers() throws Exception {
        open(src);
        // One item: the name mode keeps the extension.
        rename("first", "a.txt");
        assertEquals("alpha", read(new File(src, "first.txt")));
        assertFalse(new File(src, "a.txt").exists());
        // The size token puts in the file's length.
        rename("%N_%S", "first.txt");
        assertEquals("alpha", read(new File(src, "first_5 B.txt")));

        // Several with a token: each takes its own name into the pattern.
        write(new File(src, "x.txt"), "ex");
        write(new File(src, "y.txt"), "why");
        open(src);
        pick(R.id.menu_rename, "x.txt", "y.txt");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.EditText field = dialog.findViewById(R.string.enter_name);
        field.setText("_new");
        field.setSelection(0);
        // The picker beside the name field puts the name token at the cursor.
        ((android.view.ViewGroup) field.getParent()).getChildAt(1).performClick();
        android.widget.ListAdapter rows = activity.popup.popup.listView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((com.fenbemex.dialog.ListItem) rows.getItem(i)).id == R.id.rename_name) {
                activity.popup.popup.itemClickListener.onItemClick(null, null, i, i);
            }
        }
        assertEquals("%N_new", field.getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        FreshProcess.settle(15);
        assertEquals("ex", read(new File(src, "x_new.txt")));
        assertEquals("why", read(new File(src, "y_new.txt")));

        // Several under one plain name: numbered so none overwrites another.
        rename("same", "x_new.txt", "y_new.txt");
        List<String> names = listed();
        assertEquals(names.toString(), 4, names.size());
        assertEquals(Arrays.asList(src.list()).size(), 4);
        assertFalse(new File(src, "x_new.txt").exists() || new File(src, "y_new.txt").exists());
    }

    @Test
    public void deleteToRecycleBinAndRestore() throws Exception {
        com.fenbemex.AppImpl.settings.setCanUndo(true);
        open(src);
        pick(R.id.menu_delete, "a.txt", "sub");
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // Where undo is allowed the trash is the first choice.
        assertTrue(((android.widget.RadioButton) confirm.findViewById(R.string.trash)).isChecked());
        confirm.findViewById(R.id.ok).performClick();
        FreshProcess.settle(15);
        assertFalse(new File(src, "a.txt").exists());
        assertFalse(new File(src, "sub").exists());
        assertEquals(Collections.emptyList(), listed());

        // Undo delete lists the batch; a tap on it puts both back with their content.
        activity.hub.handleMenuClick(grid, new com.fenbemex.dialog.ListItem(R.id.menu_undo_recycle, null, ""), null);
        FreshProcess.settle(2);
        com.fenbemex.dialog.ListDialog undo = (com.fenbemex.dialog.ListDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, undo.listView.getAdapter().getCount());
        undo.onItemClick(undo.listView, null, 0, 0);
        FreshProcess.settle(15);
        assertEquals("alpha", read(new File(src, "a.txt")));
        assertEquals("beta", read(new File(src, "sub/b.txt")));
        assertEquals(Arrays.asList("a.txt", "sub"), listed());
    }

    /** Copies src/a.txt onto the a.txt that dst holds and answers the name-clash prompt with the row. */
    private void pasteOverExisting(int choiceId) throws Exception {
        write(new File(dst, "a.txt"), "old");
        open(src);
        android.app.Dialog before = ShadowDialog.getLatestDialog(); // the prompt of an earlier paste
        pick(R.id.menu_copy, "a.txt");
        Screen.sendTo(dst.getPath());
        open(dst);
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof FileExistsDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()); i++) {
            FreshProcess.settle(1);
        }
        FileExistsDialog prompt = (FileExistsDialog) ShadowDialog.getLatestDialog();
        prompt.findViewById(choiceId).performClick();
        FreshProcess.settle(15);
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
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().findViewById(R.string.name_display) == null; i++) {
            FreshProcess.settle(1);
        }
        android.app.Dialog rename = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.findViewById(R.string.name_display)).setText("typed.txt");
        rename.findViewById(R.id.ok).performClick();
        FreshProcess.settle(15);
        assertEquals("old", read(new File(dst, "a.txt")));
        assertEquals("alpha", read(new File(dst, "typed.txt")));
        assertEquals(Arrays.asList("a.txt", "typed.txt"), listed());
        // The rename prompt's dismiss reports the old name too, after the task ended: it asks no more.
        assertFalse(ShadowDialog.getLatestDialog() instanceof FileExistsDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
