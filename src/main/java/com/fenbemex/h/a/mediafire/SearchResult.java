/*
 * Builds one entry of a MediaFire search reply and exposes it through the FileInfoBase getters.
 * Unlike the file and folder parsers it reads fields with getString and parses numbers without
 * fallbacks, so a missing key or a non-numeric relevancy or size throws and aborts the whole
 * search listing.
 */
package com.fenbemex.h.a.mediafire;

import com.fenbemex.http.RestUtil;
import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class SearchResult extends FileInfoBase {

 private String             description;
 private int                relevancy;
 private String             fileName, fileType, parentFolderKey, hash, privacy, type, quickKey;
 private long               size, created, modified;
 private String             mimeType, flag, parentName;
 private boolean            passwordProtected;

 public SearchResult(final JSONObject json) throws JSONException {
  super();
  fileName = json.getString("filename");
  fileType = json.getString("filetype");
  parentFolderKey = json.getString("parent_folderkey");
  hash = json.getString("hash");
  privacy = json.getString("privacy");
  type = json.getString("type");
  quickKey = json.getString("quickkey");
  // Integer.parseInt and Long.parseLong throw NumberFormatException on text such as "" rather than
  // defaulting to 0.
  relevancy = Integer.parseInt(json.getString("relevancy"));
  size = Long.parseLong(json.getString("size"));
  mimeType = json.getString("mimetype");
  flag = json.getString("flag");

  created = RestUtil.parseDate(json.getString("created"), MediaFireBase.dateFormat);
  modified = RestUtil.parseDate(json.optString("created"), MediaFireBase.dateFormat);

  description = json.getString("description");
  parentName = json.getString("parent_name");
  // Only "yes", ignoring case, marks the result as protected; any other value gives false.
  passwordProtected = json.getString("password_protected").equalsIgnoreCase("yes");
 }

 @Override
 public String getQuery() {
  return quickKey;
 }

 @Override
 public String getName() {
  return fileName;
 }

 @Override
 public boolean isRemote() {
  return false;
 }

 @Override
 public long getSize() {
  return modified;
 }

 @Override
 public long getExtraSize() {
  return size;
 }

 @Override
 public AtomicBoolean getBusy() {
  return null;
 }

 @Override
 public String getDescription() {
  return quickKey;
 }

 @Override
 public String getSubtitle() {
  return "";
 }

 @Override
 public String getDetail() {
  return hash;
 }
}
