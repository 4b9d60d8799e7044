/*
 * Static helpers for paths, URIs, error text and list styling. Path classification rests on
 * isLocalPath, which isRemotePath, allLocal and isApkPath build on; getFileName and getExtension
 * split names and back the numbered-copy builders, which insert an index before the extension
 * through insertIndex and formatIndex. setEdgeGlowColor and applyEdgeColor tint a scrolling list's
 * overscroll glows by a method chosen per API level, and splitByPattern keeps compiled regexes in
 * a shared cache.
 */
package app.util;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EdgeEffect;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class PathUtils
{

    /**
     * True when Build.PRODUCT is "google_sdk" or "sdk"; stays false if the reflective read fails.
     */
    public static final boolean isEmulator;

    private static Map<String, Pattern> patternCache;

    static
    {
        boolean emulator = false;
        try
        {
            final Class SystemProperties = Thread.currentThread( ).getContextClassLoader( ).loadClass( "android.os.Build" );
            final Field field = SystemProperties.getField( "PRODUCT" );
            String name = (String) field.get( null );

            emulator = "google_sdk".equals( name ) || "sdk".equals( name );
        }
        catch( Exception ex )
        {
        }
        isEmulator = emulator;
    }

    public static void setEdgeGlowColor(Object list, int color)
    {
        // Tint all four edge glows
        try
        {
            Object edge;

            // Each glow field is read by reflection; the first failure skips the remaining edges
            // silently.
            edge = Reflection.getFieldValue( list, "mEdgeGlowTop" );
            applyEdgeColor( edge, color );

            edge = Reflection.getFieldValue( list, "mEdgeGlowBottom" );
            applyEdgeColor( edge, color );

            edge = Reflection.getFieldValue( list, "mEdgeGlowRight" );
            applyEdgeColor( edge, color );

            edge = Reflection.getFieldValue( list, "mEdgeGlowLeft" );
            applyEdgeColor( edge, color );
        }
        catch( Throwable e )
        {
        }
    }

    public static String getErrorMessage(Throwable e)
    {
        if( !TextUtils.isEmpty( e.getMessage( ) ) )
        {
            return e.getMessage( );
        }
        else
        {
            return e.toString( );
        }
    }

    /**
     * The message of the innermost cause, which names what really failed.
     */
    public static String getRootMessage(Throwable e)
    {
        // The identity check stops at a throwable that names itself as its cause.
        while( e.getCause( ) != null && e.getCause( ) != e )
        {
            e = e.getCause( );
        }
        return getErrorMessage( e );
    }

    public static String getStackTrace(Throwable e)
    {
        return Log.getStackTraceString( e );
    }

    public static boolean allLocal(Set<String> paths)
    {
        // An empty set counts as all local.
        for( String path : paths )
        {
            if( !isLocalPath( path ) )
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isLocalUri(Uri uri)
    {
        // A null uri is not local; a uri with no scheme, or the file scheme in any case, is.
        return uri != null && ( UriUtils.getScheme( uri ) == null || "file".equalsIgnoreCase( UriUtils.getScheme( uri ) ) );
    }

    public static String describeError(Throwable e)
    {
        if( !TextUtils.isEmpty( e.getMessage( ) ) )
        {
            // Unlike getErrorMessage, prefixes the fully qualified class name, e.g.
            // "java.io.IOException: disk full".
            return e.getClass( ).getName( ) + ": " + e.getMessage( );
        }
        else
        {
            return e.toString( );
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyEdgeColor(Object edge, int color)
    {
        try
        {
            // API 21+ uses EdgeEffect.setColor; API 14 to 20 tints the private mEdge and mGlow
            // drawables read by reflection with SRC_IN, which keeps each drawable's alpha shape
            // and swaps its colour; older levels read the same two drawables from fields a and b
            // of android.a.c.g.d_2.e_2. Any failure is swallowed, leaving the glow untinted.
            if( AndroidVersion.atLeastSdk21( ) )
            {
                EdgeEffect edgeEffect = (EdgeEffect) edge;
                edgeEffect.setColor( color );
            }
            else if( AndroidVersion.atLeastSdk14( ) )
            {
                Drawable mEdge = (Drawable) Reflection.getFieldValue( edge, "mEdge" );
                final Drawable mGlow = (Drawable) Reflection.getFieldValue( edge, "mGlow" );
                mEdge.setColorFilter( color, PorterDuff.Mode.SRC_IN );
                mGlow.setColorFilter( color, PorterDuff.Mode.SRC_IN );
                mEdge.setCallback( null ); // free up any references
                mGlow.setCallback( null ); // free up any references
            }
            else
            {
                Drawable mEdge = ( (android.a.c.g.d_2.e_2) edge ).a;
                final Drawable mGlow = ( (android.a.c.g.d_2.e_2) edge ).b;
                mEdge.setColorFilter( color, PorterDuff.Mode.SRC_IN );
                mGlow.setColorFilter( color, PorterDuff.Mode.SRC_IN );
                mEdge.setCallback( null ); // free up any references
                mGlow.setCallback( null ); // free up any references

            }
        }
        catch( Throwable e )
        {
        }
    }

    public static String[] splitByPattern(String text, String split)
    {
        if( patternCache == null )
        {
            // Created lazily and unsynchronized; it keeps one compiled Pattern per distinct split
            // string for the life of the process.
            patternCache = new HashMap<String, Pattern>( );
        }

        Pattern ptn = patternCache.get( split );

        if( ptn == null )
        {
            ptn = Pattern.compile( split );
            patternCache.put( split, ptn );
        }

        // A limit of -1 keeps trailing empty strings: "a,b," split on "," gives "a", "b" and "".
        String[] parts = ptn.split( text, -1 );
        return parts == null || parts.length == 0 ? new String[] { text } : parts;
    }

    public static String getFileName(final String path)
    {
        if( TextUtils.isEmpty( path ) )
        {
            // Null and empty input come back unchanged.
            return path;
        }

        String newPath = path;

        if( isLocalPath( path ) )
        {
            // The local root has no last segment, so "/" is returned as is.
            if( newPath.equals( "/" ) )
            {
                return newPath;
            }
        }
        else
        {
            Uri uri = UriUtils.parse( path );
            newPath = uri.getEncodedPath( );

            if( TextUtils.isEmpty( newPath ) || "/".equals( newPath ) )
            {
                return uri.getHost( );
            }
        }

        // One trailing slash is dropped so a folder yields its own name: "/sdcard/Music/" gives
        // "Music".
        if( newPath.endsWith( "/" ) )
        {
            newPath = newPath.substring( 0, newPath.length( ) - 1 );
        }

        int index = newPath.lastIndexOf( "/" );
        return index < 0 ? newPath : newPath.substring( index + 1 );
    }

    public static String getExtension(String filename)
    {
        if( filename == null )
        {
            return null;
        }

        if( filename.endsWith( "/" ) )
        {
            filename = filename.substring( 0, filename.length( ) - 1 );
        }

        // The last dot in the whole string is used, so a dot in a parent folder would be picked
        // up; getFileExtension strips the folders first. "archive.tar.gz" gives "gz", and a name
        // with no dot gives an empty string.
        int dot = filename.lastIndexOf( '.' );
        if( dot >= 0 )
        {
            return filename.substring( dot + 1, filename.length( ) );
        }
        else
        {
            return "";
        }
    }

    public static String getFileExtension(String filename)
    {
        return getExtension( getFileName( filename ) );
    }

    private static String formatIndex(int index, String fmt)
    {
        String indexValue;

        if( !TextUtils.isEmpty( fmt ) )
        {
            try
            {
                // fmt receives the index as its one argument, e.g. " - %d" with 3 gives " - 3"; a
                // bad format falls back to the " (3)" style and logs the pattern.
                indexValue = String.format( fmt, index );
            }
            catch( Throwable e )
            {
                indexValue = " (" + index + ")";
                DebugLog.logErrorTag( "AutoNumFormat", fmt + " > " + describeError( e ) );
            }
        }
        else
        {
            indexValue = " (" + index + ")";
        }

        return indexValue;
    }

    private static String insertIndex(String path, String fileExt, int index, String fmt)
    {
        int dot;
        String result;

        String idx = formatIndex( index, fmt );

        if( TextUtils.isEmpty( fileExt ) ) // Folder
        {
            // With no extension the index is appended: "Photos" with 2 gives "Photos (2)".
            result = path + idx;
        }
        else
        {
            // Split ".7z" volumes keep their double extension: "backup.7z.001" with 2 gives
            // "backup (2).7z.001".
            if( "001".equals( fileExt ) && path.toLowerCase( ).endsWith( ".7z.001" ) )
            {
                dot = path.toLowerCase( ).lastIndexOf( ".7z.001" );
                result = path.substring( 0, dot ) + idx + path.substring( dot );
            }
            else
            {
                // Insert index before extension
                dot = path.lastIndexOf( '.' );
                // Here "photo.jpg" with 2 gives "photo (2).jpg"; the extension came from the file
                // name, so the last dot in the path is the one before it.
                result = path.substring( 0, dot ) + idx + "." + fileExt;
            }
        }

        return result;
    }

    public static String buildIndexedName(String fileReplaced, int index, String fmt)
    {
        String fileExt = getExtension( getFileName( fileReplaced ) );
        return insertIndex( fileReplaced, fileExt, index, fmt );
    }

    public static String buildIndexedNameFromPath(String fileReplaced, int index, String fmt)
    {
        // Same computation as buildIndexedName.
        String fileExt = getExtension( getFileName( fileReplaced ) );
        return insertIndex( fileReplaced, fileExt, index, fmt );
    }

    public static boolean isLocalPath(String zipPath)
    {
        if( TextUtils.isEmpty( zipPath ) )
        {
            return false;
        }

        if( zipPath.length( ) >= 7 && zipPath.substring( 0, 7 ).equalsIgnoreCase( "file://" ) )
        {
            return true;
        }

        int firstColon = zipPath.indexOf( "/" );
        if( firstColon >= 2 && zipPath.length( ) > firstColon
                && zipPath.charAt( firstColon - 1 ) == ':' )
        { // A scheme followed by "//" is not a local path
            return zipPath.charAt( firstColon + 1 ) != '/';
        }

        // Anything else, including "/sdcard/a" or a bare name, counts as local.
        return true;
    }

    /**
     * True for a package archive name, ".apk" or the ".mia" form getApkPackageInfo also reads.
     */
    public static boolean isApkPath(String path)
    {
        String ext = getFileExtension( path );
        // Extensions compare case-insensitively, so "App.APK" matches.
        return "apk".equalsIgnoreCase( ext ) || "mia".equalsIgnoreCase( ext );
    }

    public static boolean isRemotePath(String path)
    {
        return !( ( path.length( ) >= 10 && path.substring( 0, 10 ).equalsIgnoreCase( "content://" ) )
                || PathUtils.isLocalPath( path ) );
    }

}
