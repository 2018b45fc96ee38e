/*
 * Uploads a variant's mapping file as kind "mapping". The provider can yield several paths, and
 * the first existing regular file wins. When none exists the task only warns, so the build goes
 * on.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.util.Map;

/**
 * Sends the mapping file that the variant's minify task wrote to the API server, so that its
 * obfuscated stack traces can be read.
 */
public class DeobfuscationArtifactUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

  @Override
  public void onRun() {
    // Directories and paths that were never written are dropped. When nothing is left, the task
    // warns and returns.
    File mappingFile = variant.getMappingFileProvider().get().getFiles().stream()
        .filter(File::isFile).findFirst().orElse(null);
    if (mappingFile == null) {
      logger.warn(String.format("No mapping file for variant %s. Skipping its upload.", variant.getName()));
      return;
    }
    // No extra fields: the fixed app, token and build id fields plus the file name identify the
    // upload.
    ArtifactUploader.upload(context, variant, "mapping", mappingFile, Map.of());
  }
}
