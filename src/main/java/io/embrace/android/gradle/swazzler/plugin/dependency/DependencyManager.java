/*
 * Calls resolvers in the order they were added. Each gets the live DependencySet of the project's
 * implementation configuration, so a change one resolver makes is seen by the next.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * Build-wide dependency resolution listener. Before and after a configuration of the context's
 * project resolves, it hands that project's declared {@code implementation} dependencies to each
 * registered resolver; other projects' resolutions are left alone.
 */
public class DependencyManager implements DependencyResolutionListener {

  private static final String IMPLEMENTATION = "implementation";
  private static final Logger logger = Logger.newLogger(DependencyManager.class);

  private final Context context;
  /**
   * Only resolvers added before a resolution event take part in it.
   */
  private final List<DependencyResolver> resolvers = new ArrayList<>();

  public DependencyManager(Context context) {
    this.context = context;
  }

  public void addDependencyResolver(DependencyResolver resolver) {
    resolvers.add(resolver);
  }

  @Override
  public void beforeResolve(ResolvableDependencies dependencies) {
    DependencySet declared = declaredDependencies(dependencies);
    if (declared != null) {
      resolvers.forEach(resolver -> resolver.onPreResolve(context.getProject(), declared));
    }
  }

  @Override
  public void afterResolve(ResolvableDependencies dependencies) {
    DependencySet declared = declaredDependencies(dependencies);
    if (declared != null) {
      resolvers.forEach(resolver -> resolver.onPostResolve(context.getProject(), declared));
    }
  }

  /**
   * The project's implementation dependencies when the resolving configuration belongs to the
   * context's project (its path is the project's path plus its name, as in
   * ":app:debugRuntimeClasspath"), else null.
   */
  private DependencySet declaredDependencies(ResolvableDependencies dependencies) {
    Project project = context.getProject();
    Configuration implementation = project.getConfigurations().findByName(IMPLEMENTATION);
    // Keeps only configurations of the context's project: for the root project,
    // absoluteProjectPath("debugRuntimeClasspath") is ":debugRuntimeClasspath", which a
    // configuration of any other project never matches. A project with no implementation
    // configuration yet skips every event.
    if (implementation == null
        || !project.absoluteProjectPath(dependencies.getName()).equals(dependencies.getPath())) {
      return null;
    }
    logger.debug("Resolution of " + dependencies.getPath());
    return implementation.getDependencies();
  }
}
