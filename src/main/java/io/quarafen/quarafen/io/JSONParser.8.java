package io.quarafen.quarafen.io;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityTopic;
import io.quarafen.quarafen.model.Event;
import io.quarafen.quarafen.model.ImportedContact;
import io.quarafen.quarafen.model.Invitation;
import io.quarafen.quarafen.model.Subscription;
import io.quarafen.quarafen.model.TicketType;
import io.quarafen.quarafen.utils.DateUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;
import io.realm.RealmList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that write server JSON and billing product details into Realm.
 */
public class JSONParser {

    /**
     * Parse a community topic REST object into a CommunityTopic Realm object.
     * If the object carries a destroyed_at date, the local topic is deleted instead.
     *
     * @param topicObject       A server JSON object for a single topic
     * @param communityServerId The server id of the community (the topic is added to its
     *                          RealmList of topics)
     * @param groupServerId     Not used here
     * @param realm             The realm instance to parse the information into
     * @return Returns the topic created from the parsed data, or null if it was deleted
     * @throws JSONException
     */
    public static CommunityTopic parseCommunityTopic(
            JSONObject topicObject, String communityServerId, String groupServerId, Realm realm)
            throws JSONException {
        // Null input returns null, the same result as a deleted topic.
        if (topicObject == null || realm == null)
            return null;

        String id = topicObject.getString("id");
        CommunityTopic community = CommunityTopic.findById(id, realm);
        Community parentCommunity = Community.findById(communityServerId, realm);

        // Check if object is being deleted
        String deletedAt = topicObject.optString("destroyed_at");
        // A topic counts as deleted only when destroyed_at parses with six fractional second
        // digits; a value in any other format leaves the topic live.
        if (DateUtils.parseFormattedDate(deletedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSSSS") != null) {
            if (community != null)
                community.deleteFromRealm();
            return null;
        }

        // The existing row is reused, so parsing the same topic again updates it in place.
        if (community == null)
            community = realm.createObject(CommunityTopic.class, id);
        community.setName(topicObject.getString("name"));
        community.setCommunityId(communityServerId);

        // If the community is not stored locally, the topic is still saved but linked to no list.
        if (parentCommunity != null) {
            if (parentCommunity.getTopics() == null)
                parentCommunity.setTopics(new RealmList<>());
            // Keeps the parent's topic list free of duplicates when the same topic is parsed
            // again.
            if (parentCommunity.findTopicById(id, realm) == null)
                parentCommunity.getTopics().add(community);
        }

        return community;
    }

    /**
     * Replaces all stored Subscription rows with the given billing products in one transaction.
     * Null or empty input leaves the stored rows untouched. Any exception rolls back to the
     * previous rows and is not rethrown.
     */
    public static void parseProductSubscriptions(List<ProductDetails> subscriptions) {
        if (subscriptions == null || subscriptions.size() == 0)
            return;

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // All rows are deleted first, so tiers missing from this response disappear. findById
            // below can then only return a row created earlier in this loop by the other period of
            // the same tier.
            Subscription.deleteAll(realm);
            for (ProductDetails subscriptionDetails : subscriptions) {

                String period;
                // i is the Subscription primary key, one per tier (0 standard, 1 plus, 2 premium,
                // 3 pro). The monthly and yearly products of a tier write into the same row; -1
                // marks an unknown product id.
                int i = -1;
                boolean isHidden = false;

                switch (subscriptionDetails.getProductId()) {
                    case "sub_standard_1_month":
                        period = "P1M";
                        i = 0;
                        break;
                    case "sub_standard_1_year":
                        period = "P1Y";
                        i = 0;
                        break;
                    case "sub_plus_1_month":
                        period = "P1M";
                        i = 1;
                        break;
                    case "sub_plus_1_year":
                        period = "P1Y";
                        i = 1;
                        break;
                    case "sub_premium_1_month":
                        period = "P1M";
                        i = 2;
                        break;
                    case "sub_premium_1_year":
                        period = "P1Y";
                        i = 2;
                        break;
                    case "sub_pro_1_month":
                        period = "P1M";
                        // The pro tier is stored but flagged hidden.
                        isHidden = true;
                        i = 3;
                        break;
                    case "sub_pro_1_year":
                        period = "P1Y";
                        isHidden = true;
                        i = 3;
                        break;
                    default:
                        period = "P1M";
                        break;
                }

                // Unknown product
                if (i < 0)
                    continue;

                // Overwrite
                Subscription subscription = Subscription.findById(i, realm);
                if (subscription == null)
                    subscription = realm.createObject(Subscription.class, i);

                subscription.setTitle(subscriptionDetails.getTitle());
                subscription.setDescription(subscriptionDetails.getDescription());

                // <SubscriptionOfferDetails>
                List<ProductDetails.SubscriptionOfferDetails> oneTimeSubscriptionOfferDetailsList = subscriptionDetails.getSubscriptionOfferDetails();
                if (oneTimeSubscriptionOfferDetailsList != null && oneTimeSubscriptionOfferDetailsList.size() > 0) {
                    ProductDetails.SubscriptionOfferDetails oneTimeSubscriptionOfferDetails =
                            oneTimeSubscriptionOfferDetailsList.get(0);

                    // Prefer the offer without an offer id
                    for (int j = 0; j < oneTimeSubscriptionOfferDetailsList.size(); j++) {
                        ProductDetails.SubscriptionOfferDetails offer = oneTimeSubscriptionOfferDetailsList.get(j);
                        if (offer.getOfferId() == null)
                            oneTimeSubscriptionOfferDetails = offer;
                    }

                    // <PricingPhases>
                    ProductDetails.PricingPhases phases = oneTimeSubscriptionOfferDetails.getPricingPhases();
                    // Only the first pricing phase is used. With no phases the row keeps its title
                    // but gets no price or currency.
                    if (phases.getPricingPhaseList().size() > 0) {
                        ProductDetails.PricingPhase phase = phases.getPricingPhaseList().get(0);
                        // Stored in terms of micro units of money of the shop's money units.
                        float amount = (float) phase.getPriceAmountMicros() / 1000000;

                        if ("P1M".equals(period)) {
                            subscription.setSkuMonthly(subscriptionDetails.getProductId());
                            subscription.setMonthlyPrice(amount);
                        } else {
                            subscription.setSkuYearly(subscriptionDetails.getProductId());
                            subscription.setYearlyPrice(amount);
                            // Yearly price spread over 12 months: 59.99 becomes about 5.00.
                            subscription.setYearlyMonthlyPrice(amount / 12f);
                        }
                        subscription.setCurrencyCode(phase.getPriceCurrencyCode());
                        // Only USD and CAD show "$"; other currencies show their code, such as
                        // "EUR".
                        if ("USD".equals(phase.getPriceCurrencyCode()) ||
                                "CAD".equals(phase.getPriceCurrencyCode()))
                            subscription.setCurrency("$");
                        else
                            subscription.setCurrency(phase.getPriceCurrencyCode());
                        subscription.setHidden(isHidden);
                        // Make sure a default subscription period is set
                        if (!TextUtils.safeNullCheck(subscription.getDefaultSubscriptionPeriod()))
                            subscription.setDefaultSubscriptionPeriod("P1Y");
                    }
                    // </PricingPhases>
                }
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Same as parseProductSubscriptions for SkuDetails, writing into the same tier rows.
     */
    public static void parseSubscriptions(List<SkuDetails> subscriptions) {
        if (subscriptions == null || subscriptions.size() == 0)
            return;

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            Subscription.deleteAll(realm);
            for (SkuDetails subscriptionDetails : subscriptions) {

                String period;
                int i = -1;
                boolean isHidden = false;

                switch (subscriptionDetails.getSku()) {
                    case "sub_standard_1_month":
                        period = "P1M";
                        i = 0;
                        break;
                    case "sub_standard_1_year":
                        period = "P1Y";
                        i = 0;
                        break;
                    case "sub_plus_1_month":
                        period = "P1M";
                        i = 1;
                        break;
                    case "sub_plus_1_year":
                        period = "P1Y";
                        i = 1;
                        break;
                    case "sub_premium_1_month":
                        period = "P1M";
                        i = 2;
                        break;
                    case "sub_premium_1_year":
                        period = "P1Y";
                        i = 2;
                        break;
                    case "sub_pro_1_month":
                        period = "P1M";
                        i = 3;
                        isHidden = true;
                        break;
                    case "sub_pro_1_year":
                        period = "P1Y";
                        i = 3;
                        isHidden = true;
                        break;
                    default:
                        period = "P1M";
                        break;
                }

                // Unknown product
                if (i < 0)
                    continue;

                // Overwrite
                Subscription subscription = Subscription.findById(i, realm);
                if (subscription == null)
                    subscription = realm.createObject(Subscription.class, i);

                subscription.setTitle(subscriptionDetails.getTitle());
                subscription.setDescription(subscriptionDetails.getDescription());

                // Stored in terms of micro units of money of the shop's money units.
                float amount = (float) subscriptionDetails.getPriceAmountMicros() / 1000000;

                if ("P1M".equals(period)) {
                    subscription.setSkuMonthly(subscriptionDetails.getSku());
                    subscription.setMonthlyPrice(amount);
                } else {
                    subscription.setSkuYearly(subscriptionDetails.getSku());
                    subscription.setYearlyPrice(amount);
                    subscription.setYearlyMonthlyPrice(amount / 12f);
                }
                subscription.setCurrencyCode(subscriptionDetails.getPriceCurrencyCode());
                if ("USD".equals(subscriptionDetails.getPriceCurrencyCode()) ||
                        "CAD".equals(subscriptionDetails.getPriceCurrencyCode()))
                    subscription.setCurrency("$");
                else
                    subscription.setCurrency(subscriptionDetails.getPriceCurrencyCode());
                subscription.setHidden(isHidden);
                // Make sure a default subscription period is set
                if (!TextUtils.safeNullCheck(subscription.getDefaultSubscriptionPeriod())) {
                    subscription.setDefaultSubscriptionPeriod("P1Y");
                }
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Stores each successfully validated email as an ImportedContact and returns the failed emails
     * joined by ", ". Returns an empty string when none failed and null only for null input. A bad
     * entry is logged or skipped without stopping the others.
     */
    public static String parseValidatedEmails(JSONObject json) throws JSONException {
        if (json == null)
            return null;

        // Define return value
        String failedEmailsStr;

        // Begin transaction
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        StringBuilder failedEmails = new StringBuilder();

        // The finally block commits even when a missing "successful_emails" or "failed_emails" key
        // throws, so contacts copied before the failure are kept.
        try {
            // Handle successful emails
            JSONArray successfulEmails = json.getJSONArray("successful_emails");
            if (successfulEmails.length() > 0) {
                for (int i = 0; i < successfulEmails.length(); i++) {

                    try {
                        JSONObject emailObj = successfulEmails.getJSONObject(i);
                        ImportedContact contact = new ImportedContact(
                                emailObj.getString("first_name"),
                                emailObj.getString("last_name"),
                                "EmailContactMethod",
                                emailObj.getString("email"));
                        realm.copyToRealmOrUpdate(contact);
                    } catch (Exception ex) {
                        Log.e("Quarafen - Parser", "Error parsing validated email. " + ex.getMessage());
                    }

                }
            }

            // Handle failed emails
            JSONArray failedEmailsJson = json.getJSONArray("failed_emails");
            if (failedEmailsJson.length() > 0) {
                for (int i = 0; i < failedEmailsJson.length(); i++) {
                    try {
                        // The separator goes before every entry except the first, so ["a", "b"]
                        // becomes "a, b".
                        if (failedEmails.length() > 0)
                            failedEmails.append(", ");
                        failedEmails.append(failedEmailsJson.getString(i));
                    } catch (Exception ex) {
                        // Ignore and continue
                    }
                }
            }
        } finally {
            // Commit all changes
            realm.commitTransaction();
            realm.close();
        }

        // Collect result
        failedEmailsStr = failedEmails.toString();

        return failedEmailsStr;
    }

    /**
     * Upserts every ticket type in the response and enables the event's child count only when some
     * unarchived type is labelled "child". A JSONException is rethrown after rollback; other
     * exceptions are rolled back silently.
     */
    public static void parseTicketTypesForContainer(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return;

        Log.d("QUARAFEN", ">>> Parsing ticket types for container: " + jsonObject);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            JSONArray array = jsonObject.getJSONArray("ticket_types_for_container");

            // Default
            String containerId;
            boolean hasChildTicket = false;

            // An empty array still commits but leaves the event's flag unchanged.
            if (array != null && array.length() > 0) {
                // The container id comes from the first entry only, so all entries are treated as
                // belonging to one event.
                containerId = array.getJSONObject(0).optString("container_id");
                TicketType ticket;
                for (int i = 0; i != array.length(); i++) {
                    JSONObject ticketJson = array.getJSONObject(i);
                    ticket = new TicketType();

                    String label = ticketJson.optString("label");
                    ticket.setId(ticketJson.optString("id"));
                    ticket.setContainerId(ticketJson.optString("container_id"));
                    ticket.setContainerType(ticketJson.optString("container_type"));
                    ticket.setPrice(ticketJson.optDouble("price"));
                    ticket.setLabel(label);
                    ticket.setDescription(ticketJson.optString("description"));
                    ticket.setInsertedAt(
                            DateUtils.parseFormattedDate(ticketJson.getString("inserted_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    ticket.setUpdatedAt(
                            DateUtils.parseFormattedDate(ticketJson.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    ticket.setArchivedAt(
                            DateUtils.parseFormattedDate(ticketJson.getString("archived_at"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                    realm.copyToRealmOrUpdate(ticket);

                    // An active "child" ticket type enables the child count on the event
                    if (TextUtils.safeNullCheck(label) && "child".equals(label) && ticket.getArchivedAt() == null)
                        hasChildTicket = true;
                }

                // Update event
                Event event = Event.findById(containerId, realm);
                event.setChildCountEnabled(hasChildTicket);
            }

            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            if (ex instanceof JSONException)
                throw ex;
        } finally {
            realm.close();
        }
    }

    /**
     * Stores a free "child" ticket type for the container. An id already stored makes createObject
     * throw; that non-JSON exception is rolled back and not rethrown.
     */
    public static void parseTicketTypeCreated(JSONObject jsonObject, String containerId) throws JSONException {
        if (jsonObject == null)
            return;

        Log.d("QUARAFEN", ">>> Parsing ticket type created: " + jsonObject);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            // isNull is true both when the key is missing and when it holds JSON null.
            JSONObject ticketType = jsonObject.isNull("create_ticket_type") ?
                    null : jsonObject.getJSONObject("create_ticket_type");
            String ticketTypeId = ticketType == null ? "" : ticketType.getString("id");

            if (ticketTypeId == null || "".equals(ticketTypeId))
                return;

            TicketType ticket = realm.createObject(TicketType.class, ticketTypeId);
            ticket.setLabel("child");
            ticket.setContainerId(containerId);
            ticket.setPrice(0.0);

            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            if (ex instanceof JSONException)
                throw ex;
        } finally {
            realm.close();
        }
    }

    /**
     * Refreshes the stored ticket counts of invitations from a response holding exactly one event.
     */
    public static void parseGetEventTicketCounts(JSONObject jsonObject) throws JSONException {
        JSONArray invitationsArray = extractInvitations(jsonObject);
        if (invitationsArray == null || invitationsArray.length() <= 0)
            return;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        try {
            updateInvitations(invitationsArray, realm);
            realm.commitTransaction();
        } catch (Exception ex) {
            realm.cancelTransaction();
            if (ex instanceof JSONException)
                throw ex;
        } finally {
            realm.close();
        }
    }

    private static JSONArray extractInvitations(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;

        Log.d("QUARAFEN", ">>> Parsing event ticket counts: " + jsonObject);

        JSONArray array = jsonObject.getJSONArray("events");
        // Zero or several events in the response means nothing is updated.
        if (array.length() != 1)
            return null;

        JSONObject eventJSON = array.getJSONObject(0);
        return eventJSON.getJSONArray("invitations");
    }

    /**
     * Invitations not stored locally are skipped, never created.
     */
    private static void updateInvitations(JSONArray jsonArray, Realm realm) throws JSONException {
        if (jsonArray == null || jsonArray.length() == 0)
            return;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject invitationJSON = jsonArray.getJSONObject(i);
            Invitation invitation = Invitation.findByServerId(invitationJSON.getString("id"), realm);
            if (invitation == null)
                continue;

            // An absent or null ticket_counts leaves the invitation's stored counts as they were.
            if (!invitationJSON.has("ticket_counts") || JSONObject.NULL.equals(invitationJSON.get("ticket_counts")) || invitationJSON.get("ticket_counts") == null)
                continue;

            JSONArray ticketCounts = invitationJSON.getJSONArray("ticket_counts");
            if (ticketCounts != null && ticketCounts.length() > 0) {
                JSONObject countObject;
                int totalAttending, guestCount, childCount;
                totalAttending = guestCount = childCount = 0;
                for (int j = 0; j < ticketCounts.length(); j++) {
                    countObject = ticketCounts.getJSONObject(j);
                    String ticketTypeId = countObject.getString("ticket_type_id");
                    int ticketCount = countObject.getInt("ticket_count");
                    // totalAttending counts every ticket, even of unknown or archived types, but
                    // only for an accepted RSVP. Example: adult 2 and child 1, accepted gives
                    // total 3, guest 2, child 1; not accepted gives total 0, guest 2, child 1.
                    if ("accepted".equals(invitation.getRsvpState()))
                        totalAttending += ticketCount;

                    // Look up ticket_type with ticketType.id = countObject.ticket_type_id
                    TicketType ticketType = realm.where(TicketType.class).equalTo("id", ticketTypeId).findFirst();

                    // Skip if ticketType not found or has no label
                    if (ticketType == null || !TextUtils.safeNullCheck(ticketType.getLabel()))
                        continue;

                    // Add the ticket_count
                    if (ticketType.getLabel().equals("adult") && ticketType.getArchivedAt() == null)
                        guestCount += ticketCount;
                    else if (ticketType.getLabel().equals("child"))
                        childCount += ticketCount;
                }

                // The counts are replaced, not added to the stored values.
                invitation.setTotalAttending(totalAttending);
                invitation.setGuestCount(guestCount);
                invitation.setChildCount(childCount);
            }
        }
    }

}
