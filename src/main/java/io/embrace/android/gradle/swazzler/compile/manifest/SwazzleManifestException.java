/*
 * Unchecked error that ClassDirective raises for a directive with a missing key or a malformed
 * entry.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

public class SwazzleManifestException extends RuntimeException {

  public SwazzleManifestException(String message) {
    super(message);
  }

  public SwazzleManifestException(String message, Throwable cause) {
    super(message, cause);
  }
}
