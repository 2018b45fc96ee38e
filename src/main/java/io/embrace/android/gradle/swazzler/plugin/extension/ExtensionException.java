package io.embrace.android.gradle.swazzler.plugin.extension;

/**
 * Thrown when a build-script extension cannot be set up.
 */
public class ExtensionException extends RuntimeException {
}
