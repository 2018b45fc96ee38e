/*
 * Unchecked plugin failure; SwazzlerProjectEvaluationListener skips any failure whose cause chain
 * holds one.
 */
package io.embrace.android.gradle.swazzler;

public class SwazzlerException extends RuntimeException {

  public SwazzlerException(String message) {
    super(message);
  }

  public SwazzlerException(String message, Throwable cause) {
    super(message, cause);
  }
}
