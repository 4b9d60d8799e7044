/*
 * Reads and inspects media tags through the tagger add-on's Commands entry class, forwarding each
 * call by name through BaseAddon.callMethod. Files are never handed over as FileInfo: readTag and
 * getArtwork wrap theirs in a new FileInfoListener, whose public methods expose names, paths,
 * streams, URIs and file operations backed by that FileInfo. Tag objects stay opaque Objects on
 * this side. readTag, getValues, getTag and getTypeAndArtwork let NoSuchMethodException through,
 * while hasData, supportsExtract, isVideo and getArtwork turn any failure into false or null.
 */
package com.fenbemex.addons;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PathUtils;
import app.util.StreamUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.providers.FileProvider;
import com.fenbemex.stream.server.StreamServer;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Tagger extends BaseAddon
{
        private static String TAG = "TAGGER";

        @Override
        protected final AddonRegistry.AddonDescriptor getAddonDescriptor()
        {
                return AddonRegistry.taggerAddon;
        }

        @Override
        protected final String getEntryClassName()
        {
                return AddonRegistry.taggerAddon.packageName + ".Commands";
        }

        public final Object readTag(FileInfo info) throws NoSuchMethodException
        {
                Object readTag;
                // Only an mp3 extension, in any case such as "MP3", uses read2, which also
                // receives the provider type; other files use read, and both get 0 as the final
                // int. info.extension must not be null.
                if (info.extension.equalsIgnoreCase("mp3"))
                {
                        readTag = callMethod("read2", new Class[] { Object.class, Integer.TYPE, Integer.TYPE }, new Object[] { new FileInfoListener(info), info.getProviderType(), 0 });
                }
                else
                {
                        readTag = callMethod("read", new Class[] { Object.class, Integer.TYPE }, new Object[] { new FileInfoListener(info), 0 });
                }
                if (readTag == null)
                {
                        // A null tag becomes a NullPointerException with message READ_TAG, so a
                        // successful return is never null.
                        throw new NullPointerException("READ_TAG");
                }
                return readTag;
        }

        public final boolean hasData(Object obj)
        {
                try
                {
                        // A missing method, a failure inside the add-on or a null result that
                        // cannot unbox all give false, as in supportsExtract and isVideo.
                        return (Boolean) callMethod("hasData", new Class[] { Object.class }, new Object[] { obj });
                }
                catch (Throwable th)
                {
                        return false;
                }
        }

        public final Bitmap getArtwork(FileInfo info, int size, boolean save)
        {
                try
                {
                        return (Bitmap) callMethod("getArtworkFast", new Class[] { Object.class, Integer.TYPE, Boolean.TYPE },
                                        new Object[] { new FileInfoListener(info), size, save });
                }
                catch (Throwable e)
                {
                        // Failures are logged under TAG with PathUtils' message and produce no
                        // artwork.
                        DebugLog.logErrorTag(TAG, PathUtils.getErrorMessage(e));
                        return null;
                }
        }

        public final String[] getValues(Object tag) throws NoSuchMethodException
        {
                // A result that is not a String array throws ClassCastException, which is not
                // caught here.
                return (String[]) callMethod("getValues", new Class[] { Object.class }, new Object[] { tag });
        }

        public final Object getTag(Object tagFile) throws NoSuchMethodException
        {
                return callMethod("getTag", new Class[] { Object.class }, new Object[] { tagFile });
        }

        public final Object[] getTypeAndArtwork(Object tag) throws NoSuchMethodException
        {
                return (Object[]) callMethod("getTypeAndArtwork", new Class[] { Object.class }, new Object[] { tag });
        }

        /**
         * Whether the add-on can extract the embedded data (attachments) of the target.
         */
        public final boolean supportsExtract(Object tagFile)
        {
                try
                {
                        return (Boolean) callMethod("supportsExtract", new Class[] { Object.class }, new Object[] { tagFile });
                }
                catch (Throwable th)
                {
                        return false;
                }
        }

        public final boolean isVideo(Object tagFile)
        {
                try
                {
                        return (Boolean) callMethod("isVideo", new Class[] { Object.class }, new Object[] { tagFile });
                }
                catch (Throwable th)
                {
                        return false;
                }
        }

        public class FileInfoListener
        {
                /**
                 * Not final: size() may replace it with the parent, after which every method of
                 * this listener works on that parent.
                 */
                private FileInfo fileInfo;

                public FileInfoListener(FileInfo linfo)
                {
                        this.fileInfo = linfo;
                }

                /**
                 * Integer
                 */
                public int buffer()
                {
                        // Returns the provider type, the same value readTag passes to read2 for
                        // mp3 files.
                        return fileInfo.getProviderType();
                }

                public byte[] bytes(long offset)
                {
                        // Opens a stream through stream(offset) and hands it to
                        // StreamUtils.readBytes along with the provider type from buffer(), 0L and
                        // true.
                        return StreamUtils.readBytes(stream(offset), buffer(), 0L, true);
                }

                /**
                 * Boolean
                 */
                public boolean canWrite()
                {
                        return fileInfo.writable;
                }

                /**
                 * Uri
                 */
                public Uri contentPath()
                {
                        return FileProvider.buildUri(fileInfo);
                }

                /**
                 * String prefix, String ext, String directory
                 */
                public Object createTempFile(String prefix, String suf, String dir) throws IOException
                {
                        try
                        {
                                // The file name is prefix, the current time in milliseconds and
                                // suf concatenated, then joined under dir by AppUtils.joinPath;
                                // prefix "tag" and suf ".tmp" at millisecond 1234 give
                                // "tag1234.tmp". Two calls with the same arguments in the same
                                // millisecond produce the same name.
                                return new FileInfoListener(FileOperations.createFile(
                                                AppUtils.joinPath(dir, prefix + System.currentTimeMillis() + "" + suf), 0));
                        }
                        catch (Throwable e)
                        {
                                // Any failure, checked or not, is rethrown as an IOException
                                // carrying only PathUtils' message for it.
                                throw new IOException(PathUtils.getErrorMessage(e));
                        }
                }

                /**
                 * byte[]buffer, String type, int size
                 */
                public Bitmap decodeBytes(byte[] buffer, String type, int size)
                {
                        // The TIFF flag is set only when type equals image/tiff ignoring case;
                        // size is passed through to decodeBytesSquare, and a null result yields
                        // null.
                        LoadResult<Bitmap> bm = ImageUtils.decodeBytesSquare(buffer, size, "image/tiff".equalsIgnoreCase(type));
                        if (bm != null)
                        {
                                return bm.getValue();
                        }
                        return null;
                }

                /**
                 * boolean
                 */
                public boolean delete()
                {
                        return fileInfo.delete();
                }

                /**
                 * boolean
                 */
                public boolean directory()
                {
                        return fileInfo.remote;
                }

                /**
                 * boolean
                 */
                public boolean exists()
                {
                        return fileInfo.getParent() != null;
                }

                /**
                 * String
                 */
                public String extension()
                {
                        return fileInfo.extension;
                }

                /**
                 * Uri
                 */
                public Uri httpLink()
                {
                        return StreamServer.getInstance().getUri(fileInfo);
                }

                /**
                 * long
                 */
                public long lastModified()
                {
                        return fileInfo.size;
                }

                /**
                 * String
                 */
                public String mimeType()
                {
                        return fileInfo.getMimeType();
                }

                /**
                 *
                 * Type String
                 */
                public String name()
                {
                        return fileInfo.getName();
                }

                /**
                 * Object String component
                 */
                public Object newFile(String path)
                {
                        // Resolves path on the same provider as this file and wraps the result in
                        // a new listener; the false flag here differs from the true used by
                        // parentFile.
                        return new FileInfoListener(FileInfo.create(this.fileInfo.provider, path, false));
                }

                /**
                 * String
                 */
                public void notifyFileCreated(String path)
                {
                        // Looks the path up again through FileOperations.findInfo and passes the
                        // resulting FileInfo to MediaNotifier.notifyAdded.
                        MediaNotifier.notifyAdded(FileOperations.findInfo(path));
                }

                public Object outputStream()
                {
                        // Opens the output stream with false for its flag and returns it typed as
                        // Object.
                        return this.fileInfo.openOutputStream(false);
                }

                /**
                 *
                 * Type String
                 */
                public String parent()
                {
                        return this.fileInfo.getParentPath();
                }

                /**
                 * Object
                 */
                public Object parentFile()
                {
                        // Builds a FileInfo for the parent path on the same provider, passing
                        // true, and wraps it in a new listener.
                        return new FileInfoListener(FileInfo.create(this.fileInfo.provider, this.fileInfo.getParentPath(), true));
                }

                /**
                 *
                 * Type String
                 */
                public String path()
                {
                        return fileInfo.path;
                }

                public Object randomAccessFile(String buffer) throws FileNotFoundException
                {
                        try
                        {
                                // Any failure opening the entry becomes a FileNotFoundException
                                // with no message, so the original cause is not passed on.
                                return fileInfo.openEntry(buffer);
                        }
                        catch (Throwable th)
                        {
                                throw new FileNotFoundException();
                        }
                }

                /**
                 * renameTo String newName
                 */
                public boolean renameTo(String newName)
                {
                        try
                        {
                                // Succeeds only when the provider's renameFile returns a non-null
                                // result; a null result or any exception gives false.
                                if (fileInfo.provider.renameFile(fileInfo, newName) != null)
                                {
                                        return true;
                                }
                        }
                        catch (Throwable th)
                        {
                        }
                        return false;
                }

                /**
                 * Boolean long modifiedTime
                 */
                public boolean setLastModified(long newTime)
                {
                        try
                        {
                                // Forwards newTime with false as the third argument; any failure
                                // is reported as false.
                                return fileInfo.provider.setLastModified(fileInfo, newTime, false);
                        }
                        catch (Throwable e)
                        {
                        }
                        return false;
                }

                /**
                 * long
                 */
                public long size()
                {
                        // When a parent exists, this listener switches to wrapping the parent and
                        // returns the parent's extraSize, so every later path() or name() call
                        // describes the parent. With no parent it returns 0 and keeps the current
                        // file.
                        FileInfo parent = fileInfo.getParent();
                        if (parent != null)
                        {
                                this.fileInfo = parent;
                                return fileInfo.extraSize;
                        }
                        return 0;
                }

                /**
                 * InputStream long len
                 */
                public InputStream stream(long len)
                {
                        // Opens the wrapped file's stream through openStream(len); bytes(offset)
                        // reads through this method too.
                        return fileInfo.openStream(len);
                }
        }
}
