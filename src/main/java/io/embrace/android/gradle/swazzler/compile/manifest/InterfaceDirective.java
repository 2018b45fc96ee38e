package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

public class InterfaceDirective {

  private final String name;

  InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) {
    this.name = (String) directive.get("TODO");
  }

  public String getName() {
    return name;
  }
}
