/*
 * Answers Android API-level questions from a lazily cached SDK number so callers can branch on
 * platform features. getSdkInt reads Build.VERSION through reflection, falling back from SDK_INT
 * to the older string field SDK, and each atLeastSdkN check compares against that cached value.
 * hasMediaStoreOtherFile caches its own probe result in an AtomicBoolean after the first call, and
 * getAvailableMemoryText reports heap headroom as text.
 */
package app.util;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AndroidVersion
{

    private static AtomicBoolean otherFileSupported;

    private static int           sdkLevel;

    public static boolean hasMediaStoreOtherFile()
    {
        if( otherFileSupported == null )
        {
            otherFileSupported = new AtomicBoolean( false );

            // The class probe runs only below API 11; on API 11 and later the flag stays false
            // without the class being looked up.
            if( !atLeastSdk11( ) )
            {
                try
                {
                    Class.forName( "android.provider.MediaStore$OtherFile" );
                    otherFileSupported.set( true );
                }
                catch( Throwable e )
                {
                }
            }
        }

        return otherFileSupported.get( );
    }

    public static boolean atLeastSdk7()
    {
        return getSdkInt( ) >= 7;
    }

    public static boolean atLeastSdk8()
    {
        return getSdkInt( ) >= 8;
    }

    public static boolean atLeastSdk9()
    {
        return getSdkInt( ) >= 9;
    }

    public static boolean atLeastSdk10()
    {
        return getSdkInt( ) >= 10;
    }

    public static boolean atLeastSdk11()
    {
        return getSdkInt( ) >= 11;
    }

    public static boolean atLeastSdk14()
    {
        return getSdkInt( ) >= 14;
    }

    public static boolean atLeastSdk15()
    {
        return getSdkInt( ) >= 15;
    }

    public static boolean atLeastSdk16()
    {
        return getSdkInt( ) >= 16;
    }

    public static boolean atLeastSdk17()
    {
        return getSdkInt( ) >= 17;
    }

    public static boolean atLeastSdk19()
    {
        return getSdkInt( ) >= 19;
    }

    public static boolean atLeastSdk21()
    {
        return getSdkInt( ) >= 21;
    }

    public static boolean atLeastSdk23()
    {
        // Also true when the build codename is "MNC", even if the reported SDK number is below 23.
        return getSdkInt( ) >= 23 || "MNC".equals(Build.VERSION.CODENAME);
    }

    public static boolean atLeastSdk24()
    {
        return getSdkInt( ) >= 24;
    }

    public static boolean atLeastSdk25() {
        return getSdkInt() >= 25;
    }

    public static boolean atLeastSdk26() {
        return getSdkInt() >= 26;
    }

    public static int getSdkInt()
    {
        // A stored -1 from a failed lookup is also <= 0, so a failure is retried on every call
        // instead of being cached.
        if( sdkLevel <= 0 )
        {
            try
            {
                final Field field = Class.forName( "android.os.Build$VERSION" ).getField( "SDK_INT" );
                // SDK_INT is static, so the object passed to getInt is ignored.
                sdkLevel = field.getInt( field );
            }
            catch( Exception e )
            {
                try
                {
                    final Field field1 = Class.forName( "android.os.Build$VERSION" ).getField( "SDK" );
                    // The fallback field holds the level as a string, hence the parse; a
                    // non-numeric value lands in the catch below.
                    sdkLevel = Integer.parseInt( (String) field1.get( field1 ) );
                }
                catch( Exception ex )
                {
                    sdkLevel = 0 - 1;
                }
            }
        }

        return sdkLevel;
    }

    public static String getAvailableMemoryText()
    {
        // Reports maxMemory minus totalMemory, the room the heap may still grow into, in whole MiB
        // by integer division; for example 256 MiB max and 100 MiB total give "Available memory >
        // 156 MiB". Free space inside the current heap is not counted.
        return "Available memory > " + ( Runtime.getRuntime( ).maxMemory( ) - Runtime.getRuntime( ).totalMemory( ) ) / ( 1024 * 1024 ) + " MiB";
    }
}
