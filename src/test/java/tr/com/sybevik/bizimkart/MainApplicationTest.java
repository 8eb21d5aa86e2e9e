/*
 * Robolectric tests that run the real MainApplication. They check the activity's root view, PDF
 * saving through the registered native module, the storage-permission path on older Android
 * versions, and the no-cache networking setup.
 */
package tr.com.sybevik.bizimkart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import tr.com.sybevik.bizimkart.base64Utils.Base64ToPdfUtil;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainApplicationTest {
  /**
   * These must match, character for character, the texts the module resolves with on success and
   * on failure.
   */
  private static final String SAVED = "Dosya indirilenler klasörüne kaydedildi.";
  private static final String FAILED = "Dosya kaydedilirken sorun oluştu.";

  private MainApplication app;
  private BridgeReactContext context;
  /**
   * A one-slot array, so the promise lambda can hand its resolved value back to save().
   */
  private final String[] result = new String[1];

  @Before
  public void startApp() {
    // Test mode keeps SoLoader from trying to load real native libraries on the JVM.
    SoLoader.setInTestMode();
    // React classes read these feature flags, so they must be initialised before any context is
    // built.
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    app = (MainApplication) RuntimeEnvironment.getApplication();
    context = new BridgeReactContext(app);
  }

  @Test
  public void startShowsReactRootViewForMobular() {
    // setup() drives the activity through create, start and resume; the test expects the first
    // content child to be the React root.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals("mobular", ((ReactRootView) content.getChildAt(0)).getJSModuleName());
  }

  private String save(String base64, String name) {
    // Builds the registry from the host's real package list, so dropping a package from
    // getPackages makes getModule fail here.
    NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, null);
    for (ReactPackage p : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
      builder.processPackage(p);
    }
    // Cleared so a stale value is not reported. If the promise is still pending, save returns
    // null, which the permission test relies on.
    result[0] = null;
    ((Base64ToPdfUtil) builder.build().getModule("Base64ToPdfUtil"))
        .saveBase64ToPdf(base64, name, new PromiseImpl(args -> result[0] = (String) args[0], null));
    return result[0];
  }

  private static File downloads() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  @Test
  public void savesEachPdfInDownloads() throws Exception {
    // Each base64 input must end up byte-for-byte as name.pdf under the public downloads folder.
    assertEquals(SAVED, save("JVBERi0x", "first"));
    assertEquals(SAVED, save("JVBERi0y", "second"));
    assertArrayEquals("%PDF-1".getBytes(), Files.readAllBytes(new File(downloads(), "first.pdf").toPath()));
    assertArrayEquals("%PDF-2".getBytes(), Files.readAllBytes(new File(downloads(), "second.pdf").toPath()));
  }

  @Test
  public void failsOnNameLeavingDownloadsOrBadData() {
    // A name containing "../" must be rejected, and no file may appear in the downloads folder's
    // parent.
    assertEquals(FAILED, save("JVBERi0x", "../x"));
    assertFalse(new File(downloads().getParentFile(), "x.pdf").exists());
    // A single base64 character cannot decode, so malformed data must also resolve as a failure.
    assertEquals(FAILED, save("A", "bad"));
  }

  @Test
  public void androidQAndOlderSaveOnlyWithStoragePermission() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Gives the module a current activity, which it needs to ask for a permission.
    context.onHostResume(controller.get());
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
    // On Android Q without the permission, the save waits for the user, so nothing has resolved
    // yet.
    assertNull(save("JVBERi0x", "denied"));
    controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[]{PackageManager.PERMISSION_DENIED});
    // The pending save is expected to finish only after the activity resumes with the denial, and
    // then resolve as failed.
    controller.pause().resume();
    assertEquals(FAILED, result[0]);

    // On Android O with the permission already granted, the save completes at once.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertEquals(SAVED, save("JVBERi0x", "old"));
    assertArrayEquals("%PDF-1".getBytes(), Files.readAllBytes(new File(downloads(), "old.pdf").toPath()));
  }

  @Test
  public void networkingAsksForNoCache() throws Exception {
    String[] header = new String[1];
    // Port 0 makes the system pick a free local port, read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      header[0] = exchange.getRequestHeaders().getFirst("Cache-Control");
      // Status 204 with length -1 sends no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
      // createClient goes through the factory installed in onCreate; close releases the response.
      OkHttpClientProvider.createClient().newCall(new Request.Builder().url(url).build()).execute().close();
    } finally {
      server.stop(0);
    }
    assertEquals("no-cache", header[0]);
  }
}
