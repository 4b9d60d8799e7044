/*
 * Stores syntax-highlighting runs as three parallel int arrays (style, start offset, end offset)
 * filled by a StyleSpans parser that is built with six theme colors. highlight parses a slice of
 * text and writes its runs either from index 0 or spliced in at the index findSpanIndex gives.
 * updateSpans, called after an edit, widens the edited range, shifts later runs by the change in
 * length, drops the runs that overlap the range and reparses only the gap through a LineSource.
 * Runs stay in offset order, which the binary search in findSpanIndex relies on.
 */
package editor;

import android.graphics.Point;

import app.util.WorkerThread;

import com.fenbemex.resources.Theme;

import syntax.StyleSpans;

import java.util.List;

final class LineIndex2 {
   final StyleSpans parser;
   /**
    * Entry i of styles, starts and ends describes one run; the three arrays are grown, gapped and
    * trimmed together, and styles.size is the run count.
    */
   GrowableIntArray styles = new GrowableIntArray(125);
   GrowableIntArray starts = new GrowableIntArray(125);
   GrowableIntArray ends = new GrowableIntArray(125);

   LineIndex2(String type, String sample) {
      int keyword = Theme.getColorOrBlack("SYNTAX_KEYWORD");
      int comment = Theme.getColorOrBlack("SYNTAX_COMMENT");
      int string = Theme.getColorOrBlack("SYNTAX_STRING");
      int symbol = Theme.getColorOrBlack("SYNTAX_SYMBOL");
      int attr = Theme.getColorOrBlack("SYNTAX_ATTR");
      int attrValue = Theme.getColorOrBlack("SYNTAX_ATTR_VALUE");
      this.parser = new StyleSpans(type, sample, new int[]{keyword, comment, string, symbol, attr, attrValue});
   }

   /**
    * Returns 0 when there are no runs or pos is at or before the first start, and size when pos is
    * past the last start; otherwise it binary-searches ends. With starts [0,5,10] and ends
    * [4,9,14], pos 7 narrows high to 1 and returns 1, while pos 9 hits an end exactly and returns
    * 2.
    */
   final int findSpanIndex(int pos) {
      if(this.styles.size == 0) {
         return 0;
      } else if(pos <= this.starts.data[0]) {
         return 0;
      } else if(pos > this.starts.data[this.styles.size - 1]) {
         return this.styles.size;
      } else {
         int low = 0;
         int high = this.styles.size - 1;

         // binary search over span ends
         while(high - low > 1) {
            int mid = (high + low) / 2;
            int spanEnd = this.ends.data[mid];
            if(spanEnd > pos) {
               high = mid;
            } else if(spanEnd == pos) {
               return mid + 1;
            } else {
               low = mid;
            }
         }

         return high;
      }
   }

   final void release() {
      this.styles = null;
      this.starts = null;
      this.ends = null;
      this.parser.release();
   }

   /**
    * start and end bound the replaced range, length is the text length after the edit and diff is
    * inserted minus removed length. Markup ranges are widened by the source to tag brackets; other
    * ranges are widened to whole runs.
    */
   final void updateSpans(int start, int end, int length, int diff, LineIndex2.LineSource source) throws InterruptedException {
      boolean merge = false;
      if(this.parser.markup) {
         Point bounds = source.getBounds(start, end, length);
         start = bounds.x;
         end = bounds.y;
      } else if(this.styles.size > 0) {
         int startIndex = this.findSpanIndex(start);
         int endIndex;
         if(start == end) {
            endIndex = startIndex;
         } else {
            endIndex = this.findSpanIndex(end);
         }

         if(startIndex < this.starts.size) {
            int spanStart = this.starts.data[startIndex];
            if(spanStart < start) {
               start = spanStart;
            } else if(startIndex > 0) {
               start = this.starts.data[startIndex - 1];
            } else {
               start = 0;
            }
         }

         if(endIndex < this.ends.size) {
            int spanEnd = this.ends.data[endIndex];
            if(spanEnd > end) {
               end = spanEnd;
            } else if(endIndex < this.ends.size - 1) {
               end = this.ends.data[endIndex + 1];
            } else {
               end = length;
            }
         }
      }

      // Spans before the edit stay, spans after it are shifted, overlapping ones are dropped.
      int textStart = 0;
      int removeCount = 0;
      int removeFrom = -1;
      // Walking backwards, textStart becomes the largest end among the kept runs and length the
      // smallest shifted start, so the reparsed text is exactly the gap between them; removeFrom
      // ends on the lowest overlapping index. Example: runs 0-4, 5-9, 10-14 and an insert at 7
      // widened to 5..9 keep run 0, shift run 2 and drop run 1.
      for(int i = this.styles.size - 1; i >= 0; --i) {
         int spanEnd = this.ends.data[i];
         if(spanEnd < start) {
            textStart = Math.max(textStart, spanEnd);
         } else if(this.starts.data[i] > end) {
            this.ends.addAt(i, diff);
            this.starts.addAt(i, diff);
            length = Math.min(length, this.starts.data[i]);
         } else {
            ++removeCount;
            removeFrom = i;
         }
      }

      String text = source.getText(textStart, length);
      if(this.styles.size > 0) {
         merge = true;
      }

      if(removeFrom >= 0 && removeCount > 0) {
         this.styles.removeRange(removeFrom, removeCount);
         this.starts.removeRange(removeFrom, removeCount);
         this.ends.removeRange(removeFrom, removeCount);
      }

      this.highlight(text, textStart, merge, (WorkerThread)null);
   }

   final void highlight(String text, int offset, boolean merge, WorkerThread abortChecker) throws InterruptedException {
      synchronized(this) {
         int index = 0;
         List<StyleSpans.StyleRun> runs = this.parser.parse(text, Math.max(0, offset), abortChecker);
         int count = runs.size();
         if(count == 0) {
            return;
         }

         this.styles.ensureCapacity(count);
         this.starts.ensureCapacity(count);
         this.ends.ensureCapacity(count);
         if(merge) {
            index = this.findSpanIndex(runs.get(0).start);
            this.styles.insertGap(index, count);
            this.starts.insertGap(index, count);
            this.ends.insertGap(index, count);
         }

         if(abortChecker != null && abortChecker.cancelled) {
            throw new InterruptedException();
         }

         for(StyleSpans.StyleRun run : runs) {
            this.styles.setAt(index, run.style);
            this.starts.setAt(index, run.start);
            this.ends.setAt(index, run.end);
            ++index;
         }
      }
   }

   interface LineSource {
      Point getBounds(int start, int end, int limit);

      String getText(int start, int end);
   }
}
