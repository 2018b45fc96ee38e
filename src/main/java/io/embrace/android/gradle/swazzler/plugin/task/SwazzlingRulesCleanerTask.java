/*
 * Deletes the variant's swazzled.txt record and nothing else. The swazzle transform treats a
 * missing record as a signal to do a full pass, so running this task before the transform makes
 * the next record cover every input. A file that is already absent counts as done; one that exists
 * but cannot be deleted fails the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import java.io.File;

/**
 * Removes the variant's previous swazzling record, so the swazzle transform that follows redoes
 * every input and records it afresh.
 */
public class SwazzlingRulesCleanerTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

  @Override
  public void onRun() {
    File record = SwazzleTransform.getRecordFile(getProject(), variant.getName());
    if (record.exists() && !record.delete()) {
      throw new TaskException("Failed removing the swazzling record " + record);
    }
    // Logged on both paths, since either way no record remains.
    logger.info("No swazzling record left at " + record);
  }
}
