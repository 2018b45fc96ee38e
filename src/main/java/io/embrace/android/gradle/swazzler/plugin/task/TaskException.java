/*
 * Unchecked exception that the tasks throw to fail a build step, with a message and, for I/O
 * failures, the cause.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

public class TaskException extends RuntimeException {

  public TaskException(String message) {
    super(message);
  }

  public TaskException(String message, Throwable cause) {
    super(message, cause);
  }
}
