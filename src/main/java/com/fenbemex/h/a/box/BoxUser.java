/*
 * Holds a Box user profile parsed from JSON, with timestamps parsed through BoxDates. Missing keys
 * are read as empty strings or 0 through the opt getters. Only the quota leaves the object:
 * getQuota returns a Quota built once, in the constructor, from space_amount and space_used.
 */
package com.fenbemex.h.a.box;

import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.RestUtil;

import org.json.JSONObject;

public final class BoxUser implements AccountProvider
{
 
  private String id;
  private String name;
  private String login;
  private long created;
  private long modified;
  private String language;
  private long spaceAmount;
  private long spaceUsed;
  private long maxUploadSize;
  private String status;
  private String jobTitle;
  private String phone;
  private String address;
  private String type;
 
  private Quota quota;
 
  public BoxUser(JSONObject json)
  {
    type = json.optString("type");
    id = json.optString("id");
    name = json.optString("name");
    login = json.optString("login");
    created = RestUtil.parseDate(json.optString("created_at"), BoxDates.dateFormat);
    modified = RestUtil.parseDate(json.optString("modified_at"), BoxDates.dateFormat);
    language = json.optString("language");
    spaceAmount = json.optLong("space_amount");
    spaceUsed = json.optLong("space_used");
    maxUploadSize = json.optLong("max_upload_size");
    status = json.optString("status");
    jobTitle = json.optString("job_title");
    phone = json.optString("phone");
    address = json.optString("address");
    // Built from the totals parsed above, so an absent space_amount or space_used passes 0 to
    // Quota.
    quota = new Quota(spaceAmount, spaceUsed);
  }
 
  @Override
  final public Quota getQuota()
  {
    return quota;
  }
 
}
