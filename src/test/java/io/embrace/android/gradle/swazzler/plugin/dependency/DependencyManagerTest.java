/*
 * Checks what the plugin adds to an app's implementation configuration. Each test opens an app
 * through ExampleHost, then resolves a new configuration extending implementation, which is what
 * triggers the additions. It then reads back the declared io.embrace versions, concatenated, so ""
 * means none and "5.0.0" means exactly one.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.AppFolder;
import io.embrace.android.gradle.swazzler.example.ExampleHost;

import java.io.File;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The SDK's modules added to an app's dependencies when its configurations resolve. */
public class DependencyManagerTest {

  @Test
  public void addsEachModuleOnceAndLeavesOtherProjectsAlone() throws Exception {
    Project p = app("dependencies { implementation 'com.squareup.okhttp3:okhttp:3.12.0'\n"
        + "implementation 'com.android.volley:volley:1.1.1' }", null);
    // A plain Java subproject under the app; resolving it must add nothing to either project.
    Project other = ProjectBuilder.builder().withParent(p).build();
    other.getPluginManager().apply("java");
    resolve(other);
    assertEquals("", embrace(p, "embrace-android-sdk") + embrace(other, "embrace-android-sdk"));
    // Two resolutions: the second must not add duplicates, which would read as "5.0.05.0.0".
    for (int i = 0; i < 2; i++) {
      resolve(p);
      assertEquals("5.0.0", embrace(p, "embrace-android-sdk"));
      assertEquals("5.0.0", embrace(p, "embrace-android-okhttp3"));
      assertEquals("5.0.0", embrace(p, "embrace-android-volley"));
    }
  }

  @Test
  public void forcesOkHttpFromTheSwazzlerBlockOrElseTheJsonFile() throws Exception {
    // The swazzler flag alone adds the okhttp3 module, with no okhttp dependency declared.
    Project p = app("swazzler { forceOkHttpWrapperInjection = true }", null);
    resolve(p);
    assertEquals("5.0.0", embrace(p, "embrace-android-okhttp3"));
    assertEquals("", embrace(p, "embrace-android-volley"));
    // Here the JSON file's okhttp flag wins over the block's volley flag: okhttp3 is added and
    // volley is not.
    p = app("swazzler { forceVolleyWrapperInjection = true }",
        "{\"force_okhttp_wrapper_injection\": true}");
    resolve(p);
    assertEquals("5.0.0", embrace(p, "embrace-android-okhttp3"));
    assertEquals("", embrace(p, "embrace-android-volley"));
  }

  @Test
  public void addsOkHttpOnlyForSupportedVersionsAndTheSdkOnlyWhenUndeclared() throws Exception {
    // Each case pairs a dependency with the expected okhttp3 module version. okhttp 3.2.1 and
    // retrofit 2.0.2 get none, while retrofit 2.1.0 and react-native 0.61.5 get 5.0.0.
    String[][] cases = {
        {"com.squareup.okhttp3:okhttp:3.2.1", ""},
        {"com.squareup.retrofit2:retrofit:2.0.2", ""},
        {"com.squareup.retrofit2:retrofit:2.1.0", "5.0.0"},
        {"com.facebook.react:react-native:0.61.5", "5.0.0"}};
    for (String[] c : cases) {
      Project p = app("dependencies { implementation '" + c[0] + "'\n"
          + "implementation 'io.embrace:embrace-android-sdk:4.1.0' }", null);
      resolve(p);
      assertEquals(c[0], c[1], embrace(p, "embrace-android-okhttp3"));
      // The app's own SDK declaration of 4.1.0 stays the only SDK version.
      assertEquals("4.1.0", embrace(p, "embrace-android-sdk"));
    }
  }

  /** An app run by the example host: build.gradle and, if given, swazzler-config.json. */
  private static Project app(String script, String json) throws Exception {
    // Every script gets the compile SDK line prepended; the JSON, if given, goes to
    // src/main/swazzler-config.json.
    String build = "android { compileSdkVersion 33 }\n" + script;
    File dir = json == null ? AppFolder.create(build) : AppFolder.create(build, "src/main/swazzler-config.json", json);
    return ExampleHost.open(dir).getProject();
  }

  /** Resolves a new configuration extending implementation, as a variant's classpath does. */
  private static void resolve(Project p) {
    // The current configuration count makes each name new, for example resolve5 and then resolve6,
    // so repeated calls never collide.
    Configuration c = p.getConfigurations().create("resolve" + p.getConfigurations().size());
    c.extendsFrom(p.getConfigurations().getByName("implementation"));
    // Lenient resolution keeps unresolvable modules from failing the test; only the resolve step
    // matters.
    c.getResolvedConfiguration().getLenientConfiguration();
  }

  /** The versions of io.embrace:artifact declared in implementation, e.g. "5.0.0". */
  private static String embrace(Project p, String artifact) {
    // Versions of matching dependencies are concatenated in stream order, so two declarations of
    // 5.0.0 show up as a doubled string.
    return p.getConfigurations().getByName("implementation").getDependencies().stream()
        .filter(d -> "io.embrace".equals(d.getGroup()) && artifact.equals(d.getName()))
        .map(d -> d.getVersion()).reduce("", String::concat);
  }
}
