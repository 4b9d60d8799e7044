/*
 * Declares an empty final class; it has no members or behavior.
 */
package com.fenbemex.streams;

public final class ProgressUtils {
}
