/*
 * Turns one JSON item from a cloud folder listing into a FileInfoBase entry, reading name, home,
 * type, times, size, hash and weblink once in the constructor. The getters then return these
 * fields under the base-class accessor names. getSize yields the modification time in
 * milliseconds, getExtraSize the byte size, isRemote the folder flag and getBusy the shared flag.
 * The no-argument constructor leaves every field at its default and is used for the root entry.
 */
package com.fenbemex.cloud.mailru;

import android.text.TextUtils;

import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MailRuEntry extends FileInfoBase {
                
                /**
                 * Package-visible so listEntries in this package can match the filter against it
                 * directly.
                 */
                String name;
                /**
                 * Set once at parse time: true only when the item came with a non-empty weblink.
                 */
                private AtomicBoolean shared;                   
                
                private long size, modified;
                private String hash, weblink, home;
                public boolean folder;
                
                public MailRuEntry() {
                }
                
                public MailRuEntry(JSONObject jo) {
                                name = jo.optString("name");
                                home = jo.optString("home");
                                // Case-insensitive match on the "type" field; any other value, or
                                // a missing one, makes the item a file.
                                folder = "folder".equalsIgnoreCase(jo.optString("type"));
                                if (folder) {
                                                // Folders take the current clock time here; their
                                                // size stays 0 and their hash null.
                                                this.modified = System.currentTimeMillis();
                                }
                                else {
                                                // mtime is in seconds and is stored in milliseconds,
                                                // e.g. 90 becomes 90000; a missing mtime gives 0.
                                                modified = jo.optLong("mtime") * 1000;
                                                size = jo.optLong("size");
                                                hash = jo.optString("hash");
                                }
                                weblink = jo.optString("weblink");
                                // optString gives "" for a missing weblink, so an item with no
                                // public link reads as not shared.
                                shared = new AtomicBoolean(!TextUtils.isEmpty(weblink));
                }
                
                @Override
                public String getQuery() {                        
                                return weblink;
                }
                
                @Override
                public String getName() {
                                return name;                    
                }
                
                @Override
                public boolean isRemote() {
                                return folder;
                }
                
                @Override
                public long getSize() {
                                // Returns the modification time set by the constructor, not the
                                // byte count, which getExtraSize returns.
                                return this.modified;
                }
                
                @Override
                public long getExtraSize() {
                                return size;
                }
                
                @Override
                public AtomicBoolean getBusy() {                        
                                return shared;
                }
                
                @Override
                public String getDetail() {
                                return "";
                }
                
                @Override
                public String getDescription() {
                                // The content hash for files; null for folders and for the
                                // no-argument instance.
                                return hash;
                }
                
                @Override
                public String getSubtitle() {
                                return "";
                }
}
