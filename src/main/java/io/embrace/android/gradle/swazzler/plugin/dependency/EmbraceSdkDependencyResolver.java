package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

public class EmbraceSdkDependencyResolver extends DependencyResolver {

  public EmbraceSdkDependencyResolver(Context context) throws DependencyException {
    super(context);
  }
}
