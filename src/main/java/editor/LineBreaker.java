/*
 * Splits text between two offsets into display rows and records the start offset of each row in
 * breaks, with breakCount entries valid. Each hard line ends after a '\n'. When precalc is set,
 * character widths are measured with the TextPaint, and a row is closed once its width passes
 * maxWid, at the last allowed break point. Break points come after spaces, tabs, some punctuation,
 * '/' and '-', and between suitable CJK characters. The chars and widths buffers are kept between
 * calls and only grow. A WorkerThread whose cancelled flag is set stops the work early and leaves
 * breaks partly filled.
 */
package editor;

import app.util.WorkerThread;

import android.graphics.Bitmap;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

final class LineBreaker {
  /**
   * Row start offsets into the text; only the first breakCount entries are meaningful after
   * breakLines.
   */
  int[] breaks;
  int breakCount;
  /**
   * Scratch buffers reused across calls: the current hard line's characters, and widths sized to
   * twice the line length.
   */
  private char[] chars;
  private float[] widths;
  private AtomicBoolean emojiLoaded;
  /**
   * Static, so the reflective lookups below are shared by every instance.
   */
  private static Object emojiFactory;
  private static int minAndroidPua;
  private static int maxAndroidPua;
  private static Method getBitmapMethod;

  {
    breaks = new int[android.a.c.e.c_2.b(2)];
  }

  /**
   * Gets android.emoji.EmojiFactory through reflection and caches the factory, its private-use
   * range and the bitmap getter. Any reflective failure is swallowed and gives null, and a missing
   * factory sets the range to -1.
   */
  private Bitmap loadEmojiBitmap(int codePoint) {
    if (emojiLoaded != null && !emojiLoaded.get()) return null;
    emojiLoaded = new AtomicBoolean(false);
    if (emojiFactory == null) {
      try {
        Class<?> factory = Class.forName("android.emoji.EmojiFactory");
        emojiFactory = factory.getMethod("newAvailableInstance").invoke(null);
      } catch (Exception ignored) {
      }
      if (emojiFactory != null) {
        emojiLoaded.set(true);
        try {
          minAndroidPua = (int) emojiFactory.getClass().getMethod("getMinimumAndroidPua").invoke(emojiFactory);
          maxAndroidPua = (int) emojiFactory.getClass().getMethod("getMaximumAndroidPua").invoke(emojiFactory);
        } catch (Exception ignored) {
          minAndroidPua = -1;
          maxAndroidPua = -1;
        }
      } else {
        minAndroidPua = -1;
        maxAndroidPua = -1;
      }
    }

    try {
      if (getBitmapMethod == null) {
        getBitmapMethod = emojiFactory.getClass().getMethod("getBitmapFromAndroidPua", Integer.TYPE);
      }
      if (getBitmapMethod != null) {
        return (Bitmap) getBitmapMethod.invoke(emojiFactory, codePoint);
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * When before is true, c is the character ending a row, and any character in the listed ranges
   * may do so. When before is false, c would start the next row, so small kana, sound marks and
   * iteration marks are refused.
   */
  private static boolean isCjkBreakable(char c, boolean before) {
    if (c >= '\u2e80' && c <= '\u2fff') return true;
    if (c == '\u3000') return true;

    if (c >= '\u3040' && c <= '\u309f') {
      if (before) return true;
      switch (c) {
        case 'ぁ':
        case 'ぃ':
        case 'ぅ':
        case 'ぇ':
        case 'ぉ':
        case 'っ':
        case 'ゃ':
        case 'ゅ':
        case 'ょ':
        case 'ゎ':
        case 'ゕ':
        case 'ゖ':
        case '゛':
        case '゜':
        case 'ゝ':
        case 'ゞ':
          return false;
        default:
          return true;
      }
    }

    if (c >= '\u30a0' && c <= '\u30ff') {
      if (before) return true;
      switch (c) {
        case '゠':
        case 'ァ':
        case 'ィ':
        case 'ゥ':
        case 'ェ':
        case 'ォ':
        case 'ッ':
        case 'ャ':
        case 'ュ':
        case 'ョ':
        case 'ヮ':
        case 'ヵ':
        case 'ヶ':
        case '・':
        case 'ー':
        case 'ヽ':
        case 'ヾ':
          return false;
        default:
          return true;
      }
    }

    if (c >= '\u3400' && c <= '\u4db5') return true;
    if (c >= '\u4e00' && c <= '\u9fbb') return true;
    if (c >= '\uf900' && c <= '\ufad9') return true;
    if (c >= '\ua000' && c <= '\ua48f') return true;
    if (c >= '\ua490' && c <= '\ua4cf') return true;
    if (c >= '\ufe62' && c <= '\ufe66') return true;
    return c >= '\uff10' && c <= '\uff19';
  }

  /**
   * Keeps at least one free slot: when count + 1 reaches the length, a larger array is allocated
   * and the old entries are copied over before storing pos.
   */
  private void addBreak(int pos) {
    int count = this.breakCount;
    int[] current = this.breaks;
    if (count + 1 >= current.length) {
      int[] grown = new int[android.a.c.e.c_2.b(count + 2)];
      System.arraycopy(current, 0, grown, 0, current.length);
      current = grown;
      this.breaks = grown;
    }

    current[count] = pos;
    ++this.breakCount;
  }

  /**
   * Without precalc, only one row per hard line is produced, at its start, because no measuring
   * happens.
   */
  final void breakLines(SpannedText text, int start, int end, boolean precalc, TextPaint paint, int maxWid, float tabWid, WorkerThread thread) {
    int textEnd = end;
    this.breakCount = 0;
    // The first newline is found before the loop so the buffers can be sized to the first line.
    // The loop reuses this result on its first pass, which the firstLine flag skips.
    int lineEnd = TextUtils.indexOf(text, '\n', start, end);
    if (precalc && this.chars == null) {
      int size = (lineEnd >= 0 ? lineEnd - start : end - start) + 1;
      this.chars = new char[android.a.c.e.c_2.a(size)];
      this.widths = new float[android.a.c.e.c_2.b(size * 2)];
    }
    char[] chars = this.chars;
    float[] widths = this.widths;
    boolean firstLine = true;
    for (int lineStart = start; lineStart <= end; lineStart = lineEnd) {
      if (firstLine) {
        firstLine = false;
      } else {
        lineEnd = TextUtils.indexOf(text, '\n', lineStart, end);
      }
      if (lineEnd < 0) {
        lineEnd = textEnd;
      } else {
        // The '\n' belongs to its line. Example: "ab\ncd" with start 0 and end 5 gives lines [0,3)
        // and [3,5), so breaks are 0 and 3.
        lineEnd++;
      }
      if (thread != null && thread.cancelled) {
        return;
      }
      if (precalc) {
        int needed = lineEnd - lineStart;
        if (needed > chars.length) {
          chars = this.chars = new char[android.a.c.e.c_2.a(needed)];
        }
      }
      int lineLen = lineEnd - lineStart;
      // getTextWidths fills the lower half of widths, and the copy below moves it into the upper
      // half. For a 5-char line, widths[0..4] end up at widths[5..9].
      int widthsNeeded = lineLen * 2;
      if (precalc && widthsNeeded > widths.length) {
        widths = this.widths = new float[android.a.c.e.c_2.b(widthsNeeded)];
      }
      if (precalc) {
        text.getChars(lineStart, lineEnd, chars, 0);
      }

      int measureStart = lineStart;
      int rowStart = measureStart;
      int lastBreak = rowStart;
      int lastFit = lastBreak;
      float rowWidth = 0.0F;
      int rowBudget = 1;
      while (measureStart < lineEnd) {
        if (precalc) {
          paint.getTextWidths(text, measureStart, lineEnd, widths);
          // widths are kept in the upper half, indexed by char offset + lineLen
          System.arraycopy(widths, 0, widths, lineLen + (measureStart - lineStart), lineEnd - measureStart);
          int measureEnd = lineEnd;
          for (int pos = measureStart; pos < measureEnd; pos++) {
            if (thread != null && thread.cancelled) {
              return;
            }
            int offset = pos - lineStart;
            char ch = chars[offset];
            if (ch == '\t') {
              // Advances to the next tab stop. With tabWid 32 and rowWidth 40, (72/32) truncates
              // to 2, giving 64.
              rowWidth = (int) ((rowWidth + tabWid) / tabWid) * tabWid;
            } else {
              int next;
              float charW;
              if (ch >= '\ud800' && ch <= '\udfff' && (next = pos + 1) < measureEnd) {
                int codePoint = Character.codePointAt(chars, offset);
                if (codePoint >= minAndroidPua && codePoint <= maxAndroidPua) {
                  Bitmap emojiBmp = loadEmojiBitmap(codePoint);
                  if (emojiBmp != null) {
                    // emoji bitmaps are scaled to the font ascent
                    rowWidth += emojiBmp.getWidth() * -paint.ascent() / emojiBmp.getHeight();
                    // Skips the low surrogate, since the bitmap width already covers the whole
                    // code point.
                    pos = next;
                  } else {
                    charW = widths[offset + lineLen];
                    rowWidth += charW;
                  }
                } else {
                  charW = widths[offset + lineLen];
                  rowWidth += charW;
                }
              } else if (ch != '\n') {
                charW = widths[offset + lineLen];
                rowWidth += charW;
              }
            }

            // lastFit is the offset just past the last character that fits. lastBreak moves to it
            // only when a break is allowed after ch.
            if (rowWidth <= maxWid) {
              lastFit = pos + 1;
              breakable:
              {
                if (ch != ' ' && ch != '\t') {
                  // "a.b" may break after '.', but "3.5" and "a.5" may not, because a digit sits
                  // next to the mark.
                  if (ch == '.' || ch == ',' || ch == ':' || ch == ';') {
                    int prev = pos - 1;
                    // punctuation between digits is not a break point
                    if ((prev < rowStart || !Character.isDigit(chars[prev - lineStart]))
                        && (lastFit >= measureEnd || !Character.isDigit(chars[lastFit - lineStart]))) {
                      break breakable;
                    }
                  }
                  // Reaching continue means no break here. '/' or '-' allow a break unless a digit
                  // follows, as in "x-5". A CJK character allows one when the next character may
                  // start a row.
                  if ((ch != '/' && ch != '-' || lastFit < measureEnd && Character.isDigit(chars[lastFit - lineStart]))
                      && (ch < '\u2e80' || !isCjkBreakable(ch, true) || lastFit >= measureEnd
                          || !isCjkBreakable(chars[lastFit - lineStart], false))) {
                    continue;
                  }
                }
              }
              lastBreak = lastFit;
            } else {
              // A row that overflows is closed at the last break point, or else mid-word at
              // lastFit. If not even one character fits, exactly one character is forced onto the
              // row, so the scan always moves forward.
              if (lastBreak != rowStart) {
                // skip spaces after the break point
                for (; lastBreak < measureEnd && chars[lastBreak - lineStart] == ' '; lastBreak++) {
                }
                this.addBreak(rowStart);
                rowStart = lastBreak;
              } else if (lastFit != rowStart) {
                this.addBreak(rowStart);
                rowStart = lastFit;
              } else {
                this.addBreak(rowStart);
                rowStart++;
              }
              if (rowStart < measureStart) {
                // row starts before the measured range: measure again from there
                measureEnd = rowStart;
                pos = measureEnd;
              } else {
                // The loop's pos++ restarts scanning at rowStart with rowWidth reset to zero.
                pos = rowStart - 1;
              }
              if (--rowBudget <= 0) {
              }
              lastBreak = rowStart;
              lastFit = lastBreak;
              rowWidth = 0.0F;
            }
          }
          measureStart = measureEnd;
        } else {
          measureStart = lineEnd;
        }
        // Records the last row of the hard line unless it is empty, for example right after a
        // forced break at the line end.
        if (lineEnd != rowStart) {
          this.addBreak(rowStart);
        }
        textEnd = end;
      }
      if (lineEnd == end) {
        break;
      }
    }

    // An empty range, or text ending in '\n', gets a final entry at end for the trailing empty
    // row. With start == end, breaks holds just that one offset.
    if (end == start || text.charAt(end - 1) == '\n') {
      this.addBreak(end);
    }
  }
}
