/*
 * Defers one call of the predicate callback with a single item so that it can run as a Runnable;
 * the callback's boolean result is dropped.
 */
package com.fenbemex;

import app.util.SettingKeys;
import com.fenbemex.fileinfo.FileInfo;

final class CallbackRunner implements Runnable {
   private final SettingKeys.ArgsPredicate callback;
   private final FileInfo item;

   CallbackRunner( SettingKeys.ArgsPredicate callback, FileInfo item ) {
      this.callback = callback;
      this.item = item;
   }

   @Override
   public final void run() {
      this.callback.accept( this.item );
   }
}
