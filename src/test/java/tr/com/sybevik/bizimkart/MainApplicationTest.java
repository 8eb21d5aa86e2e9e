package tr.com.sybevik.bizimkart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.soloader.SoLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import tr.com.sybevik.bizimkart.base64Utils.Base64ToPdfUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainApplicationTest {
  private static final String SAVED = "Dosya indirilenler klasörüne kaydedildi.";
  private static final String FAILED = "Dosya kaydedilirken sorun oluştu.";

  private MainApplication app;

  @Before
  public void startApp() {
    SoLoader.setInTestMode();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    app = (MainApplication) RuntimeEnvironment.getApplication();
  }

  @Test
  public void startShowsReactRootViewForMobular() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals("mobular", ((ReactRootView) content.getChildAt(0)).getJSModuleName());
  }

  private String save(String base64, String name) {
    NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(new BridgeReactContext(app), null);
    for (ReactPackage p : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      builder.processPackage(p);
    }
    String[] result = new String[1];
    ((Base64ToPdfUtil) builder.build().getModule("Base64ToPdfUtil"))
        .saveBase64ToPdf(base64, name, new PromiseImpl(args -> result[0] = (String) args[0], null));
    return result[0];
  }

  private static File downloads() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  @Test
  public void savesEachPdfInDownloads() throws Exception {
    assertEquals(SAVED, save("JVBERi0x", "first"));
    assertEquals(SAVED, save("JVBERi0y", "second"));
    assertArrayEquals("%PDF-1".getBytes(), Files.readAllBytes(new File(downloads(), "first.pdf").toPath()));
    assertArrayEquals("%PDF-2".getBytes(), Files.readAllBytes(new File(downloads(), "second.pdf").toPath()));
  }

  @Test
  public void failsOnNameLeavingDownloadsOrBadData() {
    assertEquals(FAILED, save("JVBERi0x", "../x"));
    assertFalse(new File(downloads().getParentFile(), "x.pdf").exists());
    assertEquals(FAILED, save("A", "bad"));
  }

  @Test
  public void networkingAsksForNoCache() throws Exception {
    String[] header = new String[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      header[0] = exchange.getRequestHeaders().getFirst("Cache-Control");
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      OkHttpClientProvider.createClient().newCall(new Request.Builder().url(url).build()).execute().close();
    } finally {
      server.stop(0);
    }
    assertEquals("no-cache", header[0]);
  }
}
