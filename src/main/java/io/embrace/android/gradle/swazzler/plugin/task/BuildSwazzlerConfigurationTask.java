/*
 * Builds the Embrace configuration for one Android application variant and stores it in the shared
 * context. onRun looks for an embrace-config.json under the project's src folders, from the most
 * specific source set down to src/main, and parses it with Gson. If no file is found or it cannot
 * be read, the configuration is built from the Gradle Embrace extension instead. A file that fails
 * to parse, or lacks app_id or api_token, fails the task rather than falling back. The resulting
 * app id and API token are also passed on as Sentry tags.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.event.Event;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * The variant and context fields used throughout come from GradleTask, and onRun dereferences
 * both.
 */
public class BuildSwazzlerConfigurationTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  public final static String NAME = "buildSwazzlerConfigurationFor";
  private final static Logger logger = Logger.newLogger(BuildSwazzlerConfigurationTask.class);
  private static final String CONFIG_FILE_NAME = "embrace-config.json";
  /**
   * Only adds a log message when no config file is found; it does not change the null result.
   */
  private Boolean unitTestRun = false;

  @Override
  public void onRun() {
    // Any failure is wrapped in a new TaskException whose message carries the cause's localized
    // message, including a TaskException already thrown below.
    try {
      File configFile = getConfigFile();
      EmbraceVariantsConfig.VariantConfiguration configuration = buildVariantConfiguration(configFile);
      // The configuration is set on the context's shared variants config for this variant, so
      // later steps using the same context can read it.
      context.getEmbraceVariantsConfig().setConfiguration(variant, configuration);
      SwazzlerProjectEvaluationListener.setAppSentryTags(
          configuration.getApiToken(), configuration.getAppId(), variant.getName());
    } catch (Exception e) {
      throw new TaskException(
          String.format("An error occurred while loading the Swazzler configuration: %s", e.getLocalizedMessage()),
          e);
    }
  }

  /**
   * Returns the first embrace-config.json found, or null if none exists. It checks src/<variant
   * name>, then src/<flavor name>, then each src/<product flavor> in list order, then src/<build
   * type>, and finally src/main. For a variant freeArmDebug with flavors free and arm, the order
   * is src/freeArmDebug, src/freeArm, src/free, src/arm, src/debug, src/main.
   */
  @Nullable
  private File getConfigFile() {
    String defaultProjectDirPath = String.format("%s/src/main", this.getProject().getProjectDir().getPath());
    // Stays "default" unless a more specific folder matched, and each such match returns early, so
    // the src/main log line always reports "default".
    String configFileSource = "default";
    String projectDirPath;
    File configFile;
    logger.debug(String.format("Attempting to read the Embrace config file using the variant name %s",
        variant.getName()));

    projectDirPath = fullConfigFilePath(variant.getName());
    if (configFileExists(projectDirPath)) {
      configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
      configFileSource = variant.getName() + " variant";
      logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
      return configFile;
    } else {
      logger.debug(String.format("Did not find Embrace config file for variant %s in %s", variant.getName(), projectDirPath));
    }

    String flavor = variant.getFlavorName();
    // A null or empty flavor name skips this step.
    if (flavor != null && !flavor.isEmpty()) {
      logger.debug(String.format("Attempting to read the Embrace config file using the flavor name %s",
          variant.getFlavorName()));

      projectDirPath = fullConfigFilePath(flavor);
      if (configFileExists(projectDirPath)) {
        configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
        configFileSource = flavor + " flavor";
        logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
        return configFile;
      } else {
        logger.debug(String.format("Did not find Embrace config file for flavor %s in %s", flavor, projectDirPath));
      }
    } else {
      logger.debug("No flavors detected.");
    }

    List<ProductFlavor> productFlavors = variant.getProductFlavors();
    if (productFlavors != null && !productFlavors.isEmpty()) {
      for (ProductFlavor pf : productFlavors) {
        flavor = pf.getName();
        logger.debug(String.format("Attempting to read the Embrace config file using the product flavor name %s from %s dimension",
            pf.getName(), pf.getDimension()));

        // A product flavor with a null or empty name is skipped without ending the loop.
        if (flavor != null && !flavor.isEmpty()) {
          projectDirPath = fullConfigFilePath(flavor);
          if (configFileExists(projectDirPath)) {
            configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            configFileSource = flavor + " product flavor from " + pf.getDimension() + " dimension";
            logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
            return configFile;
          } else {
            logger.debug(String.format("Did not find Embrace config file for product flavor %s from %s dimension in %s", flavor, pf.getDimension(), projectDirPath));
          }
        }
      }
    }

    projectDirPath = fullConfigFilePath(variant.getBuildType().getName());
    if (configFileExists(projectDirPath)) {
      configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
      configFileSource = variant.getBuildType().getName() + " build type";
      logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
      return configFile;
    } else {
      logger.debug(String.format("Did not find Embrace config file for build type %s in %s", variant.getBuildType().getName(), projectDirPath));
    }

    logger.debug( "Attempting to read the Embrace config file from default main" );
    // As for the other folders, both src/main and its embrace-config.json must exist.
    if(configFileExists(defaultProjectDirPath)) {
      configFile = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));
      logger.info(String.format("Embrace config file found for %s in %s", configFileSource, configFile.getAbsolutePath()));
      return configFile;
    } else {
      logger.debug(String.format("Did not find Embrace config file in main folder in %s", defaultProjectDirPath));
    }

    // When nothing is found the method returns null either way, and buildVariantConfiguration then
    // falls back to the Gradle extension.
    if (unitTestRun) {
      logger.info("Did not find Embrace config file but UnitTest run detected.");
    }
    return null;
  }

  /**
   * Joins paths with forward slashes; for example, a project in /work/app and the name debug give
   * /work/app/src/debug.
   */
  private String fullConfigFilePath(String path) {
    return String.format("%s/src/%s", this.getProject().getProjectDir().getPath(), path);
  }

  /**
   * The folder is checked before the file; if the folder is absent, the result is false without
   * looking for the file.
   */
  private boolean configFileExists(String path) {
    if (new File(path).exists()) {
      File file = new File(String.format("%s/%s", path, CONFIG_FILE_NAME));
      return file.exists();
    }
    return false;
  }

  /**
   * A null file makes the FileReader constructor throw NullPointerException, which selects the
   * Gradle extension fallback, as does an IOException from a missing or unreadable file. JSON
   * syntax errors and the validation failures raised as IllegalArgumentException stop the build
   * instead. An IllegalArgumentException thrown by the fallback itself is not caught by the later
   * clause, since sibling catch clauses do not cover each other, so it reaches onRun unwrapped.
   */
  private EmbraceVariantsConfig.VariantConfiguration buildVariantConfiguration(@Nullable File configFile) {
    try {
      return buildVariantConfigurationFromConfigFile(configFile);
    } catch (IOException | NullPointerException e) {
      logger.info(String.format("Failed to read Embrace config file for variant %s. Configuration built via gradle's swazzler extension.", variant.getName()));
      return buildVariantConfigurationFromGradleExtension();
    } catch (JsonParseException | IllegalArgumentException e) {
      throw new TaskException(String.format("An error occurred trying to read Embrace config file %s for variant %s: %s", configFile, variant.getName(), e.getLocalizedMessage()), e);
    }
  }

  private EmbraceVariantsConfig.VariantConfiguration buildVariantConfigurationFromConfigFile(File configFile) throws IOException {
    // The try-with-resources closes the reader, and with it the FileReader, on every exit path,
    // including the validation throws below.
    try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
      // We need to build our own Gson object to register an adapter around the VariantConfiguration object
      GsonBuilder builder = new GsonBuilder();
      builder.registerTypeAdapter(EmbraceVariantsConfig.VariantConfiguration.class, new EmbraceVariantsConfig.VariantConfigurationDeserializer());
      Gson gson = builder.create();

      EmbraceVariantsConfig.VariantConfiguration configuration = gson.fromJson(reader, EmbraceVariantsConfig.VariantConfiguration.class);
      // Gson returns null for an empty document, and raising IllegalArgumentException here makes
      // that a build failure rather than a silent fallback.
      if (configuration == null) {
        throw new IllegalArgumentException(String.format("The Embrace config file exists but is empty %s", configFile.getAbsolutePath()));
      }
      // app_id and api_token must both be present and non-empty; an empty string is rejected the
      // same way as a missing key.
      if (configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
        throw new IllegalArgumentException("app_id cannot be null or omitted. If an Embrace config file is being used, app_id must be declared there.");
      }
      if (configuration.getApiToken() == null || configuration.getApiToken().isEmpty()) {
        throw new IllegalArgumentException("api_token cannot be null or omitted. If an Embrace config file is being used, api_token must be declared there.");
      }

      return configuration;
    }
  }

  /**
   * Requires an app id for this variant, resolved through VariantUtils, and a present, non-empty
   * API token, and throws IllegalArgumentException otherwise.
   */
  private EmbraceVariantsConfig.VariantConfiguration buildVariantConfigurationFromGradleExtension() {
    EmbraceExtension embraceExtension = context.getEmbraceExtension();

    if (VariantUtils.getAppIdForVariant(embraceExtension, variant) == null ||
        VariantUtils.getAppIdForVariant(embraceExtension, variant).isEmpty()) {
      throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the Embrace extension or in the Embrace config file.");
    }
    if (embraceExtension.getApiToken() == null || !embraceExtension.getApiToken().isPresent() || embraceExtension.getApiToken().get().isEmpty()) {
      throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the Embrace extension or in the Embrace config file.");
    }
    // Network settings count when a default capture limit is set or the domain list is non-empty.
    // They, like session settings, only trigger a warning log and a Sentry warning event. The
    // returned configuration is built from the app id, token, NDK default and null regardless.
    if (embraceExtension.getNetwork() != null && (embraceExtension.getNetwork().getDefaultCaptureLimit() != null || !embraceExtension.getNetwork().getDomains().isEmpty())) {
      logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set network configurations.");
      Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. Using Networking configuration via the Embrace extension.", VariantUtils.getAppIdForVariant(embraceExtension, variant), context.getSwazzleManifest().getVersion(), variant.getName());
    }
    if (embraceExtension.getSession() != null && embraceExtension.getSession().getMaxSessionSeconds() != null) {
      logger.warn("Session configuration via the Embrace extension is deprecated. Please use an embrace-config.json file to set session configurations.");
      Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. Using Session configuration via the Embrace extension.", VariantUtils.getAppIdForVariant(embraceExtension, variant), context.getSwazzleManifest().getVersion(), variant.getName());
    }
    return new EmbraceVariantsConfig.VariantConfiguration(
        VariantUtils.getAppIdForVariant(embraceExtension, variant),
        embraceExtension.getApiToken().get(),
        EmbraceVariantsConfig.NDK_ENABLED_DEFAULT,
        null
    );
  }

  /**
   * Joins flavor and build type as a relative path; for example, flavor free and build type debug
   * give free/debug, while a blank or null flavor gives just debug.
   */
  private String getBuildTypePath() {
    String buildTypeName = this.variant.getBuildType().getName();
    String flavorName = this.variant.getFlavorName();
    return StringUtils.isBlank(flavorName)
        ? buildTypeName
        : String.format("%s/%s", flavorName, buildTypeName);
  }

  public void setUnitTestRun(Boolean unitTestRun) {
    this.unitTestRun = unitTestRun;
  }
}
