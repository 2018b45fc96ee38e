/*
 * Decides whether to add the Embrace OkHttp3 instrumentation library to a Gradle dependency set
 * before it is resolved. The constructor builds the library's group:artifact:version coordinate
 * from three config store entries. onPreResolve adds that coordinate at most once per instance. It
 * adds it when the Swazzler configuration forces it, or when the set already holds a supported
 * OkHttp3 or Retrofit version or a React Native dependency with a version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

public class OkHttp3DependencyResolver extends DependencyResolver {
  static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
  static final String OKHTTP3_ARTIFACT_ID = "okhttp";
  static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
  static final String RETROFIT_ARTIFACT_ID = "retrofit";
  private static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";
  private static final String REACT_NATIVE_ARTIFACT_ID = "react-native";
  /**
   * Matches the OkHttp3 versions that are rejected: a first segment of 0, 1 or 2, or 3.0 to 3.2
   * with any dot suffix. For example "3.2.0" and "2.7.5" match, while "3.12.0" does not, because
   * after "3.1" the next character must be a dot or the end.
   */
  private static final Pattern OKHTTP3_VERSION_UNSUPPORTED =
      Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");
  /**
   * Rejects Retrofit 0.x, 1.x and 2.0 with any dot suffix, so "2.0.2" matches and is unsupported,
   * while "2.1.0" does not match and is supported.
   */
  private static final Pattern RETROFIT_VERSION_UNSUPPORTED =
      Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");
  private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

  //////////////////////
  /** Embrace Android SDK Instrumentation for OkHttp3 **/
  //////////////////////
  private final String embraceOkHttp3Sdk;

  /**
   * Set after the first successful add, so later calls on the same instance return early instead
   * of adding the coordinate again.
   */
  private boolean didImportDependencies = false;

  public OkHttp3DependencyResolver(Context context) throws DependencyException {
    super(context);

    ConfigStore configStore = context.getConfigStore();

    try {
      // A ConfigStoreException from any of the three lookups aborts construction with a
      // DependencyException.
      this.embraceOkHttp3Sdk = String.format(
          "%s:%s:%s",
          configStore.get("embrace", "libraries", "okhttp3", "group"),
          configStore.get("embrace", "libraries", "okhttp3", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException e) {
      throw new DependencyException("Failed to initialize OkHttp3 Dependency Resolver.", e);
    }
  }

  private static boolean shouldAddEmbraceOkHttp3Library(Dependency dependency) {
    return isSupportedOkHttp3Library(dependency)
        || isSupportedRetrofitLibrary(dependency)
        || isReactNativeProject(dependency);
  }

  /**
   * A dependency with a null or blank version never counts, so the pattern only runs on non-blank
   * text.
   */
  static boolean isSupportedOkHttp3Library(Dependency dependency) {
    String version = dependency.getVersion();
    return !StringUtils.isBlank(version)
        && OKHTTP3_GROUP_ID.equals(dependency.getGroup())
        && OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
        && !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
  }

  static boolean isSupportedRetrofitLibrary(Dependency dependency) {
    String version = dependency.getVersion();
    return !StringUtils.isBlank(version)
        && RETROFIT_GROUP_ID.equals(dependency.getGroup())
        && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
        && !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
  }

  /**
   * Any non-blank version is accepted, and no version range is checked for React Native.
   */
  private static boolean isReactNativeProject(Dependency dependency) {
    return !StringUtils.isBlank(dependency.getVersion())
        && REACT_NATIVE_GROUP_ID.equals(dependency.getGroup())
        && REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencies) {
    logger.debug("OnPreResolve dependency : " + embraceOkHttp3Sdk);

    if (didImportDependencies) {
      logger.debug("Dependency already imported: " + embraceOkHttp3Sdk);
      return;
    }

    boolean shouldAddDependency = false;
    // The force flag is checked first, and when it is set the dependency set is not scanned at
    // all.
    if (context.getSwazzlerConfiguration().isForceOkHttpWrapperInjection()) {
      logger.debug("Forcing dependency import: " + embraceOkHttp3Sdk);
      shouldAddDependency = true;
    } else if (dependencies.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {
      logger.debug("Dependency match; importing dependency: " + embraceOkHttp3Sdk);
      shouldAddDependency = true;
    }

    if (shouldAddDependency) {
      logger.info("Importing dependency: " + embraceOkHttp3Sdk);
      dependencies.add(project.getDependencies().create(embraceOkHttp3Sdk));
      didImportDependencies = true;
      logger.info("Successfully imported dependency: " + embraceOkHttp3Sdk);
    } else {
      logger.debug("Will not import: " + embraceOkHttp3Sdk);
    }
  }
}
