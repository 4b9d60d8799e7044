/*
 * Declares the abstract accessors for an entry's name, sizes, query, display texts, remote flag
 * and busy marker, which FileInfo implements over its fields.
 */
package com.fenbemex.fileinfo;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FileInfoBase {

	public abstract boolean isRemote();

	public abstract String getName();

	public abstract long getSize();

	public abstract long getExtraSize();

	public abstract String getQuery();

	public abstract String getDescription();

	public abstract String getSubtitle();

	public abstract String getDetail();

	public abstract AtomicBoolean getBusy();
}
