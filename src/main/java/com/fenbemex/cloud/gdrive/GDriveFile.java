/*
 * Parses one Google Drive file JSON object into a FileInfoBase entry. The two-argument constructor
 * does all the work: it escapes slashes in the name, chooses the parent ID, enlarges the thumbnail
 * link and picks a file extension for types that lack one. The overridden getters then return the
 * fields it set. The no-argument constructor leaves shared and mimeType null and the other fields
 * at their defaults. Static helpers map native Google document types to export MIME types, and map
 * file extensions to type words.
 */
package com.fenbemex.cloud.gdrive;

import android.text.TextUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GDriveFile extends FileInfoBase {
	public String id = "";
	public String version = "";
	private String parentId = "";
	/**
	 * Holds every ID from the parents array in order, but only the first can become parentId.
	 */
	private final List<String> parentIds = new ArrayList<String>();
	/**
	 * Holds the suffix getName appends to non-folder names. It is empty when no suffix applies or
	 * when the name already ends in a matching one.
	 */
	private String extension;
	private String name = "";
	private AtomicBoolean shared;
	private long modifiedTime;
	private long size;
	private String mimeType;
	private boolean folder;
	private String md5Checksum;
	private String thumbnailLink;
	private String webContentLink;

	private static String GOOGLE_APPS_MIME_PREFIX = "application/vnd.google-apps.";

	public GDriveFile() {

	}

	/**
	 * A non-empty overrideParentId is used instead of any parents listed in the object.
	 */
	public GDriveFile(String overrideParentId, JSONObject object) {
		id = object.optString("id");
		version = object.optString("version");
		shared = new AtomicBoolean(object.optBoolean("shared"));
		// Each slash becomes %2F, so "a/b" is stored as "a%2Fb" and the name never contains a
		// slash.
		name = object.optString("name").replace("/", "%2F");
		String modifiedDate = object.optString("modifiedTime");
		modifiedTime = RestUtil.parseDate(modifiedDate, DriveDates.DATE_FORMAT);
		mimeType = object.optString("mimeType");

		// Only the exact folder type counts as a folder. Folders skip the thumbnail, size,
		// checksum and link fields, which stay null or 0.
		folder = "application/vnd.google-apps.folder".equals(mimeType);
		if (!folder) {
			thumbnailLink = object.optString("thumbnailLink");
			// A thumbnail link ending in =s220 has those last five characters replaced by =s320.
			// Other links are kept as they are.
			if (thumbnailLink.endsWith("=s220")) {
				thumbnailLink = thumbnailLink.substring(0, thumbnailLink.length() - 5) + "=s320";
			}

			size = object.optLong("size");
			md5Checksum = object.optString("md5Checksum");
			webContentLink = object.optString("webContentLink");
		}

		final JSONArray jaParents = object.optJSONArray("parents");
		if (jaParents != null) {
			for (int i = 0; i < jaParents.length(); ++i) {
				parentIds.add(jaParents.optString(i));
			}
		}
		// With no override and parents [p1, p2], parentId is p1. With override x it is x. With no
		// parents and a null override it is null here, and the next line turns that into an empty
		// string.
		parentId = parentIds.size() > 0 && TextUtils.isEmpty(overrideParentId) ? parentIds.get(0) : overrideParentId;
		parentId = TextUtils.isEmpty(parentId) ? "" : parentId;

		extension = "";
		// Folders keep an empty extension, and so does a null mimeType, which would otherwise fail
		// the equals calls below.
		if (folder || mimeType == null) {
			return;
		}
		// Endings are checked case-sensitively. A native document named Report gets .docx, and one
		// named Report.DOCX also gets .docx appended. The Word OOXML type is handled like a native
		// document, and types not listed keep an empty extension.
		if (mimeType.equals("application/vnd.google-apps.document")
				|| mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			extension = (name.endsWith(".doc") || name.endsWith(".docx")) ? "" : ".docx";
		} else if (mimeType.equals("application/vnd.google-apps.drawing")) {
			extension = name.endsWith(".png") ? "" : ".png";
		} else if (mimeType.equals("application/vnd.google-apps.presentation")) {
			extension = (name.endsWith(".ppt") || name.endsWith(".pptx")) ? "" : ".pptx";
		} else if (mimeType.equals("application/vnd.google-apps.spreadsheet")) {
			extension = (name.endsWith(".xls") || name.endsWith(".xlsx")) ? "" : ".xlsx";
		} else if (mimeType.equals("application/zip")) {
			extension = name.endsWith(".zip") ? "" : ".zip";
		} else if (mimeType.equals("application/pdf")) {
			extension = name.endsWith(".pdf") ? "" : ".pdf";
		}
	}

	/**
	 * Maps the native document, presentation and spreadsheet types to their OOXML MIME types.
	 * Null, the drawing type and every other type give null.
	 */
	public static String getExportMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		if (mimeType.equals("application/vnd.google-apps.document")) {
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (mimeType.equals("application/vnd.google-apps.presentation")) {
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (mimeType.equals("application/vnd.google-apps.spreadsheet")) {
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else {
			return null;
		}
	}

	@Override
	public String getQuery() {
		// Joins parentId, id and mimeType with colons, for example p1:f1:application/pdf. An entry
		// with an empty id gives an empty string.
		return TextUtils.isEmpty(id) ? "" : parentId + ":" + id + ":" + mimeType;
	}

	/**
	 * Takes an extension without its dot and compares it ignoring case. "DOCX" gives document,
	 * while "pdf" or null gives file.
	 */
	public static String getFileTypeForExtension(String extension) {
		if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
			return "document";
		}
		if ("png".equalsIgnoreCase(extension)) {
			return "drawing";
		}
		if ("ppt".equalsIgnoreCase(extension) || "pptx".equalsIgnoreCase(extension)) {
			return "presentation";
		}
		if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
			return "spreadsheet";
		}
		return "file";
	}

	@Override
	public boolean isRemote() {
		return folder;
	}

	@Override
	public String getName() {
		// Folders show the name as stored. Other entries get the extension added, so Budget with
		// .xlsx becomes Budget.xlsx.
		return folder ? name : name + extension;
	}

	@Override
	public long getSize() {
		return modifiedTime;
	}

	@Override
	public long getExtraSize() {
		// A native document whose size is not positive reports 1 instead.
		if (size <= 0 && mimeType.equals("application/vnd.google-apps.document")) {
			return 1;
		}
		return size;
	}

	@Override
	public AtomicBoolean getBusy() {
		return shared;
	}

	@Override
	public String getDescription() {
		return thumbnailLink;
	}

	@Override
	public String getSubtitle() {
		return md5Checksum;
	}

	@Override
	public String getDetail() {
		return "";
	}
}
