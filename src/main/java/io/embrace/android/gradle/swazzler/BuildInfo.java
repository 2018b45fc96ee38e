/*
 * Pairs a variant with a build id drawn once per instance: a random UUID with its dashes removed
 * and upper-cased, giving 32 upper-case hex characters that stay fixed for the object's life.
 */
package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.UUID;

/**
 * A variant's build and the id that its injected resources and its uploads share.
 */
public final class BuildInfo {

  private final BaseVariant variant;
  private final String buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase();

  public BuildInfo(BaseVariant variant) {
    this.variant = variant;
  }

  public BaseVariant getVariant() {
    return variant;
  }

  public String getBuildId() {
    return buildId;
  }

  @Override
  public String toString() {
    return String.format("{variant=%s, buildId=%s}", variant.getName(), buildId);
  }
}
