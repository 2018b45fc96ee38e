/*
 * Wraps Gradle's logger for one class, made through newLogger; every level passes straight through
 * except debug.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * The plugin's logger, over Gradle's logging. Debug lines show in the build output when the
 * build runs with EMBRACE_SWAZZLER_MODE=DEBUG (see Context.isDebugMode).
 */
public final class Logger {

  private final org.gradle.api.logging.Logger logger;

  private Logger(Class<?> clazz) {
    this.logger = Logging.getLogger(clazz);
  }

  public static Logger newLogger(Class<?> clazz) {
    return new Logger(clazz);
  }

  /**
   * In debug mode the message is raised to lifecycle level with an [embrace debug] prefix, so it
   * shows without running Gradle at debug level.
   */
  public void debug(String message) {
    if (Context.isDebugMode()) {
      logger.lifecycle("[embrace debug] " + message);
    } else {
      logger.debug(message);
    }
  }

  public void info(String message) {
    logger.info(message);
  }

  public void info(String message, Throwable throwable) {
    logger.info(message, throwable);
  }

  public void warn(String message) {
    logger.warn(message);
  }

  public void error(String message, Throwable throwable) {
    logger.error(message, throwable);
  }
}
