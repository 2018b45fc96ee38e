/*
 * Keeps the YAML text unparsed until ConfigStore.load calls read, which parses it into a map with
 * a fresh SnakeYAML Yaml.
 */
package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * A ConfigStore source holding YAML text.
 */
public final class YamlConfigStoreSource {

  private final String yaml;

  public YamlConfigStoreSource(String yaml) {
    this.yaml = yaml;
  }

  Map<String, Object> read() {
    return new Yaml().load(yaml);
  }
}
