/*
 * Wraps one Sentry client per instance and forwards either raw exceptions or leveled messages that
 * carry a release, an app id tag and a variant tag. The client is built from the DSN held in the
 * config store under sentry/dsn, with the uncaught-exception handler turned off, and gets the app
 * tags once at construction.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

/**
 * Reports the plugin's failures and warnings to the Sentry DSN of the configuration (sentry.dsn),
 * with the app tags set by SwazzlerProjectEvaluationListener.setAppSentryTags.
 */
public final class Sentry {

  private final SentryClient client;

  /**
   * The DSN must not be null, since dsn.contains runs first. A DSN that already has a query string
   * gets the option appended after '&'; otherwise a new query is started with '?'.
   */
  private Sentry(String dsn) {
    // The plugin sends its own reports; Sentry's handler of uncaught exceptions would take those of
    // the whole Gradle process, once more with each client.
    client = SentryClientFactory.sentryClient(dsn + (dsn.contains("?") ? "&" : "?") + "uncaught.handler.enabled=false");
    client.setTags(SwazzlerProjectEvaluationListener.getAppSentryTags());
  }

  public static Sentry newInstance(Context context) {
    // The cast assumes the config store holds a String under sentry/dsn; a value of another type
    // throws ClassCastException here.
    return new Sentry((String) context.getConfigStore().get("sentry", "dsn"));
  }

  public void sendException(Throwable throwable) {
    client.sendException(throwable);
  }

  public void sendEvent(Event.Level level, String message, String appId, String version, String variant) {
    client.sendEvent(new EventBuilder()
        .withLevel(level)
        .withMessage(message)
        .withRelease(version)
        .withTag("app_id", appId)
        .withTag("variant", variant));
  }
}
