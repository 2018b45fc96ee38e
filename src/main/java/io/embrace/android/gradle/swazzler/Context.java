/*
 * Holds the plugin's shared state for one Gradle project. Construction registers the "embrace" and
 * "swazzler" extensions on the project and builds the swazzle manifest from the config store right
 * away. It also schedules the swazzler configuration to be built once the project has been
 * evaluated, after the build script has filled in the extension. BuildInfo objects are registered
 * and looked up by their variant, and getSwazzlerConfiguration bridges the gap before evaluation
 * with a default.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

public final class Context {

  private static final Logger logger = Logger.newLogger(Context.class);

  private static final String EXTENSION_EMBRACE = "embrace";
  private static final String EXTENSION_SWAZZLER = "swazzler";

  private static final String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";

  /**
   * Keyed by each BuildInfo's own variant, so registering a second BuildInfo for the same variant
   * replaces the first.
   */
  final Map<BaseVariant, BuildInfo> buildInfos = new HashMap<>();
  final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
  final OkHttpClient okHttpClient = new OkHttpClient();
  final SwazzleManifest swazzleManifest;
  final ConfigStore configStore;
  final Project project;
  final EmbraceExtension embraceExtension;
  final SwazzlerExtension swazzlerExtension;
  final SmartSwazzlingManager smartSwazzlingManager;
  /**
   * Not final: stays null until the afterEvaluate callback set up in the constructor assigns it.
   */
  SwazzlerConfiguration swazzlerConfiguration;

  public Context(ConfigStore configStore, Project project) {
    Validate.notNull(configStore, "ConfigStore is null.");
    Validate.notNull(project, "Project is null.");

    this.configStore = configStore;
    this.project = project;
    // Gradle's create rejects a name that is already registered, so constructing a second Context
    // on the same project fails here.
    embraceExtension = project.getExtensions()
        .create(EXTENSION_EMBRACE, EmbraceExtension.class, project);
    swazzlerExtension = project.getExtensions()
        .create(EXTENSION_SWAZZLER, SwazzlerExtension.class, project);

    this.smartSwazzlingManager = new SmartSwazzlingManager(project);
    this.swazzleManifest = SwazzleManifest.buildManifest(configStore);

    // Deferred so the swazzler block in the build script has been applied before its values are
    // read; until then getSwazzlerConfiguration falls back to defaults.
    project.afterEvaluate(evaluatedProject -> {
      swazzlerConfiguration = SwazzlerConfiguration.buildFrom(evaluatedProject, swazzlerExtension);
    });
  }

  public ConfigStore getConfigStore() {
    return configStore;
  }

  public Project getProject() {
    return project;
  }

  public EmbraceExtension getEmbraceExtension() {
    return embraceExtension;
  }

  public EmbraceVariantsConfig getEmbraceVariantsConfig() {
    return embraceVariantsConfig;
  }

  public OkHttpClient getOkHttpClient() {
    return okHttpClient;
  }

  public SmartSwazzlingManager getSmartSwazzlingManager() {
    return smartSwazzlingManager;
  }

  public SwazzleManifest getSwazzleManifest() {
    return swazzleManifest;
  }

  /**
   * True only for the exact, case-sensitive value DEBUG; an unset variable gives false.
   */
  public static boolean isDebugMode() {
    return "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));
  }

  /**
   * Returns null when no BuildInfo has been registered for the variant.
   */
  public BuildInfo getBuildInfo(BaseVariant variant) {
    Validate.notNull(variant, "Variant is null.");
    return buildInfos.get(variant);
  }

  public SwazzlerConfiguration getSwazzlerConfiguration() {
    // Each early call builds a new default instance that is not stored, so calls made after
    // evaluation return the real configuration.
    if (swazzlerConfiguration == null) {
      logger.warn("SwazzlerConfiguration is being required on a build phase previous to its "
              + "resolution."
              + "This is not expected; "
              + "Returning a volatile SwazzlerConfiguration default instance as fallback;");
      return SwazzlerConfiguration.ofDefault();
    }
    return swazzlerConfiguration;
  }

  public void registerBuildInfo(BuildInfo buildInfo) {
    Validate.notNull(buildInfo, "BuildInfo is null.");
    buildInfos.put(buildInfo.getVariant(), buildInfo);
    logger.info(String.format("Registered BuildInfo: %s.", buildInfo));
  }
}
