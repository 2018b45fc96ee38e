/*
 * Base class that ties a Gradle task to one Android application variant. createTaskForVariant
 * registers the task eagerly on the context's project and then fills in the three fields. Gradle
 * runs the task through run, which hands over to the subclass's onRun. The fields are marked
 * internal, so Gradle does not track them as inputs for its up-to-date check.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig.VariantConfiguration;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

import static org.apache.commons.lang3.StringUtils.capitalize;

/**
 * Base of the plugin's per-variant tasks: the task action runs onRun() with the context, the
 * variant and the Android extension set by createTaskForVariant.
 */
public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends DefaultTask {

  /**
   * Set only by createTaskForVariant, which must have run before the action does, since every
   * subclass reads these fields.
   */
  @Internal
  protected Context context;
  @Internal
  protected Variant variant;
  @Internal
  protected AndroidExtension androidExtension;

  /**
   * Creates the task name + capitalized variant name, e.g. injectEmbraceResourcesFreeDebug.
   */
  @SuppressWarnings("unchecked")
  public static <T extends GradleTask> T createTaskForVariant(Context context, String name, Class<T> type,
      AppExtension androidExtension, ApplicationVariant variant) {
    // tasks.create fails when a task of that name already exists, so each name and variant pair
    // can be created only once.
    T task = context.getProject().getTasks().create(name + capitalize(variant.getName()), type);
    // The fields are filled after construction, so a subclass constructor cannot use them.
    task.context = context;
    task.variant = variant;
    task.androidExtension = androidExtension;
    return task;
  }

  /**
   * The variant's settings, which its buildSwazzlerConfigurationFor task stores.
   */
  static VariantConfiguration configuration(Context context, ApplicationVariant variant) {
    VariantConfiguration configuration = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
    // Turns a missing configuration into a TaskException, so callers never receive null.
    if (configuration == null) {
      throw new TaskException(String.format("No Embrace configuration was resolved for variant %s.",
          variant.getName()));
    }
    return configuration;
  }

  @TaskAction
  public void run() {
    onRun();
  }

  public abstract void onRun();
}
