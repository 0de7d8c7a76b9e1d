package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.obj;
import static io.quarafen.stubserver.StubServer.ok;

import io.quarafen.stubserver.StubServer.Call;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONObject;

/**
 * An event's flyer: the app renders it itself and asks here for a place to put it
 * (events/{id}/image_flyers/ or video_flyers/). The reply holds presigned PUT URLs under
 * flyer_uploads/{key}; what is put there is kept and served back at the same address, and the
 * flyer's URLs point to it once it has arrived. The event's latest flyer is part of the event.
 */
final class EventFlyers {
    private EventFlyers() {}

    private static final class Flyer {
        final String id = UUID.randomUUID().toString();
        final boolean video;
        final int designNumber;
        final String key = UUID.randomUUID().toString();
        /** The custom background's upload key, or null when none was announced. */
        String backgroundKey;

        Flyer(boolean video, int designNumber) {
            this.video = video;
            this.designNumber = designNumber;
        }
    }

    /** A stored file. */
    private static final class Put {
        final String type;
        final byte[] data;

        Put(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** Each event's latest flyer. */
    private static final Map<String, Flyer> flyers = new HashMap<>();
    /** Upload keys handed out; a key's file, once put. */
    private static final Map<String, Put> files = new HashMap<>();

    static void register() {
        flyers.clear();
        files.clear();
        StubServer.route("POST", "events/{}/image_flyers", call -> create(call, false));
        StubServer.route("POST", "events/{}/video_flyers", call -> create(call, true));
        StubServer.rawRoute("PUT", "flyer_uploads/{}", call -> {
            if (!files.containsKey(call.arg(0))) throw fail(403, "upload", "unknown key");
            String type = call.header("Content-Type");
            files.put(call.arg(0), new Put(type == null ? "application/octet-stream" : type, call.body));
            return new MockResponse().setResponseCode(200);
        });
        StubServer.rawRoute("GET", "flyer_uploads/{}", call -> {
            Put file = files.get(call.arg(0));
            if (file == null) throw fail(404, "file", "not found");
            return new MockResponse().setHeader("Content-Type", file.type).setBody(new Buffer().write(file.data));
        });
    }

    /** {image_flyer|video_flyer: {design_number, …_upload_attributes: {mimetype}}}: a new flyer for the event. */
    private static MockResponse create(Call call, boolean video) throws Exception {
        Events.Event event = Events.hosted(call, call.arg(0));
        String root = video ? "video_flyer" : "image_flyer";
        JSONObject attributes = call.json(root);
        if (!attributes.has("design_number")) throw fail(422, "design_number", "can't be blank");
        String upload = video ? "video_upload_attributes" : "image_upload_attributes";
        if (attributes.optJSONObject(upload) == null) throw fail(422, upload, "can't be blank");

        Flyer flyer = new Flyer(video, attributes.getInt("design_number"));
        files.put(flyer.key, null);
        if (!video && attributes.optJSONObject("image_bg_upload_attributes") != null) {
            flyer.backgroundKey = UUID.randomUUID().toString();
            files.put(flyer.backgroundKey, null);
        }
        flyers.put(event.id, flyer);
        return ok(obj(root, json(call, flyer, true)));
    }

    /** The event's flyer as the event carries it, or null when it has none; only hosts get the upload addresses. */
    static JSONObject of(Call call, String eventId, boolean host) {
        Flyer flyer = flyers.get(eventId);
        return flyer == null ? null : json(call, flyer, host);
    }

    /** The file URLs are left out until the file has arrived. */
    private static JSONObject json(Call call, Flyer flyer, boolean host) {
        String url = call.baseUrl() + "flyer_uploads/" + flyer.key;
        boolean arrived = files.get(flyer.key) != null;
        JSONObject json = obj("id", flyer.id, "type", flyer.video ? "VideoFlyer" : "ImageFlyer",
                "design_number", flyer.designNumber, "state", arrived ? "processed" : "pending");
        try {
            if (arrived) json.put("url_2x", url).put("thumbnail_url_2x", url);
            if (!host) {
                if (arrived && flyer.video) json.put("video_upload", obj("video_url", url));
            } else if (flyer.video) {
                json.put("video_upload", arrived ? obj("video_url", url, "presigned_url", url) : obj("presigned_url", url));
            } else {
                json.put("image_upload", obj("state", arrived ? "uploaded" : "pending", "presigned_url", url));
                if (flyer.backgroundKey != null) {
                    String background = call.baseUrl() + "flyer_uploads/" + flyer.backgroundKey;
                    boolean backgroundArrived = files.get(flyer.backgroundKey) != null;
                    JSONObject upload = obj("state", backgroundArrived ? "uploaded" : "pending", "presigned_url", background);
                    if (backgroundArrived) upload.put("image_url", background);
                    json.put("image_bg_upload", upload);
                }
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
