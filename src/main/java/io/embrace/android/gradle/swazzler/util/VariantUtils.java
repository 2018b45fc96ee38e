/*
 * Resolves one variant's app id from the extension. An entry for the variant's name in the
 * per-variant map wins over the shared appId property.
 */
package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

/**
 * Per-variant lookups in the embrace extension.
 */
public final class VariantUtils {

  private VariantUtils() {
  }

  /**
   * The variant's own app id where the build script sets one, else the extension's appId; null
   * when neither is set.
   */
  public static String getAppIdForVariant(EmbraceExtension extension, ApplicationVariant variant) {
    // The key is the full variant name, for example "paidRelease", so an entry for a flavor or
    // build type alone never matches.
    String variantAppId = extension.getVariantAppIds().get(variant.getName());
    return variantAppId != null ? variantAppId : extension.getAppId().getOrNull();
  }
}
