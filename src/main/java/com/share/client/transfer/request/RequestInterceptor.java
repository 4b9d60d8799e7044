package com.share.client.transfer.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds its fields to the JSON body of a request to the transfer server before it is sent. This
 * base adds none; subclasses such as ConnectionInfo add theirs.
 */
public class RequestInterceptor {

    public void apply(JSONObject body) throws JSONException {
    }
}
