/*
 * Feeds files to the Android media scanner on a worker thread that starts only once a
 * MediaScannerConnection is connected. enqueue puts items on pendingScans and wakes the thread;
 * run polls them one at a time and hands each to scanItem, which scans local paths directly and,
 * for remote items when recursive is set, walks their children. The thread waits up to twelve
 * seconds for new work, then disconnects and stops.
 */
package app.util;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService.ItemFilter;
import com.fenbemex.resources.MediaStoreHelper;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaScanner extends WorkerThread implements MediaScannerConnection.MediaScannerConnectionClient
{

    private final MediaScannerConnection        connection;
    private final LinkedBlockingQueue<FileInfo> pendingScans = new LinkedBlockingQueue<FileInfo>( );
    public boolean                              running;
    private boolean                             recursive;

    public MediaScanner(FileInfo mi, boolean recursive)
    {
        this.recursive = recursive;
        running = true;

        // Queued before connecting, so the thread finds work as soon as it starts.
        enqueue( mi );

        connection = new MediaScannerConnection( CommonUtils.appContext, this );
        connection.connect( );
    }

    private void scanItem(final FileInfo fu, boolean scanChildren)
    {
        if( !fu.remote )
        {
            // Local items always get a path scan: below API 19 through the scan broadcast, from
            // API 19 through the connection.
            scanPath( fu.path, AndroidVersion.atLeastSdk19( ) );
        }

        final AtomicBoolean found = new AtomicBoolean( false );
        if( scanChildren )
        {
            try
            {
                // If not existed, scan in deep
                if( fu.provider.getFileInfo( fu.path + "/.nomedia" ) == null )
                {
                    // The filter scans each child as a side effect and returns false, so
                    // listSorted collects nothing; children that are remote themselves are walked
                    // recursively.
                    fu.listSorted( new ItemFilter( ) {

                        @Override
                        public boolean acceptItem(FileInfo item)
                        {
                            if( !found.get( ) )
                            {
                                // found records that the listing yielded at least one child.
                                found.set( true );
                            }

                            scanItem( item, item.remote );

                            return false;
                        }
                    } );
                }
            }
            catch( Throwable e )
            {
                DebugLog.logWtfTag( "MS", e + "" );
            }
        }

        // A remote item that produced no children is registered directly: through
        // MediaStoreHelper.insertMedia on API 11+, otherwise by a path scan.
        if( fu.remote && !found.get( ) )
        {
            if( AndroidVersion.atLeastSdk11( ) )
            {
                MediaStoreHelper.insertMedia( fu );
            }
            else
            {
                scanPath( fu.path, AndroidVersion.atLeastSdk19( ) );
            }
        }
    }

    private void scanPath(String path, boolean forced)
    {
        try
        {
            if( !forced )
            {
                CommonUtils.appContext.sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, //
                        Uri.fromFile( new File( path ) ) ) );
            }
            else
            {
                connection.scanFile( path, null );
            }
        }
        catch( Throwable e )
        {
            DebugLog.logWarnException( "STOR_ADD", e );
        }
    }

    public void enqueue(FileInfo fu)
    {
        DebugLog.logInfo( "Scan media " + fu );

        synchronized( pendingScans )
        {
            pendingScans.add( fu );
            // notify wakes run if it is inside wait on the same monitor.
            pendingScans.notify( );
        }
    }

    @Override
    public void onMediaScannerConnected()
    {
        // Starting only from NEW keeps a repeated connect callback from calling start on a thread
        // that already ran, which Thread rejects with an exception.
        if( getState( ).equals( State.NEW ) )
        {
            start( );
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {

    }

    @Override
    public void run()
    {
        try
        {
            while( !isInterrupted( ) )
            {
                FileInfo fu = null;

                synchronized( pendingScans )
                {
                    if( pendingScans.isEmpty( ) )
                    {
                        DebugLog.logInfo( "Scanner waiting..." );

                        try
                        {
                            // Waits up to 12 seconds; a notify from enqueue ends the wait early.
                            pendingScans.wait( 1000 * 12 );
                        }
                        catch( Exception e )
                        {
                        }
                    }

                    if( pendingScans.isEmpty( ) )
                    {
                        // Still empty after the wait means no new work arrived, so the worker
                        // exits.
                        break;
                    }
                    fu = pendingScans.poll( );
                }

                if( fu != null )
                {
                    // Children are walked only for remote items and only when recursive was
                    // requested.
                    scanItem( fu, fu.remote && recursive );
                }
            }
        }
        finally
        {
            // The connection is released and running cleared however the loop ends, including on
            // an exception.
            connection.disconnect( );
            running = false;
            interrupt( );
        }

        DebugLog.logInfo( "Scanner finished." );
    }
}
