/*
 * Adds one SDK dependency to a dependency set before it resolves. The constructor builds the
 * "group:artifact:version" coordinate from three config store keys. onPreResolve acts only on its
 * first call for this resolver instance. It skips the add when any declared dependency already has
 * the coordinate's group and artifact.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * Adds the Embrace Android SDK once, unless the app already declares its group and artifact.
 */
public class EmbraceSdkDependencyResolver extends DependencyResolver {
  private static final Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

  private final String embraceSdk;

  /**
   * Set on the first onPreResolve call whether or not the SDK ends up added, so every later call
   * only logs and returns.
   */
  private boolean didImportDependencies = false;

  /**
   * Coordinate is "group:artifact:version" from the config store. A missing key surfaces as
   * DependencyException.
   */
  public EmbraceSdkDependencyResolver(Context context) throws DependencyException {
    super(context);

    ConfigStore configStore = context.getConfigStore();
    try {
      this.embraceSdk = String.format(
          "%s:%s:%s",
          configStore.get("embrace", "libraries", "sdk", "group"),
          configStore.get("embrace", "libraries", "sdk", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException e) {
      // The config failure is wrapped so that callers only see a DependencyException, and the
      // resolver is never built with a partial coordinate.
      throw new DependencyException("Failed to initialize Embrace SDK Dependency Resolver.", e);
    }
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencies) {
    if (didImportDependencies) {
      logger.debug("Dependency already handled: " + embraceSdk);
      return;
    }
    didImportDependencies = true;
    // Any version the app declares counts, so the SDK is never added twice.
    if (dependencies.stream().anyMatch(
        d -> embraceSdk.startsWith(d.getGroup() + ":" + d.getName() + ":"))) {
      // The match is by prefix: a declared g:a at version 1.0 gives "g:a:", and "g:a:2.0" starts
      // with that, so the app's own version is kept. A null group becomes the text "null".
      logger.info("Dependency already declared by the app: " + embraceSdk);
      return;
    }
    logger.info("Importing dependency: " + embraceSdk);
    // The dependency is created from the coordinate string through the project's dependency
    // handler and goes into the set that is being resolved.
    dependencies.add(project.getDependencies().create(embraceSdk));
  }
}
