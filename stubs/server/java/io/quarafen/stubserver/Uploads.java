package io.quarafen.stubserver;

import static io.quarafen.stubserver.StubServer.fail;
import static io.quarafen.stubserver.StubServer.obj;

import io.quarafen.stubserver.StubServer.Call;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONObject;

/**
 * S3-style uploads: the presigned POST forms handed out with the data they belong to, the
 * multipart POSTs made with them, and the stored files served back at files/{key}.
 */
final class Uploads {

    /** A stored file. */
    private static final class Part {
        final String type;
        final byte[] data;

        Part(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");
    private static final byte[] signingKey = new byte[32];
    private static final Map<String, Part> files = new HashMap<>();
    private static final Map<String, Consumer<String>> pending = new HashMap<>();

    static void register() {
        new SecureRandom().nextBytes(signingKey);
        files.clear();
        pending.clear();
        StubServer.rawRoute("POST", "uploads", Uploads::receive);
        StubServer.rawRoute("GET", "files/{}", call -> {
            Part file = files.get(call.arg(0));
            if (file == null) throw fail(404, "file", "not found");
            return new MockResponse().setHeader("Content-Type", file.type).setBody(new Buffer().write(file.data));
        });
    }

    /**
     * A presigned POST {url, fields{AWSAccessKeyId, key, policy, signature,
     * success_action_redirect}} for one new file. Once the file arrives, done gets its URL.
     */
    static JSONObject presignedPost(Call call, Consumer<String> done) {
        String key = UUID.randomUUID().toString();
        String policy = Base64.getEncoder().encodeToString(obj("key", key).toString().getBytes(StandardCharsets.UTF_8));
        pending.put(key, done);
        return obj("url", call.baseUrl() + "uploads", "fields", obj(
                "AWSAccessKeyId", "stub-server",
                "key", key,
                "policy", policy,
                "signature", sign(policy),
                "success_action_redirect", call.baseUrl() + "files/" + key));
    }

    /** A multipart POST with the fields of a presigned POST and the file in "file". */
    private static MockResponse receive(Call call) throws Exception {
        Map<String, Part> parts = multipart(call);
        String key = text(parts.get("key"));
        String policy = text(parts.get("policy"));
        if (!sign(policy).equals(text(parts.get("signature")))
                || !key.equals(new JSONObject(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).optString("key"))) {
            throw fail(403, "signature", "does not match the policy");
        }
        Part file = parts.get("file");
        if (file == null) throw fail(400, "file", "is missing");

        files.put(key, file);
        Consumer<String> done = pending.remove(key);
        if (done != null) done.accept(call.baseUrl() + "files/" + key);

        String redirect = text(parts.get("success_action_redirect"));
        return redirect.isEmpty() ? new MockResponse().setResponseCode(204)
                : new MockResponse().setResponseCode(303).setHeader("Location", redirect);
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, Part> multipart(Call call) {
        String contentType = String.valueOf(call.header("Content-Type"));
        int boundaryAt = contentType.indexOf("boundary=");
        if (boundaryAt < 0) throw fail(400, "body", "is not multipart/form-data");
        String boundary = contentType.substring(boundaryAt + 9).replace("\"", "");

        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
        Map<String, Part> parts = new HashMap<>();
        for (String section : new String(call.body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int headEnd = section.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headEnd < 0 ? "" : section.substring(0, headEnd));
            if (!name.find()) continue;
            Matcher type = PART_TYPE.matcher(section.substring(0, headEnd));
            // Each part's data ends with the CRLF that comes before the next boundary.
            String data = section.substring(headEnd + 4, Math.max(headEnd + 4, section.length() - 2));
            parts.put(name.group(1), new Part(type.find() ? type.group(1) : "application/octet-stream",
                    data.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static String text(Part part) {
        return part == null ? "" : new String(part.data, StandardCharsets.UTF_8);
    }

    private static String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
