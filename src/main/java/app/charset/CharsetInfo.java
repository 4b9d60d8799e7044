/*
 * One selectable charset entry: a registry name plus display text, with the java.nio Charset
 * resolved lazily on first use. Entries come from the Charsets registry. buildRadioItems turns
 * that whole list into dialog items and records the checked row in the shared static
 * selectedIndex, which callers read after the call. Equality, hash and ordering all rest on
 * HashUtils.javaHash of the name.
 */
package app.charset;

import app.util.HashUtils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class CharsetInfo implements Cloneable, Comparable<Object> {
    /**
     * Rewritten by every buildRadioItems call. It holds the row given the checked icon, and is 0
     * when no charset is passed or none matches.
     */
    public static int selectedIndex;
    private Charset charset;
    public final String name;
    public final String displayName;

    public CharsetInfo(String name, String display) {
        this.name = name;
        this.displayName = display;
    }

    public static CharsetInfo findByName(String name) {
        return Charsets.findCharsetInfo(name);
    }

    public static List<ListItem> buildChoiceItems(Charset charset) {
        return buildRadioItems(charset, true);
    }

    /**
     * Walks Charsets.getCharsets() in registration order, so item indices match that list. The
     * first entry whose name equals charset.name(), ignoring case, is checked. For a null charset,
     * row 0 is checked. Passing UTF-8 selects index 1, after the empty automatic entry at 0. With
     * listFormat false, both icons are null.
     */
    public static List<ListItem> buildRadioItems(Charset charset, boolean listFormat) {
        List<ListItem> list = new ArrayList<ListItem>();
        Drawable uncheckedIcon = null;
        Drawable checkedIcon;
        if (listFormat) {
            checkedIcon = Theme.getDrawable(R.drawable.btn_radio_on, false);
        } else {
            checkedIcon = null;
        }
        if (listFormat) {
            uncheckedIcon = Theme.getDrawable(R.drawable.btn_radio_off, false);
        }
        selectedIndex = charset == null ? 0 : -1;
        int index = 0;
        for (CharsetInfo info : Charsets.getCharsets()) {
            if (selectedIndex < 0 && charset != null && charset.name().equalsIgnoreCase(info.name)) {
                selectedIndex = index;
            }
            list.add(new ListItem(index, selectedIndex == index ? checkedIcon : uncheckedIcon, info.displayName, new Object[]{info}));
            index++;
        }
        // no match: select the first entry
        if (selectedIndex < 0) {
            selectedIndex = 0;
            // Needs at least one registered entry.
            list.get(0).cachedIcon = checkedIcon;
        }
        return list;
    }

    /**
     * An empty name, the automatic entry, gives null. A name that fails to resolve also gives null
     * and, since nothing is cached, is retried on every call.
     */
    public final Charset getCharset() {
        if (this.charset == null) {
            if (TextUtils.isEmpty(this.name)) {
                return null;
            } else {
                this.charset = Charsets.charsetForNameOrDefault(this.name, null);
            }
        }
        return this.charset;
    }

    @Override
    public final Object clone() {
        // The clone carries only name and display text, and its Charset is resolved again on first
        // use.
        return new CharsetInfo(name, displayName);
    }

    @Override
    public final int compareTo(Object other) {
        // Entries whose names give the same javaHash compare as 0; a non-CharsetInfo argument
        // makes the cast throw ClassCastException.
        CharsetInfo charsetinfo = (CharsetInfo) other;
        return Integer.compare(HashUtils.javaHash(name), HashUtils.javaHash(charsetinfo.name));
    }

    @Override
    public final boolean equals(Object other) {
        // Consistent with hashCode and compareTo: only the javaHash of the names is compared.
        return other != null && other instanceof CharsetInfo && HashUtils.javaHash(((CharsetInfo) other).name) == HashUtils.javaHash(name);
    }

    @Override
    public final int hashCode() {
        return HashUtils.javaHash(name);
    }

    @Override
    public final String toString() {
        return displayName;
    }
}
