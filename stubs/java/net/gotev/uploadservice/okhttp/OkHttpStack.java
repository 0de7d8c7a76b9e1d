// Stand-in for uploadservice-okhttp's net.gotev.uploadservice.okhttp.OkHttpStack (not served): an
// uploadservice 3.3 HttpStack that sends each upload through the given OkHttpClient, streaming the
// body the upload task writes and returning the server's answer.
package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.NameValue;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.http.BodyWriter;
import net.gotev.uploadservice.http.HttpConnection;
import net.gotev.uploadservice.http.HttpStack;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

public class OkHttpStack implements HttpStack {

    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpConnection createNewConnection(String method, String url) throws IOException {
        return new Connection(client, method, url);
    }

    /**
     * One request: headers and body size are set first, then getResponse runs it.
     */
    private static final class Connection implements HttpConnection {

        private final OkHttpClient client;
        private final String method;
        private final Request.Builder request;
        private MediaType contentType;
        private long bodyLength = -1;
        private Response response;

        Connection(OkHttpClient client, String method, String url) throws IOException {
            this.client = client;
            this.method = method.toUpperCase();
            try {
                this.request = new Request.Builder().url(url);
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid upload URL: " + url, e);
            }
        }

        @Override
        public HttpConnection setHeaders(List<NameValue> requestHeaders) throws IOException {
            for (NameValue header : requestHeaders) {
                String name = header.getName().trim();
                String value = header.getValue().trim();
                if ("Content-Type".equalsIgnoreCase(name)) {
                    contentType = MediaType.parse(value);
                }
                // OkHttp sets the length (or chunked encoding) from the body itself.
                if (!"Content-Length".equalsIgnoreCase(name)) {
                    request.header(name, value);
                }
            }
            return this;
        }

        @Override
        public HttpConnection setTotalBodyBytes(long totalBodyBytes, boolean isFixedLengthStreamingMode) {
            bodyLength = isFixedLengthStreamingMode ? totalBodyBytes : -1;
            return this;
        }

        @Override
        public ServerResponse getResponse(final RequestBodyDelegate delegate) throws IOException {
            RequestBody body = null;
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                body = new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return contentType;
                    }

                    @Override
                    public long contentLength() {
                        return bodyLength;
                    }

                    @Override
                    public boolean isOneShot() {
                        // The delegate reports progress while writing, so the body is not sent twice.
                        return true;
                    }

                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        delegate.onBodyReady(new SinkBodyWriter(sink));
                    }
                };
            }
            response = client.newCall(request.method(method, body).build()).execute();

            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            ResponseBody responseBody = response.body();
            byte[] bytes = responseBody != null ? responseBody.bytes() : new byte[0];
            return new ServerResponse(response.code(), bytes, headers);
        }

        @Override
        public void close() {
            if (response != null && response.body() != null) {
                response.close();
            }
            response = null;
        }
    }

    /**
     * Passes what the upload task writes straight to the request's sink.
     */
    private static final class SinkBodyWriter extends BodyWriter {

        private final BufferedSink sink;

        SinkBodyWriter(BufferedSink sink) {
            this.sink = sink;
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            sink.write(bytes);
        }

        @Override
        public void write(byte[] bytes, int lengthToWriteFromStart) throws IOException {
            sink.write(bytes, 0, lengthToWriteFromStart);
        }

        @Override
        public void flush() throws IOException {
            sink.flush();
        }
    }
}
