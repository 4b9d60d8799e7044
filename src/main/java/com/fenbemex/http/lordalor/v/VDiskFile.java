/*
 * Turns one JSON metadata object from the file API into a FileInfoBase by mapping name, modified
 * time, directory flag, md5, sha1 and byte count onto the base accessors.
 */
package com.fenbemex.http.lordalor.v;

import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VDiskFile extends FileInfoBase {

  private String path;

  private long modifiedTime;

  private boolean isDir;

  private String md5;

  private String sha1;

  private long size;

  /**
   * Leaves every field at its default; the provider uses this form for the root entry.
   */
  public VDiskFile() {
    super();
  }

  public VDiskFile(final JSONObject json) {
    // Keeps only the last path segment, so /docs/a.txt becomes a.txt.
    this.path = PathUtils.getFileName(json.optString("path"));
    // The modified string is parsed against the shared HttpDates pattern into a long.
    this.modifiedTime = RestUtil.parseDate(json.optString("modified"),
        HttpDates.HTTP_DATE_FORMAT);
    this.isDir = json.optBoolean("is_dir");
    this.md5 = json.optString("md5");
    this.sha1 = json.optString("sha1");
    // The byte count arrives as a string, and an absent or non-numeric value leaves size at 0.
    try {
      this.size = Long.parseLong(json.optString("bytes"));
    } catch (final Exception e) {
    }
  }

  @Override
  public String getQuery() {
    return "";
  }

  @Override
  public AtomicBoolean getBusy() {
    return null;
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public String getName() {
    return path;
  }

  @Override
  public String getSubtitle() {
    return md5;
  }

  @Override
  public String getDetail() {
    return sha1;
  }

  @Override
  public boolean isRemote() {
    return isDir;
  }

  @Override
  public long getSize() {
    return modifiedTime;
  }

  @Override
  public long getExtraSize() {
    return size;
  }

}
