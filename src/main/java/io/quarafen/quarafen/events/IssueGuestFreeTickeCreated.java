/*
 * Pulls issue_tickets.result out of the response into order, leaving order null when the response
 * is null or either key is null or missing. A JSONException, such as result not being an object,
 * is printed and swallowed; exception is always stored.
 */
package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueGuestFreeTickeCreated {
  public JSONObject order;
  public ApiException exception;

  public IssueGuestFreeTickeCreated(JSONObject result, ApiException exception) {
    if (result != null) {

      try {
        if (!result.isNull("issue_tickets")) {
          JSONObject issue_tickets = result.getJSONObject("issue_tickets");
          if (issue_tickets != null && !issue_tickets.isNull("result")) {
            this.order = issue_tickets.getJSONObject("result");
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    this.exception = exception;
  }
}
