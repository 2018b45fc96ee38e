/*
 * Runs the upload tasks through ExampleHost against an in-process HTTP server from ApiServerStub.
 * The server is started with app id abcde and TOKEN, and its URL is published as the
 * embrace.api-url system property. Each test writes build outputs into the app folder: a mapping
 * file, native libraries, Unity symbols or a React Native source map. It then runs the tasks and
 * compares the bytes the server stored under store/abcde/<buildId>/<kind>. stored() gets the build
 * id from the configuration task's context.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.AppFolder;
import io.embrace.android.gradle.swazzler.example.ExampleHost;
import io.embrace.stubs.ApiServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The upload tasks run through the example host against the API server stand-in.
 */
public class UploadTasksTest {

  private static final String TOKEN = "0123456789abcdef0123456789abcdef";
  /**
   * %s takes the API token. Minification on release gives minifyReleaseWithR8, which the mapping
   * tests run.
   */
  private static final String MINIFIED_APP = "android { buildTypes { release { minifyEnabled true } } }\n"
      + "embrace { appId = 'abcde'; apiToken = '%s' }\n";
  /**
   * %s takes true or false for ndk_enabled.
   */
  private static final String NDK_CONFIG = "{\"app_id\": \"abcde\", \"api_token\": \"" + TOKEN
      + "\", \"ndk_enabled\": %s}";
  /**
   * Declares a CMake build for the NDK test.
   */
  private static final String CMAKE_APP = "android { externalNativeBuild { cmake { path 'CMakeLists.txt' } } }\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private HttpServer server;
  private File store;

  @Before
  public void startServer() throws IOException {
    // A new folder per test, so uploads never mix between tests.
    store = tmp.newFolder("store");
    // Port 0 picks a free port, which is read back through getAddress for the URL.
    server = ApiServerStub.start(0, store, "abcde", TOKEN);
    System.setProperty("embrace.api-url", "http://localhost:" + server.getAddress().getPort());
  }

  @After
  public void stopServer() {
    System.clearProperty("embrace.api-url");
    server.stop(0);
  }

  @Test
  public void mappingFileArrivesUnderTheVariantsBuildIdAndIsSkippedWhenMissing() throws IOException {
    // No mapping.txt exists yet, so nothing may be uploaded and the app's store folder must stay
    // absent.
    open(String.format(MINIFIED_APP, TOKEN)).run("buildSwazzlerConfigurationForRelease", "minifyReleaseWithR8");
    assertFalse(new File(store, "abcde").exists());

    ExampleHost host = open(String.format(MINIFIED_APP, TOKEN));
    byte[] mapping = write(host, "build/outputs/mapping/release/mapping.txt",
        ("a.B -> c:\n  " + UUID.randomUUID() + " é\n").getBytes(StandardCharsets.UTF_8));
    host.run("buildSwazzlerConfigurationForRelease", "minifyReleaseWithR8");
    assertArrayEquals(mapping, Files.readAllBytes(new File(stored(host, "mapping"), "mapping.txt").toPath()));
  }

  @Test
  public void refusedUploadFailsTheTaskWithTheServersAnswer() throws IOException {
    // The server knows this token as unknown, so the upload is refused.
    ExampleHost host = open(String.format(MINIFIED_APP, "refused-token"));
    write(host, "build/outputs/mapping/release/mapping.txt", new byte[] {1, 2, 3});
    try {
      host.run("buildSwazzlerConfigurationForRelease", "minifyReleaseWithR8");
      fail("the refused upload passed");
    } catch (RuntimeException e) {
      Throwable cause = e;
      // Gradle wraps task failures, so the cause chain is walked up to the TaskException that
      // carries the server's answer.
      while (!(cause instanceof TaskException)) {
        cause = cause.getCause();
      }
      assertTrue(cause.getMessage(), cause.getMessage().contains("403 unknown app id or api token"));
    }
  }

  @Test
  public void nativeSymbolsOfEachAbiArriveOnlyWhenNdkIsEnabled() throws IOException {
    ExampleHost host = open(CMAKE_APP);
    write(host, "src/main/embrace-config.json", String.format(NDK_CONFIG, true).getBytes(StandardCharsets.UTF_8));
    // Libraries sit under both the cmake and the ndkBuild intermediates, for different ABIs; each
    // must arrive under its own ABI folder.
    byte[] arm = write(host, "build/intermediates/cmake/release/obj/arm64-v8a/libgame.so", random());
    byte[] x86 = write(host, "build/intermediates/ndkBuild/release/obj/local/x86/libgame.so", random());
    host.run("assembleRelease");
    File ndk = stored(host, "ndk");
    assertArrayEquals(arm, Files.readAllBytes(new File(ndk, "arm64-v8a/libgame.so").toPath()));
    assertArrayEquals(x86, Files.readAllBytes(new File(ndk, "x86/libgame.so").toPath()));

    ExampleHost disabled = open(CMAKE_APP);
    write(disabled, "src/main/embrace-config.json", String.format(NDK_CONFIG, false).getBytes(StandardCharsets.UTF_8));
    write(disabled, "build/intermediates/cmake/release/obj/x86/libgame.so", random());
    disabled.run("assembleRelease");
    // With ndk_enabled false nothing is stored for the ndk kind, even though a library exists.
    assertFalse(stored(disabled, "ndk").exists());
  }

  @Test
  public void unityExportSendsItsSymbols() throws IOException {
    // The symbols are placed before the build script is written; they sit under
    // unityLibrary/symbols in the app folder itself.
    File app = tmp.newFolder();
    byte[] il2cpp = write(app, "unityLibrary/symbols/armeabi-v7a/libil2cpp.so", random());
    ExampleHost host = open(app, "");
    write(host, "src/main/embrace-config.json", String.format(NDK_CONFIG, true).getBytes(StandardCharsets.UTF_8));
    host.run("assembleRelease");
    assertArrayEquals(il2cpp, Files.readAllBytes(
        new File(stored(host, "ndk"), "armeabi-v7a/libil2cpp.so").toPath()));
  }

  @Test
  public void reactNativeSourceMapArrivesBeforePackaging() throws IOException {
    ExampleHost host = open(String.format("embrace { appId = 'abcde'; apiToken = '%s' }\n", TOKEN)
        + "android.applicationVariants.all { v -> tasks.create(\"copy${v.name.capitalize()}BundledJs\") }\n");
    byte[] map = write(host, "build/generated/sourcemaps/react/release/index.android.bundle.map",
        "{\"version\":3,\"mappings\":\"AAAA\"}".getBytes(StandardCharsets.UTF_8));
    host.run("assembleRelease");
    assertArrayEquals(map, Files.readAllBytes(
        new File(stored(host, "sourcemap"), "index.android.bundle.map").toPath()));
  }

  private ExampleHost open(String buildScript) throws IOException {
    return open(tmp.newFolder(), buildScript);
  }

  private static ExampleHost open(File app, String buildScript) throws IOException {
    // Every script starts with the compile SDK line.
    write(app, "build.gradle", ("android { compileSdkVersion 33 }\n" + buildScript).getBytes(StandardCharsets.UTF_8));
    return ExampleHost.open(app);
  }

  private static byte[] write(ExampleHost host, String path, byte[] content) throws IOException {
    return write(host.getProject().getProjectDir(), path, content);
  }

  private static byte[] write(File app, String path, byte[] content) throws IOException {
    AppFolder.write(app, path, content);
    // The bytes are returned so the caller can compare them with what the server stored.
    return content;
  }

  private static byte[] random() {
    // 4096 random bytes give each library its own content.
    byte[] bytes = new byte[4096];
    new Random().nextBytes(bytes);
    return bytes;
  }

  /** The stand-in's folder for the release variant's uploads of a kind. */
  private File stored(ExampleHost host, String kind) {
    GradleTask<?, ?> task = (GradleTask<?, ?>) host.getProject().getTasks()
        .getByName("buildSwazzlerConfigurationForRelease");
    // The build id comes from the release variant's build info in the context of the configuration
    // task, so the path matches the folder where the server stored the upload for that id.
    String buildId = task.context.getBuildInfo(host.variant("release")).getBuildId();
    return new File(store, "abcde/" + buildId + "/" + kind);
  }
}
