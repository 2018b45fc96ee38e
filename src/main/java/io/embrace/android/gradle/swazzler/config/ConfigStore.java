/*
 * Merges the map of each loaded YAML source into one root map and answers lookups by walking it
 * one key at a time.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The plugin's settings as nested maps, read by a path of keys. A JVM system property named by
 * the dotted path (for example -Dembrace.api-url=...) overrides the loaded value.
 */
public final class ConfigStore {

  private final Map<String, Object> values = new HashMap<>();

  public void load(YamlConfigStoreSource source) {
    // Later loads replace whole top-level keys; nested maps are not merged.
    values.putAll(source.read());
  }

  public Object get(String... path) throws ConfigStoreException {
    String key = String.join(".", path);
    // An override always comes back as a String, whatever type the YAML held; get("embrace",
    // "api-url") checks the property embrace.api-url first.
    String override = System.getProperty(key);
    if (override != null) {
      return override;
    }
    Object value = values;
    for (String name : path) {
      // A key present with a null value returns null; a missing key, or a path that runs through a
      // non-map value, throws.
      if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(name)) {
        throw new ConfigStoreException(String.format("Missing configuration key {%s}.", key));
      }
      value = ((Map<?, ?>) value).get(name);
    }
    return value;
  }
}
