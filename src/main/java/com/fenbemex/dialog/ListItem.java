/*
 * Holds one row of a list or menu: an id, display flags and an optional data array. When the first
 * element of that array is a FileInfo, ResolveInfo or ApplicationInfo, getIcon, getLabel and
 * getDescription fill their cached values from it on first call. Identity comes from computeKey: a
 * FileInfo's hashKey, or else a hash of "id-" plus the id. So equals and hashCode ignore label and
 * icon, while compareTo orders by id alone.
 */
package com.fenbemex.dialog;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import app.util.CommonUtils;
import app.util.HashUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public final class ListItem implements Comparable {
   public Drawable cachedIcon;
   public CharSequence cachedLabel;
   private CharSequence cachedDescription;
   public boolean checked;
   public boolean enabled = true;
   public boolean hidden;
   public boolean highlighted;
   public int id;
   public Drawable icon;
   private boolean iconFromTheme;
   /**
    * Whenever this is non-null, the lazy getters read data[0], so the array must then hold at
    * least one element.
    */
   public Object[] data;
   public int flags;
   public boolean focusable = true;
   public boolean expandable;
   public int order;
   public boolean selectable = true;
   public boolean separator;
   // How a MenuItemAdapter row shows the item: its label centered, at most maxLines lines (more
   // than 1), an edit button, secondaryIcon beside the label (after it with sideIconAtEnd) and
   // the icon indented. changed rebinds a recycled row that shows the same item.
   public boolean centered;
   public int maxLines;
   public boolean editable;
   public Drawable secondaryIcon;
   public boolean sideIconAtEnd;
   public boolean indented;
   public boolean changed;
   // A result row of a scanner dialog: a group row lists its child rows while expanded.
   public boolean child;
   public boolean expanded;
   // The settings screen's string id of the row's title.
   public int titleId;
   /**
    * 0 means not yet computed; a key that really is 0 is recomputed on every call.
    */
   private int cachedKey = 0;

   public ListItem(int id) {
      // The id doubles as the string resource id for the label.
      this(id, (Drawable)null, (CharSequence) ResourceHelper.getText(id), (CharSequence) "", (Object[])null, 0);
   }

   public ListItem(int id, Drawable drawable, CharSequence label) {
      this(id, drawable, label, (CharSequence) "", (Object[])null, 0);
   }

   public ListItem(int id, Drawable drawable, CharSequence label, CharSequence description) {
      this(id, drawable, label, description, (Object[])null, 0);
   }

   public ListItem(int id, Drawable drawable, CharSequence label, CharSequence description, Object[] data) {
      this(id, drawable, label, description, data, 0);
   }

   /**
    * The shorter constructors pass "" as the description, so getDescription only builds one when
    * null is passed here.
    */
   public ListItem(int id, Drawable drawable, CharSequence label, CharSequence description, Object[] data, int flags) {
      this.enabled = true;
      this.selectable = true;
      this.focusable = true;
      this.cachedKey = 0;
      this.id = id;
      this.cachedIcon = drawable;
      this.cachedLabel = label;
      this.cachedDescription = description;
      this.data = data;
      this.flags = flags;
      this.iconFromTheme = false;
   }

   public ListItem(int id, Drawable drawable, CharSequence label, Object[] data) {
      this(id, drawable, label, (CharSequence) "", data, 0);
   }

   public ListItem(int id, Drawable drawable, CharSequence label, Object[] data, byte unused) {
      this(id, drawable, label, (CharSequence) "", data, 0);
   }

   public ListItem(int id, CharSequence label) {
      this(id, (Drawable)null, label, (CharSequence) "", (Object[])null, 0);
   }

   public ListItem(CharSequence label) {
      // The id is a hash of the label, so two items with the same text get the same id and are
      // equal.
      this(HashUtils.hashCharSequence(label), (Drawable)null, label, (CharSequence) "", (Object[])null, 0);
   }

   private int computeKey() {
      if(this.cachedKey == 0) {
         // Rows holding FileInfos with the same hashKey match even when their ids differ.
         if(this.data != null && this.data[0] instanceof FileInfo) {
            this.cachedKey = ((FileInfo)this.data[0]).hashKey;
         } else {
            // Without a FileInfo the key hashes toString, which is "id-" plus the id; for id 7 it
            // hashes "id-7".
            this.cachedKey = HashUtils.javaHash(this.toString());
         }
      }

      return this.cachedKey;
   }

   public final Drawable getIcon() {
      if(this.cachedIcon == null && this.iconFromTheme) {
         this.cachedIcon = Theme.getDrawable(this.id, false);
      } else if(this.cachedIcon == null && this.data != null) {
         if(this.data[0] instanceof FileInfo) {
            this.cachedIcon = AppImpl.iconProvider.getExtensionIcon(((FileInfo)this.data[0]).extension, true);
         } else {
            if(this.data[0] instanceof ResolveInfo) {
               this.cachedIcon = PackageHelper.loadResolveIcon((ResolveInfo)this.data[0]);
            } else {
               // Any other data type leaves the icon null and returns at once, so each later call
               // tries again.
               if(!(this.data[0] instanceof ApplicationInfo)) {
                  return this.cachedIcon;
               }

               this.cachedIcon = PackageHelper.getAppIcon((ApplicationInfo)this.data[0]);
            }

            // When the package lookup gives null, the generic "apk" extension icon is used
            // instead.
            if(this.cachedIcon != null) {
               return this.cachedIcon;
            }

            this.cachedIcon = AppImpl.iconProvider.getExtensionIcon("apk", true);
         }
      }

      return this.cachedIcon;
   }

   public final Object getData(int index) {
      // A missing array or an index past its end gives null instead of throwing.
      return this.data != null && this.data.length > index?this.data[index]:null;
   }

   public final void setData(Object ... values) {
      // The key is cached and not reset here, so data added after the first equals or hashCode
      // call does not change the item's identity.
      this.data = CommonUtils.concat(this.data, values);
   }

   public final CharSequence getLabel() {
      if(this.cachedLabel == null && this.data != null) {
         if(this.data[0] instanceof ResolveInfo) {
            // A null package label becomes the "unknown" text, so after the first call the label
            // is never null for these data types.
            this.cachedLabel = PackageHelper.getResolveLabel((ResolveInfo)this.data[0]);
            if(this.cachedLabel == null) {
               this.cachedLabel = ResourceHelper.getText(R.string.unknown);
            }
         } else if(this.data[0] instanceof ApplicationInfo) {
            this.cachedLabel = PackageHelper.getAppLabelRaw((ApplicationInfo)this.data[0]);
            if(this.cachedLabel == null) {
               this.cachedLabel = ResourceHelper.getText(R.string.unknown);
            }
         }
      }

      return this.cachedLabel;
   }

   public final CharSequence getDescription() {
      if(this.cachedDescription == null && this.data != null && this.data[0] instanceof ResolveInfo) {
         // For a ResolveInfo the description is the app label; when the activity has a name, a
         // newline and its class name follow, giving "Label\nClassName". A missing activityInfo or
         // label gives "".
         this.cachedDescription = ((ResolveInfo)this.data[0]).activityInfo != null?PackageHelper.getAppLabelRaw(((ResolveInfo)this.data[0]).activityInfo.applicationInfo):null;
         if(this.cachedDescription == null) {
            this.cachedDescription = "";
         } else if(((ResolveInfo)this.data[0]).activityInfo.name != null) {
            this.cachedDescription = this.cachedDescription + "\n" + PackageHelper.getClassName(((ResolveInfo)this.data[0]).activityInfo, false);
         }
      }

      return this.cachedDescription;
   }

   @Override
   public final int compareTo(Object other) {
      // Orders by id, including hashed ids from the label constructor.
      return Integer.compare(this.id, ((ListItem)other).id);
   }

   public final long getSortKey() {
      // For files the size is added to the key, so the same file at another size gives another
      // value; for example, key 100 and size 20 give 120.
      return this.data != null && this.data[0] instanceof FileInfo?(long)this.computeKey() + ((FileInfo)this.data[0]).size:(long)this.computeKey();
   }

   @Override
   public final boolean equals(Object other) {
      return other != null && other instanceof ListItem && ((ListItem)other).computeKey() == this.computeKey();
   }

   @Override
   public final int hashCode() {
      return this.computeKey();
   }

   @Override
   public final String toString() {
      return "id-" + this.id;
   }
}
