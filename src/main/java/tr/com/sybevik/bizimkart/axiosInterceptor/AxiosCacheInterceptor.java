/*
 * OkHttp interceptor that passes every request down the chain with one header changed.
 */
package tr.com.sybevik.bizimkart.axiosInterceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Asks every request for a fresh answer instead of a cached one. */
public class AxiosCacheInterceptor implements Interceptor {
  @Override
  public Response intercept(Chain chain) throws IOException {
    // header() replaces any Cache-Control value the caller set, on a rebuilt copy of the request.
    return chain.proceed(chain.request().newBuilder().header("Cache-Control", "no-cache").build());
  }
}
