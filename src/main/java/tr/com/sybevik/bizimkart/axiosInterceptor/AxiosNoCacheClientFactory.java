/*
 * Builds the OkHttp client for React Native's network module. The client shares React's cookie
 * jar, sends every request through AxiosCacheInterceptor, and gives each of the write, read,
 * connect and whole-call phases at most 60 seconds.
 */
package tr.com.sybevik.bizimkart.axiosInterceptor;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.ReactCookieJarContainer;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AxiosNoCacheClientFactory implements OkHttpClientFactory {
  @Override
  public OkHttpClient createNewNetworkModuleClient() {
    return new OkHttpClient.Builder()
      .cookieJar(new ReactCookieJarContainer())
      .addInterceptor(new AxiosCacheInterceptor())
      .writeTimeout(60_000, TimeUnit.MILLISECONDS)
      .readTimeout(60_000, TimeUnit.MILLISECONDS)
      .callTimeout(60_000, TimeUnit.MILLISECONDS)
      .connectTimeout(60_000, TimeUnit.MILLISECONDS)
      .build();
  }
}
