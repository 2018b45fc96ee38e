/*
 * Builds values/embrace.xml for a variant from its resolved configuration and the build id, and
 * writes it under build/generated/embrace/res/<variant dir>. The file holds emb_app_id,
 * emb_ndk_enabled and emb_build_id, plus emb_sdk_config when the configuration has one. The task
 * never counts as up to date, and a failed write becomes a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang3.StringEscapeUtils;
import org.gradle.api.tasks.OutputDirectory;

/**
 * Writes the variant's resolved Embrace settings and build id as Android resource values, in a
 * generated res folder that the variant's resource merge takes.
 */
public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);
  /**
   * Relative to getResDir. Android takes string and bool resources from a values folder.
   */
  private static final String VALUES_FILE = "values/embrace.xml";

  public ResourceInjectionTask() {
    // The values hold this build's id, so they are written on every build, never up to date.
    getOutputs().upToDateWhen(task -> false);
  }

  @OutputDirectory
  public File getResDir() {
    // Declared as the task's output directory, so Gradle tracks it. It reads variant, so it is
    // valid only after createTaskForVariant has set that field.
    return new File(getProject().getBuildDir(), "generated/embrace/res/" + variant.getDirName());
  }

  @Override
  public void onRun() {
    EmbraceVariantsConfig.VariantConfiguration configuration = configuration(context, variant);
    StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // escape needs a non-null value, so the configuration must carry an app id.
    values.append(String.format("    <string name=\"emb_app_id\">%s</string>%n", escape(configuration.getAppId())));
    if (configuration.getSdkConfig() != null) {
      values.append(String.format("    <string name=\"emb_sdk_config\">%s</string>%n", escape(configuration.getSdkConfig())));
    }
    // A boolean prints as true or false, which is the form a bool resource takes.
    values.append(String.format("    <bool name=\"emb_ndk_enabled\">%s</bool>%n", configuration.isNdkEnabled()));
    values.append(String.format("    <string name=\"emb_build_id\">%s</string>%n", context.getBuildInfo(variant).getBuildId()));
    values.append("</resources>\n");
    File valuesFile = new File(getResDir(), VALUES_FILE);
    try {
      // Creates the values folder if needed. Files.write then replaces the whole file on each run.
      Files.createDirectories(valuesFile.getParentFile().toPath());
      Files.write(valuesFile.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new TaskException(String.format("Failed to write %s.", valuesFile), e);
    }
    logger.info(String.format("Embrace resources for variant %s written to %s.", variant.getName(), valuesFile));
  }

  /** Android string escaping (quotes, apostrophes, backslashes), then XML escaping. */
  private static String escape(String value) {
    // Backslashes are doubled first, so the escapes added after them are not doubled again. For
    // example, It's becomes It\'s, and then It\&apos;s after XML escaping.
    return StringEscapeUtils.escapeXml10(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'"));
  }
}
