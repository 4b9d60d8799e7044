package com.fenbemex.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the open PDF to the system print service as it is; the service lays out its pages.
 */
final class PrintAction implements Runnable {
	private final EBookReaderActivity activity;

	PrintAction(EBookReaderActivity activity) {
		this.activity = activity;
	}

	/** Copies the file into the print job's output. */
	static final class FileDocumentAdapter extends PrintDocumentAdapter {
		private final FileInfo file;

		FileDocumentAdapter(FileInfo file) {
			this.file = file;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
				LayoutResultCallback callback, Bundle extras) {
			if (cancel.isCanceled()) {
				callback.onLayoutCancelled();
				return;
			}
			callback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName())
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(), false);
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
				WriteResultCallback callback) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = file.openStream(0L);
				out = new FileOutputStream(destination.getFileDescriptor());
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) > 0 && !cancel.isCanceled()) {
					out.write(buffer, 0, read);
				}
				if (cancel.isCanceled()) {
					callback.onWriteCancelled();
				} else {
					callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
				}
			} catch (Throwable th) {
				callback.onWriteFailed(PathUtils.getErrorMessage(th));
			} finally {
				CommonUtils.closeQuietly(out);
				CommonUtils.closeQuietly(in);
			}
		}
	}

	@Override
	public final void run() {
		FileInfo file = activity.fileInfo;
		if (file == null) {
			return;
		}
		activity.runOnUiThread(() -> {
			try {
				PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
				manager.print(file.getName(), new FileDocumentAdapter(file), new PrintAttributes.Builder().build());
			} catch (Throwable th) {
				DebugLog.logErrorException("EBookReaderActivity", th);
				AppUtils.postToast(PathUtils.getErrorMessage(th));
			}
		});
	}
}
