/*
 * Unpacks a posts query result into a paging cursor, a has-more flag and a posts array, reading
 * only the first element of communities. Absent keys leave fields at their defaults (false, null);
 * a JSONException is printed and swallowed, and communityId and exception are still set.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPostsListSuccess {
  public String communityId;
  public String end_cursor;
  public boolean loadMore;
  public JSONArray posts;
  public ApiException exception;

  public GetPostsListSuccess(String communityId, JSONObject resultData, ApiException exception) {
    if (resultData != null) {
      try {
        if (!resultData.isNull("communities")) {
          JSONArray communities = resultData.getJSONArray("communities");
          if (communities != null && communities.length() > 0) {
            JSONObject postConnection =
              communities.getJSONObject(0).getJSONObject("posts_connection");
            if (postConnection != null && !postConnection.isNull("page_info")) {
              JSONObject pageInfo = postConnection.getJSONObject("page_info");
              // A missing has_next_page or end_cursor throws here, so neither paging field is
              // assigned and the posts read below is skipped.
              boolean loadMore = pageInfo.getBoolean("has_next_page");
              String end_cursor = pageInfo.getString("end_cursor");
              this.loadMore = loadMore;
              this.end_cursor = end_cursor;
            }

            if (postConnection != null && !postConnection.isNull("posts")) {
              this.posts = postConnection.getJSONArray("posts");
            }
          }

        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    this.communityId = communityId;
    this.exception = exception;
  }
}
