/*
 * Holds the values that a build script sets in the extension block. appId and apiToken are lazy
 * Gradle properties made by the project's object factory, so a script can wire them now and they
 * can be read later. variantAppIds maps a variant name to an app id. network and session are
 * nested holders that the block-style methods configure in place.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.provider.Property;

/**
 * The embrace { } block: the app id and API token, app ids per variant name, and the deprecated
 * network and session settings.
 */
public class EmbraceExtension {

  private final Property<String> appId;
  private final Property<String> apiToken;
  /**
   * Starts empty. The setter replaces the whole map, so a reference taken earlier from the getter
   * does not see values set after that.
   */
  private Map<String, String> variantAppIds = new HashMap<>();
  /**
   * Final and created eagerly, so every network { } block changes this one instance, and repeated
   * blocks add up.
   */
  private final Network network = new Network();
  private final Session session = new Session();

  public EmbraceExtension(Project project) {
    appId = project.getObjects().property(String.class);
    apiToken = project.getObjects().property(String.class);
  }

  public Property<String> getAppId() {
    return appId;
  }

  public Property<String> getApiToken() {
    return apiToken;
  }

  public Map<String, String> getVariantAppIds() {
    return variantAppIds;
  }

  public void setVariantAppIds(Map<String, String> variantAppIds) {
    this.variantAppIds = variantAppIds;
  }

  public Network getNetwork() {
    return network;
  }

  public void network(Action<? super Network> action) {
    // Runs the action at once on the shared instance; nothing is deferred.
    action.execute(network);
  }

  public Session getSession() {
    return session;
  }

  public void session(Action<? super Session> action) {
    action.execute(session);
  }

  /** Deprecated: network settings belong in embrace-config.json. */
  public static class Network {
    /**
     * Boxed type, so an unset limit stays null and can be told apart from zero.
     */
    private Integer defaultCaptureLimit;
    /**
     * Maps a domain to its capture limit; starts empty.
     */
    private Map<String, Integer> domains = new HashMap<>();

    public Integer getDefaultCaptureLimit() {
      return defaultCaptureLimit;
    }

    public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
      this.defaultCaptureLimit = defaultCaptureLimit;
    }

    public Map<String, Integer> getDomains() {
      return domains;
    }

    public void setDomains(Map<String, Integer> domains) {
      this.domains = domains;
    }
  }

  /** Deprecated: session settings belong in embrace-config.json. */
  public static class Session {
    /**
     * Null until a script sets it, which keeps "unset" apart from zero.
     */
    private Integer maxSessionSeconds;

    public Integer getMaxSessionSeconds() {
      return maxSessionSeconds;
    }

    public void setMaxSessionSeconds(Integer maxSessionSeconds) {
      this.maxSessionSeconds = maxSessionSeconds;
    }
  }
}
