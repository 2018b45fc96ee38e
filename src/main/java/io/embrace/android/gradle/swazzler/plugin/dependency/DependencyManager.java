package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.ResolvableDependencies;

public class DependencyManager implements DependencyResolutionListener {

  private final Context context;
  private final List<DependencyResolver> resolvers = new ArrayList<>();

  public DependencyManager(Context context) {
    this.context = context;
  }

  public void addDependencyResolver(DependencyResolver resolver) {
    resolvers.add(resolver);
  }

  @Override
  public void beforeResolve(ResolvableDependencies dependencies) {
  }

  @Override
  public void afterResolve(ResolvableDependencies dependencies) {
  }
}
