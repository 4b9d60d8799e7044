/*
 * Runs the activity's highlight pass over a range of an Editable, using a pattern array chosen
 * from the marker list it was given. The list is matched by reference against the
 * Annotations.Marker constants in a fixed order, and the first identical one picks its array. A
 * list that matches none of them falls back to PATTERN_C, PATTERN_B and PATTERN_Y. Every array,
 * the fallback included, ends with PATTERN_Y.
 */
package com.fenbemex.activities;

import android.text.Editable;

import com.fenbemex.widgets.MiEditor;

import app.util.Annotations;

import java.util.List;
import java.util.regex.Pattern;

final class HighlightRunnable implements Runnable {
  /**
   * Compared with == against the Annotations.Marker lists, so an equal list that is a different
   * object gets the fallback patterns.
   */
  private final List pattern;
  /**
   * start and end are passed unchanged to highlight as the range to process.
   */
  private final int start;
  private final int end;
  /**
   * The Editable captured at construction is what highlight receives, not one read from the editor
   * at run time.
   */
  private final Editable text;
  private final MiEditor editor;
  private final TextEditorActivity activity;
  
  HighlightRunnable(TextEditorActivity activity, List pattern,
      MiEditor editor, Editable text, final int start, final int end) {
    super();
    this.activity = activity;
    this.pattern = pattern;
    this.editor = editor;
    this.text = text;
    this.start = start;
    this.end = end;
  }
  
  /**
   * A new array is built on every run, but its elements are the shared static Pattern fields of
   * Annotations.
   */
  @Override
  public final void run() {
    TextEditorActivity act = activity;
    List pattern = this.pattern;
    MiEditor editor = this.editor;
    Editable text = this.text;
    int start = this.start;
    int end = this.end;
    
    // picks the pattern set that belongs to the marker list
    act.highlight(editor, text, pattern == Annotations.Marker.H ? new Pattern[] {
        Annotations.PATTERN_H, Annotations.PATTERN_E, Annotations.PATTERN_D, Annotations.PATTERN_F,
        Annotations.PATTERN_G, Annotations.PATTERN_I, Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.G ? new Pattern[] {
        Annotations.PATTERN_J, Annotations.PATTERN_K, Annotations.PATTERN_B, Annotations.PATTERN_L,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.D ? new Pattern[] {
        Annotations.PATTERN_P, Annotations.PATTERN_Q, Annotations.PATTERN_C, Annotations.PATTERN_N,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.E ? new Pattern[] {
        Annotations.PATTERN_U, Annotations.PATTERN_C, Annotations.PATTERN_B, Annotations.PATTERN_N,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.C ? new Pattern[] {
        Annotations.PATTERN_V, Annotations.PATTERN_C, Annotations.PATTERN_B, Annotations.PATTERN_N,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.I ? new Pattern[] {
        Annotations.PATTERN_W, Annotations.PATTERN_C, Annotations.PATTERN_B, Annotations.PATTERN_N,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.K ? new Pattern[] {
        Annotations.PATTERN_X, Annotations.PATTERN_C, Annotations.PATTERN_B, Annotations.PATTERN_N,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.M ? new Pattern[] {
        Annotations.PATTERN_C, Annotations.PATTERN_B, Annotations.PATTERN_T, Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.J ? new Pattern[] {
        Annotations.PATTERN_C, Annotations.PATTERN_A5, Annotations.PATTERN_O, Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.L ? new Pattern[] {
        Annotations.PATTERN_C, Annotations.PATTERN_S, Annotations.PATTERN_B, Annotations.PATTERN_M,
        Annotations.PATTERN_Y
    } : pattern == Annotations.Marker.F ? new Pattern[] {
        Annotations.PATTERN_C, Annotations.PATTERN_R, Annotations.PATTERN_Y
    } : new Pattern[] {
        Annotations.PATTERN_C, Annotations.PATTERN_B, Annotations.PATTERN_Y
    }, start, end);
  }
}
