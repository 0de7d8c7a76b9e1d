package io.quarafen.quarafen.events;

import io.quarafen.quarafen.io.api.ApiException;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventInvitationTickets {
  public JSONArray orders;
  public ApiException exception;

  /**
   * orders is taken from list_all_orders_for_event.orders of the query's data; it stays null when
   * responseJson is null or lacks either key.
   */
  public EventInvitationTickets(JSONObject responseJson, ApiException exception) {
    if (responseJson != null) {
      JSONObject allOrders = responseJson.optJSONObject("list_all_orders_for_event");
      if (allOrders != null) {
        this.orders = allOrders.optJSONArray("orders");
      }
    }
    this.exception = exception;
  }
}
