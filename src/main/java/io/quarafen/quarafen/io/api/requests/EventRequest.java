/*
 * Fetches event details, ticket types and ticket counts, and reports each outcome as an EventBus
 * event rather than a return value. getDetail sends a REST GET. getTicketType and getTicketCounts
 * send GraphQL queries built by inserting the escaped event id into a query template. Each
 * callback parses the body through JSONParser and folds any network, HTTP or parsing failure into
 * one exception. A notification helper then wraps that exception's message in an ApiException and
 * posts the matching event.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.events.EventTicketCountsFetched;
import io.quarafen.quarafen.events.FetchedEvent;
import io.quarafen.quarafen.events.TicketTypesForContainerFetched;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class EventRequest {

    /**
     * Delegates with sendNotification set to true, so this form always leads to a FetchedEvent.
     */
    public static void getDetail(String eventId, Context context) {
        EventRequest.getDetail(eventId, true, context);
    }

    public static void getDetail(final String eventId, final boolean sendNotification, final Context context) {
        Log.i("Quarafen\u00A0-\u00A0API", ">>> Retrieving event: " + eventId);
        // When the user is not authenticated, HttpUtils is asked to use the client token instead
        // of user credentials, while needAuthentication stays true.
        boolean useClientToken = !AuthUtils.get(context).isAuthenticated();
        HttpUtils.get(Api.EVENTS_URL + "/" + eventId, null, true, useClientToken, context, (Response response, Exception exception) -> {
            String realEventId = null;
            try {
                if (exception == null) {
                    JSONObject json = new JSONObject(response.body().string());
                    // realEventId is whatever parseEventPayload returns; it stays null on any
                    // failure.
                    realEventId = JSONParser.parseEventPayload(json, context);
                }
            } catch (Exception e) {
                exception = e;
            }
            // With sendNotification false, the only effect is what parseEventPayload does with the
            // payload, and failures go unreported.
            if (sendNotification) {
                notificationGet(eventId, realEventId, exception != null? exception.getMessage() : null);
            }
        });
    }
    public static void getTicketType(final String eventId, Context context) {
        Log.i("Quarafen\u00A0-\u00A0API", ">>> Retrieving ticket types for container...");
        // The id is escaped before String.format puts it between double quotes, so a quote inside
        // it cannot end the string literal early.
        String query = String.format("{ticket_types_for_container(container_id: \"%s\", container_type: \"event\"){id container_id container_type label price description inserted_at updated_at archived_at}}",escapeQueryString(eventId));
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("query", query);
            RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonBody.toString());
            HttpUtils.post(Api.GRAPH_QL2_URL, requestBody, context, (Response response, Exception exception) -> {
                try {
                    if (exception == null) {
                        JSONObject json = new JSONObject(response.body().string());
                        // A body without a data key is not an error: nothing is parsed and the
                        // event is still posted with a null exception.
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            JSONParser.parseTicketTypesForContainer(data);
                        }
                    }
                } catch (Exception e) {
                    exception = e;
                }
                notificationGetTicketType(eventId, exception != null? exception.getMessage() : null);
            });
        } catch (Exception e) {
            // Reached only if building the JSON body fails; the event is then posted at once on
            // the caller's thread, not from a network callback.
            notificationGetTicketType(eventId, e.getMessage());
        }
    }

    public static void getTicketCounts(final String eventId, Context context) {
        Log.i("Quarafen\u00A0-\u00A0API", ">>> Retrieving ticket counts for container...");
        String query = String.format("{events(ids:[\"%s\"]){id invitations{id rsvp_state ticket_counts{ticket_type_id ticket_count}}}}",escapeQueryString(eventId));
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("query", query);
            RequestBody requestBody = RequestBody.create(Api.MEDIA_TYPE_JSON, jsonBody.toString());
            HttpUtils.post(Api.GRAPH_QL_URL, requestBody, context, (Response response, Exception exception) -> {
                JSONObject payload = null;
                try {
                    if (exception == null) {
                        JSONObject json = new JSONObject(response.body().string());
                        if (json.has("data")) {
                            // payload is assigned before parsing, so if parseGetEventTicketCounts
                            // throws, the event carries both the exception and the raw data
                            // object.
                            payload = json.getJSONObject("data");
                            JSONParser.parseGetEventTicketCounts(payload);
                        }
                    }
                } catch (Exception e) {
                    exception = e;
                }
                notificationGetTicketCounts(exception != null? exception.getMessage() : null, payload);
            });
        } catch (Exception e) {
            notificationGetTicketCounts(e.getMessage(), null);
        }
    }

    // Escapes a value placed inside a quoted string of a GraphQL query
    private static String escapeQueryString(String value) {
        // A null id yields null, which String.format writes into the query as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; for example x, backslash, quote becomes x followed by three
        // backslashes and a quote.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds the ApiException only when TextUtils.safeNullCheck accepts msg, so a failure whose
     * message fails that check is posted with a null exception, just like a success.
     */
    private static void notificationGetTicketType(String eventId, String msg) {
        ApiException exception = null;
        if (TextUtils.safeNullCheck(msg)) {
            exception = new ApiException(msg);
        }
        EventBus.getDefault().post(new TicketTypesForContainerFetched( eventId, exception));
    }
    private static void notificationGetTicketCounts(String msg, JSONObject invitationPayload) {
        ApiException exception = null;
        if (TextUtils.safeNullCheck(msg)) {
            exception = new ApiException(msg);
        }
        EventBus.getDefault().post(new EventTicketCountsFetched(exception, invitationPayload));
    }

    /**
     * Posts both the requested id and the parsed id, so subscribers can match the event to their
     * request even when realEventId is null.
     */
    private static void notificationGet(String eventId, String realEventId, String msg) {
        ApiException exception = null;
        if (TextUtils.safeNullCheck(msg)) {
            exception = new ApiException(msg);
        }
        EventBus.getDefault().post(new FetchedEvent(eventId, realEventId, exception));
    }
}
