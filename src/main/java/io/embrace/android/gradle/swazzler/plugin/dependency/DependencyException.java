/*
 * Unchecked exception, with or without a cause, for the dependency package.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

public class DependencyException extends RuntimeException {

  public DependencyException(String message) {
    super(message);
  }

  public DependencyException(String message, Throwable cause) {
    super(message, cause);
  }
}
