/*
 * Pages through one community's posts with a GraphQL query, stores each page through JSONParser
 * and reports the outcome with GetPostsListSuccess events. Each loop pass builds variables from
 * the community id, the topics, a page size and the before cursor, then posts the query. It reads
 * page_info to decide whether another pass is needed. Events and the inherited request-map entry
 * are touched only while jobIdActivityMap holds this job's id. A first load stops after one page
 * of 20; a full load requests pages of 100 until the cursor info says stop.
 */
package io.quarafen.quarafen.io.api.jobs;

import android.util.Log;

import com.birbit.android.jobqueue.Params;

import io.quarafen.quarafen.events.GetPostsListSuccess;
import io.quarafen.quarafen.io.JSONParser;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.jobqueue.Priority;
import io.quarafen.quarafen.utils.AuthUtils;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetPostsList extends BaseApiJob {
    /**
     * GraphQL document sent on every page; only the variables change between passes, and
     * page_info's cursors and has_next_page drive the loop in onRun.
     */
    String query = "query PostList( " +
            "    $ids: [UUID!] " +
            "    $topics: [UUID] " +
            "    $postsLimit: Int " +
            "    $before: String " +
            "  ) { " +
            "    communities(ids: $ids) { " +
            "      id " +
            "      name " +
            "      community_channel " +
            "      posts_connection( " +
            "        topic_ids: $topics " +
            "        limit: $postsLimit " +
            "        before: $before " +
            "      ) { " +
            "        posts { " +
            "          id " +
            "          community_member { " +
            "            id " +
            "            avatar_url " +
            "            first_name " +
            "            last_name " +
            "          } " +
            "          destroyed_at " +
            "          inserted_at " +
            "          updated_at " +
            "          most_recent_activity_at " +
            "          title " +
            "          message { " +
            "            id " +
            "            message_parts { " +
            "              id " +
            "              body " +
            "              type " +
            "              metadata " +
            "              sort_order " +
            "              link_previews { " +
            "                id " +
            "                sort_order " +
            "                destroyed_at " +
            "                title_link " +
            "                service_link " +
            "                description " +
            "                image_url " +
            "              } " +
            "            } " +
            "            reactions { " +
            "              slug " +
            "              user_ids " +
            "            } " +
            "            type " +
            "            reply_count " +
            "            timestamp " +
            "          } " +
            "          recent_participants { " +
            "            id " +
            "            avatar_url " +
            "            first_name " +
            "            last_name " +
            "          } " +
            "          message_count " +
            "          topic { " +
            "            id " +
            "            name " +
            "          } " +
            "          room_id " +
            "          message_id " +
            "          channel " +
            "          is_read " +
            "          last_read_at " +
            "          last_message { " +
            "            timestamp " +
            "          } " +
            "        } " +
            "        page_info { " +
            "          start_cursor " +
            "          end_cursor " +
            "          has_next_page " +
            "        } " +
            "      } " +
            "    } " +
            "  }";

    private String communityId;
    /**
     * True for a one-page fetch of 20 posts; false to walk every page in pages of 100.
     */
    private boolean loadFirst;
    /**
     * An empty string is treated as no topic filter in onRun.
     */
    private String topics;

    public GetPostsList(String communityId, String topics, boolean loadFirst) {
        // The single-instance id includes the community id. Requests for different communities
        // therefore queue independently, while a second waiting request for the same community can
        // be dropped.
        super(new Params(Priority.MID).requireNetwork().overrideDeadlineToCancelInMs(7000)
                .singleInstanceBy("get-posts-list" +
                        communityId));
        this.communityId = communityId;
        this.loadFirst = loadFirst;
        this.topics = topics;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        Log.i("Quarafen - API", ">>> Retrieving ticket types for container...");

        AuthUtils.get(getApplicationContext()).isAuthenticated();

        // Empty cursor for the first page; later passes send the end_cursor of the previous page.
        String before = "";
        boolean hasMore = true;
        // Page size: 20 for a first load, 100 for a full load.
        int postsLimit = loadFirst ? 20 : 100;

        while (hasMore) {
            JSONObject variables = new JSONObject();
            JSONArray ids = new JSONArray();

            ids.put(communityId);
            variables.put("ids", ids);
            variables.put("before", before);
            variables.put("ids", ids);
            variables.put("postsLimit", postsLimit);
            // org.json removes a key that is put with a null value, so an empty topics string
            // leaves the topics variable out of the request entirely.
            topics = "".equals(topics) ? null : topics;
            variables.put("topics", topics);

            JSONObject request = new JSONObject();
            request.put("query", query);
            request.put("variables", variables);

            RequestBody body = RequestBody.create(Api.MEDIA_TYPE_JSON, request.toString());
            // Only keep paging if the response reports another page
            hasMore = false;
            Response response = Api.post(Api.GRAPH_QL2_URL, body, true, false, getApplicationContext());

            try {
                if (response.isSuccessful()) {
                    JSONObject responseJson = new JSONObject(response.body().string());

                    // When this returns an exception, data stays null, so nothing is parsed,
                    // hasMore keeps the false set above, and this pass ends the loop.
                    ApiException apiException = apiResponseErrors(responseJson);

                    JSONObject data = null;
                    if (apiException == null) {
                        data = responseJson.getJSONObject("data");
                    }

                    try {
                        if (data != null && !data.isNull("communities")) {
                            JSONArray communities = data.getJSONArray("communities");
                            if (communities != null && communities.length() > 0) {
                                // Only the first community in the array is read, which matches the
                                // single id sent in ids.
                                JSONObject community = communities.getJSONObject(0);
                                if (!community.isNull("posts_connection")) {
                                    JSONObject postsConnection =
                                            community.getJSONObject("posts_connection");

                                    if (postsConnection != null && !postsConnection.isNull("page_info")) {
                                        JSONObject pageInfo = postsConnection.getJSONObject("page_info");
                                        // Example: has_next_page true, start_cursor "p1" and
                                        // end_cursor "p5" keep paging with before = "p5". If both
                                        // cursors were "p5", the next line stops the loop despite
                                        // has_next_page.
                                        hasMore = pageInfo.getBoolean("has_next_page");
                                        before = pageInfo.getString("end_cursor");
                                        String startCursor = pageInfo.getString("start_cursor");
                                        hasMore = startCursor.equals(before) ? false : hasMore;
                                    }

                                    if (postsConnection != null && !postsConnection.isNull("posts")) {
                                        JSONArray posts = postsConnection.getJSONArray("posts");
                                        JSONParser.parsePostDataList(communityId, posts,
                                                getApplicationContext());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        throw e;
                    }

                    if (jobIdActivityMap.containsKey(getId())) {
                        // The map entry is dropped on a first load or on the final page, so later
                        // pages of a full load still find it and keep posting.
                        if (loadFirst || !hasMore) removeReqIncMapByJobId(getId());

                        // A first load posts even with GraphQL errors. A later load posts every
                        // page, and an error there ends paging with an event carrying it.
                        if (loadFirst || apiException == null || !hasMore) {
                            EventBus.getDefault().post(new GetPostsListSuccess(communityId, data,
                                    apiException));
                        }
                    }

                    // Checked after the event so a first load still reports. This ends the loop
                    // after one page even if has_next_page was true.
                    if (loadFirst) {
                        hasMore = false;
                    }
                } else {
                    // HTTP failure: listeners tracked for this job get an event with null data,
                    // then the throw ends paging and hands the failure to the queue.
                    ApiException apiException = new ApiException(response);

                    if (jobIdActivityMap.containsKey(getId())) {
                        removeReqIncMapByJobId(getId());
                        EventBus.getDefault().post(new GetPostsListSuccess(communityId, null,
                                apiException));
                    }

                    throw apiException;
                }
            } finally {
                response.close();
            }
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        ApiException e = buildException(cancelReason, throwable);

        // Posts the ApiException itself rather than a GetPostsListSuccess, and only when it has a
        // message and the job is still tracked in jobIdActivityMap.
        if (e != null && e.getMessage() != null) {
            if (jobIdActivityMap.containsKey(getId())) {
                removeReqIncMapByJobId(getId());
                EventBus.getDefault().post(e);
            }
        }
    }
}
