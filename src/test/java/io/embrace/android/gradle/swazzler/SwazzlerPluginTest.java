/*
 * Tests the plugin end to end through ExampleHost. Applying it to an app registers the extensions,
 * the swazzle transform and the per-variant tasks. A failure during apply or script evaluation
 * sends exactly one error event to a local Sentry stub, whose DSN each test publishes as the
 * sentry.dsn system property. Debug mode, chosen by the EMBRACE_SWAZZLER_MODE environment
 * variable, is checked in a child JVM so that the variable can be set.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.example.ExampleHost;
import io.embrace.stubs.SentryStub;
import io.sentry.SentryUncaughtExceptionHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.gradle.api.ProjectConfigurationException;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Applying the plugin, its failure reports and its debug mode, through the example host. */
public class SwazzlerPluginTest {

  /**
   * Minimal app script shared by the tests: a compile SDK plus the app id and API token that the
   * embrace block takes.
   */
  static final String APP = "android { compileSdkVersion 33 }\n"
      + "embrace { appId = 'abcde'; apiToken = 'token' }\n";

  private SentryStub sentry;

  @Before
  public void startSentry() throws Exception {
    // Port 0 lets the stub bind any free port; its DSN points there.
    sentry = SentryStub.start(0);
    System.setProperty("sentry.dsn", sentry.dsn());
  }

  @After
  public void stopSentry() {
    // Cleared after each test so that no later test reports to a stopped stub.
    System.clearProperty("sentry.dsn");
    sentry.stop();
  }

  @Test
  public void applyRegistersExtensionsTransformAndTasksPerVariant() throws Exception {
    Project project = ExampleHost.open(AppFolder.create(APP)).getProject();
    assertNotNull(project.getExtensions().findByName("embrace"));
    assertNotNull(project.getExtensions().findByName("swazzler"));
    // The swazzle transform must be the first transform registered on the android extension.
    assertEquals("swazzle", ((AppExtension) project.getExtensions().getByName("android")).getTransforms().get(0).getName());
    for (String variant : List.of("Debug", "Release")) {
      for (String task : List.of("buildSwazzlerConfigurationFor", "injectEmbraceResources", "deobfuscationArtifactUploadTask",
          "cleanEmbraceProjectFor", "cleanEmbraceSwazzlingRulesFor", "generateEmbraceSwazzlingRulesFor")) {
        assertNotNull(task + variant, project.getTasks().findByName(task + variant));
      }
    }
    // Checks the wiring: merging the Debug resources depends on injecting them first.
    assertTrue(project.getTasks().getByName("mergeDebugResources").getTaskDependencies()
        .getDependencies(null).contains(project.getTasks().getByName("injectEmbraceResourcesDebug")));
  }

  @Test
  public void applyWithoutAndroidPluginFailsAndReportsToSentry() throws Exception {
    File app = AppFolder.create("apply plugin: 'io.embrace.swazzler'\n");
    // Built directly instead of through ExampleHost, because the script applies the plugin without
    // the Android plugin and evaluation is expected to throw.
    ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(app).build();
    try {
      project.apply(Map.of("from", new File(app, "build.gradle")));
      // Reached only if apply does not throw.
      fail();
    } catch (RuntimeException e) {
      // Gradle may wrap the SwazzlerException, so it is searched for anywhere in the cause chain.
      assertTrue(ExceptionUtils.indexOfType(e, SwazzlerException.class) >= 0);
      // As Gradle does, the failed evaluation reaches the evaluation listeners.
      project.getState().failed(new ProjectConfigurationException("A problem occurred evaluating " + project, e));
      project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
    }
    // Exactly one event: the apply failure followed by the afterEvaluate broadcast must not report
    // twice.
    assertEquals(1, sentry.events().size());
    assertTrue(sentry.events().get(0), sentry.events().get(0).contains(
        "message=An exception was thrown while establishing the swazzler process. level=error"));
  }

  @Test
  public void failedBuildScriptEvaluationReachesSentry() throws Exception {
    // A successful host run comes first, so the failing open below happens in a JVM that has
    // already run the plugin once.
    ExampleHost.open(AppFolder.create(APP)).run("buildSwazzlerConfigurationForDebug");
    try {
      ExampleHost.open(AppFolder.create(APP + "throw new GradleException('broken script')\n"));
      fail();
    } catch (RuntimeException expected) {
      assertEquals(1, sentry.events().size());
      // The error event carries an empty tag map.
      assertTrue(sentry.events().get(0), sentry.events().get(0).contains("level=error tags={}"));
      // The JVM's default uncaught-exception handler must not be Sentry's.
      assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof SentryUncaughtExceptionHandler);
    }
  }

  @Test
  public void debugModeShowsDebugLines() throws Exception {
    File app = AppFolder.create(APP);
    assertFalse(runHost(app, null).contains("[embrace debug] Successfully registered Gradle task: buildSwazzlerConfigurationForDebug"));
    assertTrue(runHost(app, "DEBUG").contains("[embrace debug] Successfully registered Gradle task: buildSwazzlerConfigurationForDebug"));
  }

  private static String runHost(File app, String mode) throws Exception {
    // Runs ExampleHost in a child JVM with the test class path. --add-opens opens java.lang to
    // unnamed modules, and stderr is merged so the captured output holds every line.
    ProcessBuilder builder = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
        System.getProperty("java.class.path"), ExampleHost.class.getName(), app.getPath()).redirectErrorStream(true);
    // Removed first so that a value inherited from the test's own environment cannot turn debug on
    // in the null case.
    builder.environment().remove("EMBRACE_SWAZZLER_MODE");
    if (mode != null) {
      builder.environment().put("EMBRACE_SWAZZLER_MODE", mode);
    }
    Process process = builder.start();
    // The output is read to the end before waitFor, so a full pipe cannot block the child.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The exit code must be 0; the output serves as the failure message.
    assertEquals(output, 0, process.waitFor());
    return output;
  }
}
