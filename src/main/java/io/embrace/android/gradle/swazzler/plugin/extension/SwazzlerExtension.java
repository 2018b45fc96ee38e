/*
 * Holds the Swazzler settings a build script can set, as Gradle lazy properties: three boolean
 * force flags and two string lists naming jars and classes to skip. Each property is created empty
 * in the constructor, and its getter returns that same instance, so values written through a
 * getter are what later readers see.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

public class SwazzlerExtension {

  Property<Boolean> forceIncrementalOverwrite;
  Property<Boolean> forceOkHttpWrapperInjection;
  Property<Boolean> forceVolleyWrapperInjection;
  ListProperty<String> jarSkipList;
  ListProperty<String> classSkipList;

  /**
   * No convention or default is set here, so a property the build script never assigns has no
   * value.
   */
  public SwazzlerExtension(Project project) throws ExtensionException {
    forceIncrementalOverwrite = project.getObjects().property(Boolean.class);
    forceOkHttpWrapperInjection = project.getObjects().property(Boolean.class);
    forceVolleyWrapperInjection = project.getObjects().property(Boolean.class);
    jarSkipList = project.getObjects().listProperty(String.class);
    classSkipList = project.getObjects().listProperty(String.class);
  }

  public Property<Boolean> getForceIncrementalOverwrite() {
    return forceIncrementalOverwrite;
  }

  public Property<Boolean> getForceOkHttpWrapperInjection() {
    return forceOkHttpWrapperInjection;
  }

  public Property<Boolean> getForceVolleyWrapperInjection() {
    return forceVolleyWrapperInjection;
  }

  public ListProperty<String> getJarSkipList() { return jarSkipList; }

  public ListProperty<String> getClassSkipList() { return classSkipList; }
}
