/*
 * Declares an empty final class with no fields or methods.
 */
package com.fenbemex.resources;

public final class RenameActions {
}
