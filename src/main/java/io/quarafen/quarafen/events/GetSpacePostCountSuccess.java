/*
 * Takes post_count and id from the first element of the result's communities array, with the opt
 * reads falling back to defaults when a key is missing. With no communities the fields stay 0 and
 * null; a JSONException is printed and swallowed, and exception is always stored.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSpacePostCountSuccess {
  public int postCount;
  public String communityId;
  public ApiException exception;

  public GetSpacePostCountSuccess(JSONObject resultData, ApiException exception) {
    if (resultData != null) {

      if (resultData != null) {
        try {
          if (!resultData.isNull("communities")) {
            JSONArray communities = resultData.getJSONArray("communities");
            if (communities != null && communities.length() > 0) {
              this.postCount = communities.getJSONObject(0).optInt("post_count");
              this.communityId = communities.getJSONObject(0).optString("id");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    this.exception = exception;
  }
}
