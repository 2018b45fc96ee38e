/*
 * Parses exactly as ClassDirective does but reads the name from the interface key; the manifest
 * argument is not used.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A manifest directive naming an interface (key {@code interface}) and its methods to swazzle.
 * It applies to every class that directly implements the interface; the hook takes the receiver
 * typed as the interface.
 */
public class InterfaceDirective extends ClassDirective {

  InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive) {
    super(directive, "interface");
  }
}
