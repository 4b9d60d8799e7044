/*
 * Wraps the archive add-on: each public method forwards a method name, its parameter types and the
 * arguments to BaseAddon.callMethod. The nested interfaces describe callback objects passed
 * across, such as the OpenListener given to openArchive. openArchive and close2 are synchronized
 * on this instance, while getProperty, getStream and detectCharset are not.
 */
package com.fenbemex.addons;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Archive extends BaseAddon
{
	public final Object getProperty(Object object, int index, int propertyId) throws NoSuchMethodException
	{
		return callMethod("getProperty", new Class[] { Object.class, Integer.TYPE, Integer.TYPE }, new Object[] { object, index, propertyId });
	}

	public final InputStream getStream(Object arc, int i, long offset, String passwd) throws NoSuchMethodException
	{
		return (InputStream) callMethod("getStream", new Class[] { Object.class, Integer.TYPE, Long.TYPE, String.class },
				new Object[] { arc, i, offset, passwd });
	}

	public final synchronized Object openArchive(String ext, String secret, String path, OpenListener i) throws NoSuchMethodException
	{
		// The lowercase copy is only used for the check; any extension other than cbr is forwarded
		// with its original case, so "ZIP" stays "ZIP" while "CBR" becomes "rar".
		String ext2 = ext.toLowerCase();
		// comic book RAR archives are opened as plain RAR
		if (ext2.equals("cbr"))
		{
			ext = "rar";
		}
		return callMethod("openArchive", new Class[] { String.class, String.class, String.class, Object.class },
				new Object[] { ext, secret, path, i });
	}

	public final String detectCharset(byte[] bytes)
	{
		try
		{
			String print = (String) callMethod("detectCharset", new Class[] { byte[].class }, new Object[] { bytes });
			// ASCII results count as no detection, so "US-ASCII" or "ascii" yield null while a
			// name such as "UTF-8" is returned as given.
			if (print != null && ("us-ascii".equalsIgnoreCase(print) || "ascii".equalsIgnoreCase(print)))
				print = null;
			return print;
		}
		catch (Throwable th)
		{
			// Any failure, including a missing add-on method or a result that is not a String,
			// also yields null.
			return null;
		}
	}

	public final synchronized void close2(Object object)
	{
		if (object == null)
			return;
		try
		{
			// A null handle is skipped above and any Throwable while closing is ignored, so close2
			// never throws.
			callMethod("close", new Class[] { Object.class }, new Object[] { object });
		}
		catch (Throwable th)
		{
		}
	}

	public interface InStreamListener
	{
		void close();

		long getFilePointer();

		InputStream getInputStream(String secret);

		long length();

		int read(byte[] b, int off, int len) throws IOException;

		void seek(long pos) throws IOException;

		void setLength(long length);

		void write(byte[] b, int off, int len);
	}

	public interface OpenListener
	{
		InStreamListener getListener(String path);
	}

	public interface OutputListener
	{
		OutputStream getOutputStream(String str, boolean set);
	}

	public interface OutStreamListener
	{
		InputStream getInputStream(String name);

		DataOutput getOutputStream(int i) throws IOException;
	}

	@Override
	protected final AddonRegistry.AddonDescriptor getAddonDescriptor()
	{
		return AddonRegistry.archiveAddon;
	}

	@Override
	protected final String getEntryClassName()
	{
		return AddonRegistry.archiveAddon.packageName + ".Archive";
	}
}
