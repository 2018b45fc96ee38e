/*
 * Lists every .map file in the variant's source map folder and uploads each one as kind
 * "sourcemap", with the bundle name as the "name" field. A missing or empty folder only gives a
 * warning.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Sends the source map of the variant's React Native JS bundle to the API server, with the bundle's
 * name. The map is read from {@code build/generated/sourcemaps/react/<variant dir>/<bundle>.map},
 * where the React Native build writes it.
 */
public class EmbraceRNSourcemapGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);

  @Override
  public void onRun() {
    File folder = new File(getProject().getBuildDir(), "generated/sourcemaps/react/" + variant.getDirName());
    // Only direct children are searched; subfolders are not. The list comes back sorted, so
    // uploads go in a fixed order.
    List<File> maps = ArtifactUploader.list(folder, f -> f.isFile() && f.getName().endsWith(".map"));
    if (maps.isEmpty()) {
      logger.warn(String.format("No React Native source map in %s. Skipping its upload.", folder));
      return;
    }
    for (File map : maps) {
      // Strips the ".map" ending: index.android.bundle.map gives index.android.bundle.
      String bundle = map.getName().substring(0, map.getName().length() - ".map".length());
      // One request per file. A failed upload throws out of the loop, so later maps are not sent.
      ArtifactUploader.upload(context, variant, "sourcemap", map, Map.of("name", bundle));
    }
  }
}
