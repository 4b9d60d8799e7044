// Stand-in for the support library's DocumentFile over a document tree (obfuscated as
// android.a.c.d.a): a file or folder of a Storage Access Framework tree, reached through
// DocumentsContract and the content resolver.
package android.a.c.d;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

public final class a_2 {

	/** Called for each child while a folder is listed; returning true stops the listing there. */
	public interface a_3 {
		boolean a(a_2 child);
	}

	private final Context context;
	private Uri uri;

	private a_2(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	/** fromTreeUri(context, treeUri): the folder at the root of a granted tree. */
	public static a_2 b(Context context, Uri treeUri) {
		return new a_2(context, documentUri(treeUri));
	}

	/**
	 * The document of a tree document uri whose id was extended with a relative path, as
	 * ".../tree/primary%3A/document/primary%3A" + "Download%2Fa.txt".
	 */
	public static a_2 c(Context context, Uri uri) {
		return new a_2(context, documentUri(uri));
	}

	/** A document uri under a tree is kept; a bare tree uri gives the document at the tree's root. */
	private static Uri documentUri(Uri uri) {
		java.util.List<String> path = uri.getPathSegments();
		if (path.size() >= 4 && "tree".equals(path.get(0)) && "document".equals(path.get(2))) {
			return uri;
		}
		return DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
	}

	/** getUri */
	public Uri a() {
		return uri;
	}

	/** getName */
	public String b() {
		return queryString(Document.COLUMN_DISPLAY_NAME);
	}

	/** isDirectory */
	public boolean c() {
		return Document.MIME_TYPE_DIR.equals(queryString(Document.COLUMN_MIME_TYPE));
	}

	/** lastModified, in ms */
	public long d() {
		return queryLong(Document.COLUMN_LAST_MODIFIED);
	}

	/** length, in bytes */
	public long e() {
		return queryLong(Document.COLUMN_SIZE);
	}

	/** canRead */
	public boolean f() {
		return !TextUtils.isEmpty(queryString(Document.COLUMN_MIME_TYPE));
	}

	/** canWrite */
	public boolean g() {
		String type = queryString(Document.COLUMN_MIME_TYPE);
		if (TextUtils.isEmpty(type)) {
			return false;
		}
		int flags = (int) queryLong(Document.COLUMN_FLAGS);
		if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
			return true;
		}
		if (Document.MIME_TYPE_DIR.equals(type)) {
			return (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
		}
		return (flags & Document.FLAG_SUPPORTS_WRITE) != 0;
	}

	/** delete */
	public boolean h() {
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			return false;
		}
	}

	/** exists */
	public boolean i() {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			close(c);
		}
	}

	/** createFile(mimeType, displayName), in this folder; null when the provider refuses. */
	public a_2 a(String mimeType, String displayName) {
		try {
			Uri child = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
			return child != null ? new a_2(context, child) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** findFile(displayName): the child of this folder with that name, or null. */
	public a_2 a(final String displayName) {
		return a(new a_3() {
			@Override
			public boolean a(a_2 child) {
				return displayName.equals(child.b());
			}
		});
	}

	/** moveDocument from the sourceParent folder into targetParent. */
	public boolean a(Uri sourceParent, Uri targetParent) {
		try {
			Uri moved = DocumentsContract.moveDocument(context.getContentResolver(), uri, sourceParent, targetParent);
			if (moved != null) {
				uri = moved;
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/** renameTo(displayName) */
	public boolean b(String displayName) {
		try {
			Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
			if (renamed != null) {
				uri = renamed;
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/** Lists the children of this folder until the callback returns true; returns that child or null. */
	public a_2 a(a_3 callback) {
		ContentResolver resolver = context.getContentResolver();
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		Cursor c = null;
		try {
			c = resolver.query(children, new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null);
			while (c != null && c.moveToNext()) {
				a_2 child = new a_2(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)));
				if (callback.a(child)) {
					return child;
				}
			}
		} catch (Exception ignored) {
		} finally {
			close(c);
		}
		return null;
	}

	private String queryString(String column) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
		} catch (Exception e) {
			return null;
		} finally {
			close(c);
		}
	}

	private long queryLong(String column) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			close(c);
		}
	}

	private static void close(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}
}
