// Stand-in for JavaPhoenixChannels' org.phoenixframework.channels.Envelope (not served): one
// message of the Phoenix v1 JSON protocol, {"topic", "event", "payload", "ref"}.
package org.phoenixframework.channels;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class Envelope {

    final String topic;
    final String event;
    final JsonNode payload;
    final String ref;

    Envelope(String topic, String event, JsonNode payload, String ref) {
        this.topic = topic;
        this.event = event;
        this.payload = payload != null && !payload.isNull() ? payload : Socket.MAPPER.createObjectNode();
        this.ref = ref;
    }

    /**
     * The message's payload. For a reply it is {"status": ..., "response": ...}.
     */
    public JsonNode getPayload() {
        return payload;
    }

    /**
     * The "status" of a phx_reply ("ok", "error"), or null.
     */
    String getReplyStatus() {
        JsonNode status = payload.get("status");
        return status != null && !status.isNull() ? status.asText() : null;
    }

    String toJson() throws IOException {
        ObjectNode node = Socket.MAPPER.createObjectNode();
        node.put("topic", topic);
        node.put("event", event);
        node.set("payload", payload);
        node.put("ref", ref);
        return Socket.MAPPER.writeValueAsString(node);
    }

    static Envelope fromJson(String text) throws IOException {
        JsonNode node = Socket.MAPPER.readTree(text);
        if (node == null || !node.isObject()) {
            throw new IOException("Not a Phoenix message: " + text);
        }
        return new Envelope(textOf(node, "topic"), textOf(node, "event"), node.get("payload"), textOf(node, "ref"));
    }

    private static String textOf(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value != null && !value.isNull() ? value.asText() : null;
    }
}
