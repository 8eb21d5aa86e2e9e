/*
 * Starts the React Native runtime for the app. onCreate loads the native libraries and replaces
 * the global HTTP client factory. A single host object tells React which packages to load and
 * which JavaScript engine to run.
 */
package tr.com.sybevik.bizimkart;

import android.app.Application;

import com.facebook.hermes.reactexecutor.HermesExecutorFactory;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import tr.com.sybevik.bizimkart.axiosInterceptor.AxiosNoCacheClientFactory;
import tr.com.sybevik.bizimkart.base64Utils.Base64ToPdfPackage;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Held for the application's lifetime, so getReactNativeHost always returns this same host.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Off, so React runs the bundled JavaScript instead of connecting to a development server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Base64ToPdfUtil only reaches JavaScript because its package is listed here.
      return Arrays.asList(new MainReactPackage(), new Base64ToPdfPackage());
    }

    @Override
    protected JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
      return new HermesExecutorFactory();
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // Must run before any React native code loads. onCreate cannot throw a checked IOException,
      // so a failure here aborts start-up unchecked.
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Set before any client is created; the networking test expects later clients to send
    // Cache-Control: no-cache.
    OkHttpClientProvider.setOkHttpClientFactory(new AxiosNoCacheClientFactory());
  }
}
