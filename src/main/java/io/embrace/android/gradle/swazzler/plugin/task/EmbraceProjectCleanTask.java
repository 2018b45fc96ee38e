/*
 * Deletes two folders for the variant. One is its rules folder from SwazzleTransform, which holds
 * the swazzling record and the generated rules. The other is the cache folder that the context's
 * swazzling manager reports; the call does not tie that folder to the variant.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import java.io.File;

/**
 * Removes the plugin's own outputs for the variant: its swazzling record and generated rules, and
 * the cache of swazzled jars.
 */
public class EmbraceProjectCleanTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

  @Override
  public void onRun() {
    File rules = SwazzleTransform.getRulesDir(getProject(), variant.getName());
    File cache = context.getSmartSwazzlingManager().getCacheDir();
    // With the record gone, the next swazzle transform finds no record file and does a full pass.
    getProject().delete(rules, cache);
    logger.info(String.format("Removed %s and %s.", rules, cache));
  }
}
