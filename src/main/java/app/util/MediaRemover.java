/*
 * Removes MediaStore entries for files and folders that no longer exist on disk, on a background
 * thread. The constructor queues the first path and starts the thread, and enqueueRemoval can add
 * more paths while it runs. Each pass of run snapshots both pending lists under the filePaths
 * lock, deletes rows for missing files in OR-joined batches, then deletes folder rows together
 * with everything under them, and sleeps three seconds. The thread ends after the first pass that
 * finds both lists empty, and running turns false at that point.
 */
package app.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.MediaStoreHelper;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class MediaRemover extends WorkerThread
{

    /**
     * Volatile so other threads see the false written in run's finally block.
     */
    public volatile boolean     running;

    private final List<String>  filePaths   = new ArrayList<String>( );
    private final List<String>  folderPaths = new ArrayList<String>( );

    public MediaRemover(String path, boolean isFolder)
    {
        running = true;

        // Queued before start so the first pass of run is sure to see a path.
        enqueueRemoval( path, isFolder );

        start( );
    }

    private static void removeFilesFromMedia(final AbstractList<String> filesPath)
    {
        // Any exception ends the whole method, so later batches are not attempted.
        try
        {
            int total = 0;

            StringBuilder sb = new StringBuilder( );
            List<String> argList = new ArrayList<String>( );
            int inCount = 0;

            for( String path : filesPath )
            {
                total++;

                // Paths that still exist are skipped but still counted in total, so the final
                // flush happens at the last element.
                if( !FileSystemProvider.exists( new File( path ) ) )
                {
                    if( sb.length( ) > 0 )
                    {
                        sb.append( " OR " );
                    }

                    sb.append( MediaStore.MediaColumns.DATA + "=?" );
                    argList.add( path );
                    inCount++;
                }

                // Delete in batches of at most 40 paths
                if( total >= filesPath.size( ) || inCount >= 40 )
                {
                    // A batch with no missing paths is skipped. With 100 missing paths the flushes
                    // hold 40, 40 and 20 bindings; total reaching the list size flushes the
                    // remainder.
                    if( sb.length( ) > 0 )
                    {
                        deleteFromMediaStore( sb.toString( ), argList.toArray( new String[argList.size( )] ) );
                    }

                    inCount = 0;
                    sb = new StringBuilder( );
                    argList.clear( );
                }
            }
        }
        catch( Exception e )
        {
        }
    }

    private static void removeFoldersFromMedia(List<String> foldersPath)
    {
        for( String path : foldersPath )
        {
            if( !FileSystemProvider.exists( new File( path ) ) )
            {
                try
                {
                    deleteFromMediaStore( MediaStore.MediaColumns.DATA + " GLOB ?", new String[] { escapeGlob( path ) + "/*" } ); // Inner
                    deleteFromMediaStore( MediaStore.MediaColumns.DATA + "=?", new String[] { path } ); // Folder
                }
                catch( Exception e )
                {
                }
            }
        }
    }

    private static String escapeGlob(String s)
    {
        StringBuilder sb = new StringBuilder( );
        for( char c : s.toCharArray( ) )
        {
            // Wrapping a GLOB metacharacter in brackets makes it a one-character class matching
            // itself, e.g. "a*b" becomes "a[*]b".
            if( c == '*' || c == '?' || c == '[' )
            {
                sb.append( '[' ).append( c ).append( ']' );
            }
            else
            {
                sb.append( c );
            }
        }
        return sb.toString( );
    }

    private static boolean deleteFromMediaStore(String where, String[] args)
    {
        ContentResolver resolver = CommonUtils.appContext.getContentResolver( );
        int a, v, i, f;

        // The same condition is applied to the audio, video and image tables, and on API 11+ to
        // the generic files table when MediaStoreHelper provides its URI.
        a = resolver.delete( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, args );
        v = resolver.delete( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, args );
        i = resolver.delete( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, args );

        if( AndroidVersion.atLeastSdk11( ) )
        {
            Uri files = MediaStoreHelper.mediaFilesUri( );
            if( files != null )
            {
                f = resolver.delete( files, where, args );
            }
            else
            {
                f = 0;
            }
        }
        else
        {
            f = 0;
        }

        // True when any table lost at least one row.
        return a + v + i + f > 0;
    }

    public void enqueueRemoval(String path, boolean isFolder)
    {
        DebugLog.logInfo( "Remove media " + path );

        // filePaths is the one lock guarding both lists, shared with run.
        synchronized( filePaths )
        {
            if( isFolder )
            {
                folderPaths.add( path );
            }
            else
            {
                filePaths.add( path );
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            loop: while( !isInterrupted( ) )
            {
                AbstractList<String> filesPath = null;
                List<String> foldersPath = null;

                synchronized( filePaths )
                {
                    // Both lists are copied and cleared together so paths enqueued during
                    // processing wait for the next pass.
                    if( !filePaths.isEmpty( ) || !folderPaths.isEmpty( ) )
                    {
                        filesPath = new ArrayList<String>( );
                        filesPath.addAll( filePaths );
                        filePaths.clear( );

                        foldersPath = new ArrayList<String>( );
                        foldersPath.addAll( folderPaths );
                        folderPaths.clear( );
                    }
                    else
                    {
                        // Ending here leaves running false; paths queued afterwards are not
                        // processed by this thread.
                        break loop;
                    }
                }

                removeFilesFromMedia( filesPath );
                removeFoldersFromMedia( foldersPath );

                // Paths enqueued during the three-second pause are handled together in the next
                // pass.
                AppUtils.sleep( 3000 );
            }
        }
        finally
        {
            running = false;
            interrupt( );
        }

        DebugLog.logInfo( "Removing media finished." );
    }
}
