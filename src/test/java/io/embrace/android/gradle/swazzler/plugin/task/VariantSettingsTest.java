/*
 * Tests how a variant's app settings are resolved and turned into resources, using an app with
 * free and paid flavors on one dimension. embrace-config.json is searched from the most specific
 * source set down to main. Without one, the embrace block with its variantAppIds is used, and a
 * deprecated setting sends a warning to Sentry. A bad file fails the configuration task, and the
 * injected resources hold the app id, the escaped SDK config and the build id.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.AppFolder;
import io.embrace.android.gradle.swazzler.example.ExampleHost;
import io.embrace.stubs.SentryStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** A variant's app settings and their resources, through the example host. */
public class VariantSettingsTest {

  private static final String FLAVORS = "android { compileSdkVersion 33\n"
      + "  flavorDimensions 'tier'\n"
      + "  productFlavors { free { dimension 'tier' }\n paid { dimension 'tier' } } }\n";

  /**
   * A minimal config file with the given app id and a fixed token.
   */
  private static String config(String appId) {
    return "{\"app_id\": \"" + appId + "\", \"api_token\": \"token\"}";
  }

  /**
   * Runs the variant's configuration task, then reads the app id that its context resolved for
   * that variant.
   */
  private static String appId(ExampleHost host, String variant) {
    String task = "buildSwazzlerConfigurationFor" + capitalize(variant);
    host.run(task);
    return ((GradleTask<?, ?>) host.getProject().getTasks().getByName(task)).context
        .getEmbraceVariantsConfig().getConfigurationByVariant(host.variant(variant)).getAppId();
  }

  @Test
  public void configFileIsSearchedFromVariantToMain() throws Exception {
    ExampleHost host = ExampleHost.open(AppFolder.create(FLAVORS,
        "src/freeDebug/embrace-config.json", config("vfree"),
        "src/free/embrace-config.json", config("ffree"),
        "src/debug/embrace-config.json", config("bdebug"),
        "src/main/embrace-config.json", config("mmain")));
    // freeDebug has its own file and freeRelease falls back to the flavor's. paidDebug has
    // neither, so it takes the build type's, and paidRelease reaches main.
    assertEquals("vfree", appId(host, "freeDebug"));
    assertEquals("ffree", appId(host, "freeRelease"));
    assertEquals("bdebug", appId(host, "paidDebug"));
    assertEquals("mmain", appId(host, "paidRelease"));
  }

  @Test
  public void withoutFileTheEmbraceBlockIsUsedAndDeprecatedSettingsReported() throws Exception {
    SentryStub sentry = SentryStub.start(0);
    System.setProperty("sentry.dsn", sentry.dsn());
    try {
      ExampleHost host = ExampleHost.open(AppFolder.create(FLAVORS
          + "embrace { appId = 'aaaaa'; apiToken = 'token'; variantAppIds = [paidRelease: 'bbbbb']\n"
          + "  session { maxSessionSeconds = 60 } }\n"));
      // freeDebug has no entry in variantAppIds, so the shared appId applies; paidRelease's entry
      // overrides it.
      assertEquals("aaaaa", appId(host, "freeDebug"));
      assertEquals("bbbbb", appId(host, "paidRelease"));
      // The first event is the warning for the session block.
      assertTrue(sentry.events().get(0), sentry.events().get(0).contains(
          "message=Deprecated config detected. Using Session configuration via the Embrace extension. level=warning"));
      // Per-variant app ids alone serve as well.
      ExampleHost perVariant = ExampleHost.open(AppFolder.create(FLAVORS
          + "embrace { apiToken = 'token'; variantAppIds = [freeDebug: 'ccccc']; network { defaultCaptureLimit = 5 } }\n"));
      assertEquals("ccccc", appId(perVariant, "freeDebug"));
    } finally {
      // Cleared even when an assertion fails, so other tests never report to the stopped stub.
      System.clearProperty("sentry.dsn");
      sentry.stop();
    }
  }

  @Test
  public void invalidConfigFilesFailTheTask() throws Exception {
    // Each case pairs file content with the message expected in the TaskException: an empty file,
    // a missing api_token, and sdk_config given as a string instead of an object.
    for (List<String> bad : List.of(
        List.of("", "The Embrace config file exists but is empty"),
        List.of("{\"app_id\": \"abcde\"}", "api_token cannot be null or omitted"),
        List.of("{\"app_id\": \"abcde\", \"api_token\": \"t\", \"sdk_config\": \"x\"}",
            "An error occurred when tried to read Embrace config file."))) {
      // Only src/main holds the file, so freeDebug falls back to it.
      ExampleHost host = ExampleHost.open(AppFolder.create(FLAVORS, "src/main/embrace-config.json", bad.get(0)));
      try {
        host.run("buildSwazzlerConfigurationForFreeDebug");
        fail(bad.get(0));
      } catch (TaskException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(bad.get(1)));
      }
    }
  }

  @Test
  public void resourcesHoldTheVariantsSettingsAndBuildId() throws Exception {
    ExampleHost host = ExampleHost.open(AppFolder.create(FLAVORS, "src/paid/embrace-config.json",
        "{\"app_id\": \"ppaid\", \"api_token\": \"t\", \"sdk_config\": {\"app\": {\"name\": \"it's\"}}}"));
    // The configuration task runs before the resource merge, which pulls in the inject task for
    // paidDebug.
    host.run("buildSwazzlerConfigurationForPaidDebug", "mergePaidDebugResources");
    GradleTask<?, ?> task = (GradleTask<?, ?>) host.getProject().getTasks().getByName("injectEmbraceResourcesPaidDebug");
    List<File> folders = host.generatedResFolders("paidDebug");
    // Exactly one generated resource folder for the variant.
    assertEquals(1, folders.size());
    String values = Files.readString(new File(folders.get(0), "values/embrace.xml").toPath());
    assertTrue(values, values.contains("<string name=\"emb_app_id\">ppaid</string>"));
    // The sdk_config object is written as compact JSON, with each quote as \&quot; and the
    // apostrophe as \&apos;.
    assertTrue(values, values.contains("<string name=\"emb_sdk_config\">{\\&quot;app\\&quot;:{\\&quot;name\\&quot;:\\&quot;it\\&apos;s\\&quot;}}</string>"));
    // The build id in the resources equals the one in the inject task's context.
    assertTrue(values, values.contains("<string name=\"emb_build_id\">"
        + task.context.getBuildInfo(host.variant("paidDebug")).getBuildId() + "</string>"));
    try {
      // Nothing was resolved for freeDebug: only src/paid holds a config file, and the script has
      // no embrace block.
      host.run("injectEmbraceResourcesFreeDebug");
      fail();
    } catch (TaskException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("No Embrace configuration was resolved for variant freeDebug"));
    }
  }
}
