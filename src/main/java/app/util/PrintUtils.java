package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenbemex.fileinfo.FileInfo;

import java.io.FileOutputStream;

/**
 * Sends a picture or a text to the system print service, from the activity in front.
 */
@TargetApi(19)
public final class PrintUtils {

	/** Holds the web view used for printing text until its page has loaded. */
	private static WebView printWebView;

	/**
	 * Prints the bitmap on one page of the given size, scaled to fit and centred.
	 */
	public static void printBitmap(final Bitmap bitmap, final String jobName, final PrintAttributes.MediaSize mediaSize) {
		final Activity activity = CommonUtils.activity;
		PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(mediaSize)
				.setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
		PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
		manager.print(jobName, new PrintDocumentAdapter() {
			private PrintAttributes current;

			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
					LayoutResultCallback callback, Bundle extras) {
				current = newAttributes;
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName).setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
						.setPageCount(1).build();
				callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
				PrintedPdfDocument pdf = new PrintedPdfDocument(activity, current);
				try {
					PdfDocument.Page page = pdf.startPage(0);
					Canvas canvas = page.getCanvas();
					RectF content = new RectF(page.getInfo().getContentRect());
					float scale = Math.min(content.width() / bitmap.getWidth(), content.height() / bitmap.getHeight());
					float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
					float left = content.left + (content.width() - w) / 2, top = content.top + (content.height() - h) / 2;
					canvas.drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), null);
					pdf.finishPage(page);
					FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
					try {
						pdf.writeTo(out);
					} finally {
						CommonUtils.closeQuietly(out);
					}
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (Exception e) {
					callback.onWriteFailed(e.getMessage());
				} finally {
					pdf.close();
				}
			}
		}, attributes);
	}

	/**
	 * Prints the text of a document, laid out as preformatted text by a web view; the job is
	 * named after the document.
	 */
	public static void print(final FileInfo document, CharSequence text) {
		final Activity activity = CommonUtils.activity;
		final WebView webView = new WebView(activity);
		printWebView = webView;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
				String name = document.getName();
				manager.print(name, view.createPrintDocumentAdapter(name), new PrintAttributes.Builder().build());
				printWebView = null;
			}
		});
		String html = "<html><body><pre style=\"white-space:pre-wrap\">" + Html.escapeHtml(text) + "</pre></body></html>";
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
