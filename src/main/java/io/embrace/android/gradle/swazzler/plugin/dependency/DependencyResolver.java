/*
 * Base for resolvers that may add dependencies to a Gradle dependency set before it is resolved.
 * The constructor rejects a null context, and both hooks do nothing unless a subclass overrides
 * them.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public abstract class DependencyResolver {

  protected final Context context;

  DependencyResolver(Context context) throws DependencyException {
    Validate.notNull(context, "Context is null.");
    this.context = context;
  }


  public void onPreResolve(Project project, DependencySet dependencies) {}

  void onPostResolve(Project project, DependencySet dependencies) {}
}
