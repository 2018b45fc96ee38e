/*
 * Unchecked error that ConfigStore.get raises for a key path it cannot follow.
 */
package io.embrace.android.gradle.swazzler.config;

public class ConfigStoreException extends RuntimeException {

  public ConfigStoreException(String message) {
    super(message);
  }
}
