/*
 * Adds the Embrace Volley instrumentation library to a Gradle dependency set before it is
 * resolved, at most once per resolver instance. The coordinate is built as group:artifact:version
 * from config store entries. It is added when the Swazzler configuration forces it or when the set
 * already contains the Volley dependency.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class VolleyDependencyResolver extends DependencyResolver {
  static final String VOLLEY_GROUP_ID = "com.android.volley";
  static final String VOLLEY_ARTIFACT_ID = "volley";
  private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);

  //////////////////////
  /** Embrace Android SDK Instrumentation for Volley **/
  //////////////////////
  final String embraceVolleySdk;

  /**
   * Package-visible and set only after a successful add; once it is set, every later onPreResolve
   * call returns early and logs at info level.
   */
  boolean didImportDependencies = false;

  public VolleyDependencyResolver(Context context) throws DependencyException {
    super(context);

    ConfigStore configStore = context.getConfigStore();
    try {
      // A failed lookup of the group, artifact or version entry is rethrown as a
      // DependencyException.
      this.embraceVolleySdk = String.format(
          "%s:%s:%s",
          configStore.get("embrace", "libraries", "volley", "group"),
          configStore.get("embrace", "libraries", "volley", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException e) {
      throw new DependencyException("Failed to initialize Volley Dependency Resolver.", e);
    }

  }

  /**
   * Matches on group and name only; unlike the OkHttp3 checks, any version qualifies, including
   * none.
   */
  static boolean shouldAddEmbraceVolleyLibrary(Dependency dependency) {
    return VOLLEY_GROUP_ID.equals(dependency.getGroup())
        && VOLLEY_ARTIFACT_ID.equals(dependency.getName());
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencies) {
    logger.debug("OnPreResolve dependency : " + embraceVolleySdk);

    if (didImportDependencies) {
      logger.info("Dependency already imported: " + embraceVolleySdk);
      return;
    }

    boolean shouldAddDependency = false;
    // When the flag forces the import, the dependency set is not streamed.
    if (context.getSwazzlerConfiguration().isForceVolleyWrapperInjection()) {
      logger.debug("Forcing dependency import: " + embraceVolleySdk);
      shouldAddDependency = true;
    } else if (dependencies.stream().anyMatch(VolleyDependencyResolver::shouldAddEmbraceVolleyLibrary)) {
      logger.debug("Dependency match; importing dependency: " + embraceVolleySdk);
      shouldAddDependency = true;
    }

    if (shouldAddDependency) {
      logger.info("Importing dependency: " + embraceVolleySdk);
      dependencies.add(project.getDependencies().create(embraceVolleySdk));
      didImportDependencies = true;
      logger.info("Successfully imported dependency: " + embraceVolleySdk);
    } else {
      logger.debug("Will not import: " + embraceVolleySdk);
    }
  }
}
