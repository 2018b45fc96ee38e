/*
 * Sends a failed evaluation of the context's project to Sentry unless the failure's cause chain
 * holds a SwazzlerException. Separately, it keeps a process-wide tag map that setAppSentryTags
 * fills and getAppSentryTags exposes.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Reports a failed evaluation of the plugin's project to Sentry, unless the plugin's apply has
 * reported it already, and holds the app tags that go on every Sentry event.
 */
public final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {

  /**
   * Static, so every instance and thread in the Gradle process shares it; as a ConcurrentHashMap
   * it rejects nulls, so setAppSentryTags throws NullPointerException on a null argument.
   */
  private static final Map<String, String> appSentryTags = new ConcurrentHashMap<>();

  private final Context context;

  public SwazzlerProjectEvaluationListener(Context context) {
    this.context = context;
    // The tags of an earlier build in the same Gradle process are not this build's.
    appSentryTags.clear();
  }

  public static void setAppSentryTags(String apiToken, String appId, String variant) {
    appSentryTags.put("api_token", apiToken);
    appSentryTags.put("app_id", appId);
    appSentryTags.put("variant", variant);
  }

  /**
   * Returns the live map, so later puts and the constructor's clear show through to anyone holding
   * it.
   */
  public static Map<String, String> getAppSentryTags() {
    return appSentryTags;
  }

  @Override
  public void beforeEvaluate(Project project) {
  }

  /**
   * Fires for every evaluated project; the identity check keeps other projects' failures out.
   */
  @Override
  public void afterEvaluate(Project project, ProjectState state) {
    // A SwazzlerException comes from SwazzlerPlugin.apply, which has already sent it.
    if (project == context.getProject() && state.getFailure() != null
        && ExceptionUtils.indexOfType(state.getFailure(), SwazzlerException.class) < 0) {
      Sentry.newInstance(context).sendException(state.getFailure());
    }
  }
}
