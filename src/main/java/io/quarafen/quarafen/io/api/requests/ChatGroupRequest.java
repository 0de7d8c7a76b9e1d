/*
 * Loads chat groups and community member data from the API into Realm and announces results on the
 * EventBus. getAll walks the paginated groups list through getPage, and updateCommunity fetches
 * one community's messaging groups over GraphQL. The member methods rebuild the search index from
 * stored members. Network results arrive in HttpUtils callbacks, and each method opens and closes
 * its own Realm on whichever thread it runs. FetchedChatGroups carries an ApiException on failure
 * or null otherwise, while ShouldUpdateChatGroups signals that a community with messaging groups
 * was imported.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.events.FetchedChatGroups;
import io.quarafen.quarafen.events.ShouldUpdateChatGroups;
import io.quarafen.quarafen.interfaces.RequestCallback;
import io.quarafen.quarafen.interfaces.ResultCallback;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.model.Community;
import io.quarafen.quarafen.model.CommunityMember;
import io.quarafen.quarafen.model.Global;
import io.quarafen.quarafen.model.RealmString;
import io.quarafen.quarafen.model.SearchableEntity;
import io.quarafen.quarafen.utils.AuthUtils;
import io.quarafen.quarafen.utils.TextUtils;
import io.realm.Realm;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroupRequest {

    /**
     * GraphQL query for communities by id, selecting only each community's messaging group ids.
     * The variables supply "ids" as a one-element array.
     */
    static String query = "query Communities(" +
            "     $ids: [UUID!]" +
            "   ) {" +
            "     communities(ids: $ids) {" +
            "       id" +
            "       messaging_groups_connection {" +
            "           messaging_groups {" +
            "             id" +
            "           }" +
            "         }" +
            "     }" +
            "   }";


    /**
     * Fetches every page, starting at page 1. When the chain ends without an error, the callback
     * records the groups update time and posts FetchedChatGroups(null); otherwise it posts the error.
     */
    public static void getAll(Context context) {
        Log.i("Quarafen - API", ">>> Retrieving chat groups...");

        try {
            // An unauthenticated call throws into the catch below, so listeners still receive a
            // FetchedChatGroups carrying the error.
            if (AuthUtils.get(context).isAuthenticated()) {
                getPage(Api.GROUPS_URL + "?page=1", context, (response, e) -> {
                    if (e != null) {
                        // Only the message is kept; the original exception type is not passed on.
                        EventBus.getDefault().post(new FetchedChatGroups(new ApiException(e.getMessage())));
                        return;
                    }
                    Realm realm = Realm.getDefaultInstance();
                    // The timestamp is written only after every page has been parsed and stored.
                    Global.setLastGroupsUpdateTimestamp(System.currentTimeMillis(), realm);
                    realm.close();

                    EventBus.getDefault().post(new FetchedChatGroups(null));
                });
            } else {
                throw new IllegalStateException("User has to be authenticated for this request!");
            }
        } catch (Exception e) {
            EventBus.getDefault().post(new FetchedChatGroups(new ApiException(e.getMessage())));
        }
    }

    public static void getPage(String url, Context context, RequestCallback
            callback) {
        // Each page is parsed and stored before the next is requested, so pages are handled in
        // order and the callback fires once, after the last page or at the first failure. Example:
        // a Link header naming page 2 triggers getPage for page 2; when page 2 has no next link,
        // callback.done with page 2's response and a null error ends the chain.
        HttpUtils.get(url, null, context, (response, e) -> {
            if (e == null) {
                try {
                    String paginationHeader = response.header("Link");
                    String nextPageUrl = TextUtils.extractNextFromLinkHeader(paginationHeader);

                    // Parse response
                    JSONObject data = new JSONObject(response.body().string());
                    // Groups are parsed relative to the signed-in user's id.
                    JSONParser.parseChatGroupsPayload(data, AuthUtils.get(context).getAuthUserId());

                    if (TextUtils.safeNullCheck(nextPageUrl)) {
                        getPage(nextPageUrl, context, callback);
                    } else {
                        callback.done(response, null);
                    }
                } catch (Exception parseError) {
                    parseError.printStackTrace();
                    callback.done(response, parseError);
                }
            } else {
                callback.done(response, e);
            }
        });
    }

    /**
     * Imports one community only when it has at least one messaging group. Failures are not
     * reported as errors: a network or parse failure, like an empty result, ends in
     * FetchedChatGroups(null), and a successful import ends in ShouldUpdateChatGroups.
     */
    public static void updateCommunity(String id, Context context) {
        try {

            JSONObject variables = new JSONObject();
            JSONArray idsArray = new JSONArray();
            idsArray.put(id);
            variables.put("ids", idsArray);

            JSONObject payload = new JSONObject();
            payload.put("query", query);
            payload.put("variables", variables);
            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, payload.toString());

            HttpUtils.post(Api.GRAPH_QL2_URL, body, context, (response, e) -> {
                boolean shouldLoadDMChat = false;
                if (e == null) {
                    try {
                        JSONObject responseData = new JSONObject(response.body().string());
                        // The first community is rewrapped as {"community": ...}, and that wrapper
                        // is what parseCommunityPayload receives. An empty communities array
                        // leaves data empty, so nothing is imported.
                        JSONObject data = new JSONObject();
                        if (responseData.has("data")) {
                            JSONArray community = responseData.getJSONObject("data").getJSONArray("communities");
                            if (community.length() > 0) {
                                data.put("community", community.getJSONObject(0));
                            }
                        }

                        if (data.has("community")) {
                            JSONObject communityObject = data.getJSONObject("community");
                            if (communityObject.has("messaging_groups_connection")) {
                                JSONObject messagingGroupsConnection = communityObject.getJSONObject("messaging_groups_connection");
                                if (messagingGroupsConnection.has("messaging_groups")) {
                                    JSONArray messagingGroups = messagingGroupsConnection.getJSONArray("messaging_groups");
                                    if (messagingGroups != null && messagingGroups.length() > 0) {
                                        JSONParser.parseCommunityPayload(data, context);
                                        shouldLoadDMChat = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    } finally {
                        // Runs even when parsing threw, so an error still yields
                        // FetchedChatGroups(null).
                        notificationUpdateGroup(shouldLoadDMChat);
                    }
                } else {
                    notificationUpdateGroup(shouldLoadDMChat);
                }

            });
        } catch (Exception e) {
            notificationUpdateGroup(false);
        }
    }

    /**
     * Works on a new thread. Without refresh, members already stored for the community are indexed
     * directly; otherwise, or when none are stored, they are fetched through
     * SpacesRequest.getMember first. An exception thrown here is only printed, and the callback is
     * then not called.
     */
    public static void getChatGroupMemberFromServer(String communityId,
                                                    boolean refresh,
                                                    Context context,
                                                    ResultCallback callback) {
        new Thread(() -> {
            Realm realm = Realm.getDefaultInstance();

            try {
                Community community = Community.findById(communityId, realm);
                if (!refresh && community != null && community.getMembers() != null && community.getMembers().size() != 0) {
                    updateGroupMemberFromRealm(communityId, callback);
                    return;
                }

                SpacesRequest.getMember(communityId, context, ((o, e) -> {
                    // The fetch result and error are ignored; indexing runs from whatever Realm
                    // holds afterwards.
                    updateGroupMemberFromRealm(communityId, callback);
                }));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes this thread's Realm; updateGroupMemberFromRealm opens its own instance.
                realm.close();
            }
        }).start();
    }

    /**
     * Rebuilds search entities for one community's members in a single transaction. This
     * community's member entries are removed first. Then one entity per member is created or
     * updated, with a keyword set to the member's name.
     */
    public static void updateGroupMemberFromRealm(String communityId, ResultCallback callback) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        try {
            SearchableEntity.deleteGroupMember(communityId, realm);

            Community community = Community.findById(communityId, realm);
            if (community != null && community.getMembers() != null) {
                for (CommunityMember communityMember : community.getMembers()) {
                    SearchableEntity entity = SearchableEntity.findById(
                            communityMember.getId(), realm);
                    // An entity still found by the member id is reused and its fields are
                    // overwritten. Its keyword list gets one more entry.
                    if (entity == null) {
                        entity = realm.createObject(SearchableEntity.class, communityMember.getId());
                    }

                    // Group member entity type
                    entity.setType(SearchableEntity.GROUPSMEMBER);
                    entity.setCommunityId(community.getId());
                    entity.setFirstname(communityMember.getFirstName());
                    entity.setLastname(communityMember.getLastName());
                    entity.setName(communityMember.getName());
                    entity.setPhotoUrl(communityMember.getAvatarUrl());
                    entity.setCommunityMemberId(communityMember.getUserId());
                    entity.setMessageable(true);

                    RealmString keyword = realm.createObject(RealmString.class);
                    keyword.setValue(communityMember.getName());

                    entity.getKeywords().add(keyword);
                }
            }
        } catch (Exception exception) {
            realm.commitTransaction();
            realm.close();
            callback.done(null, exception);
            return;
        } catch (Throwable throwable) {
            realm.commitTransaction();
            realm.close();
            callback.done(null, null);
            throw throwable;
        }

        // Normal path: commit, close, then report to the callback with no result and no error.
        realm.commitTransaction();
        realm.close();
        callback.done(null, null);
    }

    /**
     * true yields ShouldUpdateChatGroups; false yields FetchedChatGroups with no error.
     */
    public static void notificationUpdateGroup(boolean shouldLoadDMChat) {
        if (shouldLoadDMChat) {
            EventBus.getDefault().post(new ShouldUpdateChatGroups());
        } else {
            EventBus.getDefault().post(new FetchedChatGroups(null));
        }
    }
}
