/*
 * Provides Lua "request" and "cancel" functions on top of OkHttp. request reads a URL, method,
 * listener and optional options table, then enqueues an asynchronous call tagged with a random
 * UUID, which is returned to Lua. cancel uses that UUID to find queued or running calls in the
 * shared client's dispatcher. Results and failures reach the listener as "networkRequest" events
 * with phase "ended", and download progress arrives with phase "progress". onStop cancels every
 * call on the shared dispatcher.
 */
package plugin.tpnnetworking;

import android.content.Intent;
import android.support.annotation.NonNull;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.fenvedor.android.LuaCallback;

public class LuaLoader implements JavaFunction, TPNActivityListener {

    /**
     * Built once with the RedirectInterceptor. Every request uses it, or a client derived from it
     * by newBuilder, which shares its dispatcher.
     */
    private OkHttpClient sharedClient;

    public LuaLoader() {
        TPNEnvironment.registerActivityListeners(this);

        sharedClient = new OkHttpClient.Builder()
                .addInterceptor(new RedirectInterceptor())
                .build();
    }

    @Override
    public int invoke(LuaState L) {
        // Argument 1 names the global table to register; the returned 1 counts the table that
        // register leaves on the stack.
        String libName = L.checkString( 1 );
        L.register( libName, new NamedJavaFunction[] {
                new JF("request", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return request(L);
                    }
                }),
                new JF("cancel", new JavaFunction() {
                    @Override
                    public int invoke(LuaState L) {
                        return cancel(L);
                    }
                })
        } );

        return 1;
    }

    @Override
    public void onCreate() {    }

    @Override
    public void onStart() {    }

    @Override
    public void onResume() {    }

    @Override
    public void onPause() {    }

    @Override
    public void onStop() {
        // Cancelled calls end in onFailure, so each listener still gets an "ended" event with
        // isError true.
        if (sharedClient != null)
            sharedClient.dispatcher().cancelAll();
    }

    @Override
    public void onDestroy() {    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  }

    /**
     * The stack holds url (1), method (2), listener (3) and an optional options table (4). The
     * request's UUID is pushed as the single result.
     */
    private int request(LuaState L) {

        OkHttpClient client = sharedClient;

        final UUID requestUUID = UUID.randomUUID();

        final String url = L.checkString(1);
        final String method = L.checkString(2);
        final LuaCallback listener = LuaCallback.fromLua(L, 3);

        RequestBody body = null;
        HashMap<String,String> headers = new HashMap<>();
        String filename = null;

        if (L.isTable(4)) {

            L.getField(4, "headers");
            if (!L.isNil(-1)) {
                // A "headers" table replaces the empty default map, and its keys and values must
                // be strings.
                headers = L.checkStringKeysMap(-1, String.class);
            }
            L.pop(1);

            // For GET, any "body" option is ignored.
            if (!method.equals("GET")) {
                L.getField(4, "body");
                if (!L.isNil(-1)) {
                    body = RequestBody.create( MediaType.parse( "" ), L.checkString( -1 ));
                }
                L.pop(1);
            }

            // Progress is hooked only when the value is "download"; any other string is accepted
            // and ignored.
            L.getField(4, "progress");
            if (!L.isNil(-1)) {
                if (L.checkString(-1).equals("download")) {
                    final ProgressListener progressListener = new ProgressListener() {
                        @Override
                        public void update(long bytesRead, long contentLength, boolean done) {
                            dispatchProgressCallback(listener, requestUUID, contentLength, bytesRead);
                        }
                    };

                    // A network interceptor wraps each response body so that every read reports
                    // progress. The derived client still shares the shared client's dispatcher, so
                    // cancel and onStop reach these calls too.
                    client = sharedClient.newBuilder().addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(@NonNull Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());

                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();

                        }
                    }).build();
                }
            }
            L.pop(1);

            L.getField(4, "response");
            if (!L.isNil(-1)) {
                // When a "response" table is given, its "filename" must be a string, or
                // checkString raises a Lua error.
                L.getField(-1, "filename");
                filename = L.checkString(-1);

                L.pop(1);
            }

            L.pop(1);
        }

        // POST, PUT and PATCH must carry a body, so without one they send an empty body.
        if (body == null && HttpMethod.requiresRequestBody(method))
            body = RequestBody.create( MediaType.parse( "" ), "" );

        // The UUID tag is what cancel matches against.
        Request request = new Request.Builder()
                .url(url)
                .method(method, body)
                .headers(Headers.of(headers))
                .tag(requestUUID)
                .build();

        final String finalFilename = filename;

        // The call runs asynchronously, so the callbacks below run on OkHttp threads, after
        // request has already returned.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a transport failure, the status is -1, the header map is empty and the
                // response bytes hold the exception text.
                dispatchEndedCallback(listener, true, requestUUID, -1, url, null, e.toString().getBytes());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    byte[] responseBytes = null;

                    // The body is saved to the file only for successful responses, and then the
                    // event's response is null. For example, a 404 with a filename set returns its
                    // body bytes and writes no file.
                    if (finalFilename != null) {
                        if (response.isSuccessful()) {
                            InputStream is = response.body().byteStream();

                            OutputStream fos = null;
                            int read;

                            byte[] buffer = new byte[8192];

                            try {
                                fos = new FileOutputStream(finalFilename);

                                // Copies the body in 8 KB chunks until read returns -1 at the end
                                // of the stream.
                                while( (read = is.read(buffer)) >= 0 )
                                    fos.write(buffer, 0, read);
                            } catch( IOException ex ) {
                                // On a write or read error, the partial file is deleted and the
                                // exception is rethrown, so the outer catch reports it as an error
                                // event.
                                if (fos != null)
                                    fos.close();
                                new File( finalFilename ).delete();
                                throw ex;
                            } finally {
                                is.close();
                            }

                            fos.close();
                        } else {
                            responseBytes = response.body().bytes();
                        }
                    } else {
                        responseBytes = response.body().bytes();
                    }

                    // isError is false for any HTTP response, including 4xx and 5xx; Lua must
                    // check status.
                    dispatchEndedCallback(listener, false, requestUUID, response.code(), url, response.headers(), responseBytes);
                } catch (IOException e) {
                    dispatchEndedCallback(listener, true, requestUUID, -1, url, null, e.toString().getBytes());
                }
            }
        });

        L.pushJavaObject(requestUUID);
        return 1;
    }

    private int cancel(LuaState L) {

        // Argument 1 must be the UUID returned by request. An unknown or already finished id
        // matches no call, so nothing happens.
        final UUID requestId = L.checkJavaObject(1, UUID.class);

        for (Call call : sharedClient.dispatcher().queuedCalls()) {
            if (requestId.equals(call.request().tag()))
                call.cancel();
        }

        for (Call call : sharedClient.dispatcher().runningCalls()) {
            if (requestId.equals(call.request().tag()))
                call.cancel();
        }

        return 0;
    }

    private Map<String, String> convertHeadersToMap(Headers headers) {
        Map<String, String> headerMap = new HashMap<>();

        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                // Names are lowercased, and a repeated header keeps only its last value; for
                // example, two Set-Cookie headers leave only the second.
                headerMap.put(headers.name(i).toLowerCase(), headers.value(i));
            }
        }

        return headerMap;
    }

    @NonNull
    private HashMap<String, Object> createNetworkRequestEvent(UUID requestId, String phase) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("name", "networkRequest");
        event.put("phase", phase);
        event.put("requestId", requestId);
        return event;
    }

    private void dispatchEndedCallback(LuaCallback listener, boolean isError, UUID requestId, int status, String url, Headers responseHeaders, byte[] response) {
        HashMap<String, Object> event = createNetworkRequestEvent(requestId, "ended");
        event.put("isError", isError);
        event.put("status", status);
        event.put("url", url);
        event.put("responseHeaders", convertHeadersToMap(responseHeaders));
        // responseType is always "text", while response is the raw byte array, or null when the
        // body went to a file.
        event.put("responseType", "text");
        event.put("response", response);
        listener.invokeWith(event);
    }

    private void dispatchProgressCallback(LuaCallback listener, UUID requestId, double bytesEstimated, double bytesTransferred) {
        HashMap<String, Object> event = createNetworkRequestEvent(requestId, "progress");
        // bytesEstimated is OkHttp's contentLength, which is -1 when the server sends no length.
        event.put("bytesEstimated", bytesEstimated);
        event.put("bytesTransferred", bytesTransferred);
        listener.invokeWith(event);
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates the content type and length to the wrapped body and counts the bytes as the caller
     * reads through source().
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapping source is created once, so repeated source() calls share one running
            // byte count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Reports after every read, including the final one that returns -1, when done
                    // is true and the total stays unchanged.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}
