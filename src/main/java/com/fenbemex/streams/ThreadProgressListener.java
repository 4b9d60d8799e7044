/*
 * Turns progress callbacks into a cancellation check. Each callback looks at the watched thread's
 * interrupt flag and, if it is set, throws InterruptedException unchecked through sneakyThrow. The
 * work that reports progress then stops at its next report.
 */
package com.fenbemex.streams;

import com.fenbemex.ProgressListener;

public final class ThreadProgressListener extends ProgressListener {
   final Thread thread;

   public ThreadProgressListener(Thread thread) {
      this.thread = thread;
   }

   @Override
   public final void onProgress(long current, long total) {
      try {
         // isInterrupted leaves the flag set, so every later callback throws again as well.
         if(this.thread.isInterrupted()) {
            throw new InterruptedException();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final void onProgressPath(String path, boolean state) {
      try {
         if(this.thread.isInterrupted()) {
            throw new InterruptedException();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable, checked or not, without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
