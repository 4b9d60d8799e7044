/*
 * Wraps one Box file or folder JSON object as a file entry for the provider. Fields are read with
 * org.json's opt getters, so absent keys become empty strings or 0 rather than errors. getQuery
 * packs id and etag as "id:etag", and BoxProvider splits that back to the id before the first
 * colon.
 */
package com.fenbemex.h.a.box;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BoxItem extends FileInfoBase
{
  private String id;
  private String etag;
  private String type;
  private String name;
  private String sha1;
  private long   size;
  private long   modifiedAt;
 
  private AtomicBoolean sharedOpen;
  JSONObject                                        sharedLink;
 
  public BoxItem()
  {
    // With no JSON the id is "0"; the provider registers this empty item under "/".
    id = "0";
  }
 
  public BoxItem(JSONObject json)
  {
    id = json.optString("id");
    name = json.optString("name");
    modifiedAt = RestUtil.parseDate(json.optString("modified_at"), BoxDates.dateFormat);
    type = json.optString("type");
    sha1 = json.optString("sha1");
    size = json.optLong("size");
    sharedLink = json.optJSONObject("shared_link");
    // True only when shared_link exists and its access is "open", ignoring case; "company" or no
    // link gives false.
    sharedOpen = new AtomicBoolean(sharedLink != null && "open".equalsIgnoreCase(sharedLink.optString("access")));
    etag = json.optString("etag");
  }
 
  @Override
  final public String getQuery()
  {
    return id + ":" + etag;
  }
 
  @Override
  final public String getName()
  {
    return name;
  }
 
  @Override
  final public boolean isRemote()
  {
    return type != null && type.equals("folder");
  }
 
  @Override
  final public long getSize()
  {
    return modifiedAt;
  }
 
  @Override
  final public long getExtraSize()
  {
    return size;
  }
 
  @Override
  final public AtomicBoolean getBusy()
  {
    return sharedOpen;
  }
 
  @Override
  final public String getDescription()
  {
    return id;
  }
 
  @Override
  final public String getSubtitle()
  {
    return "";
  }
 
  @Override
  final public String getDetail()
  {
    return sha1;
  }
 
}
