package plugin.tpnnetworking;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows the redirects that OkHttp hands back: a 307 or 308 for a method other than GET or HEAD,
 * which is sent again to the new location with the same method and body.
 */
class RedirectInterceptor implements Interceptor {
    private static final int MAX_REDIRECTS = 20;

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        // At most 20 extra requests; after that, the last 307 or 308 is returned as it is.
        for (int redirects = 0; redirects < MAX_REDIRECTS && (response.code() == 307 || response.code() == 308); redirects++) {
            String location = response.header("Location");
            // A relative Location is resolved against the URL that answered, and one that does not
            // parse ends the loop.
            HttpUrl url = location != null ? response.request().url().resolve(location) : null;
            if (url == null) break;
            // The redirect response is closed before the next request.
            response.close();
            // newBuilder keeps the method, headers and body, and only the URL changes.
            request = request.newBuilder().url(url).build();
            response = chain.proceed(request);
        }
        return response;
    }
}
