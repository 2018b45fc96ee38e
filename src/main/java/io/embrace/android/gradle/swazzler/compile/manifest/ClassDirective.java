/*
 * Parses one manifest directive map into a class name and its method directives, failing with
 * SwazzleManifestException on the first missing or malformed entry. All parsing happens in the
 * constructors, so every object that exists has a non-blank name and at least one method, each
 * with a non-blank name, a descriptor and a two-part hook.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A manifest directive naming a class (key {@code class}) and the methods of it to swazzle, each
 * with the SDK hook it calls first. The hook is a static method {@code owner#name} taking the
 * receiver and the method's arguments and returning void.
 */
public class ClassDirective {

  private final String name;
  /**
   * getMethods returns this list itself, so callers share it.
   */
  private final List<MethodDirective> methods = new ArrayList<>();

  /**
   * The manifest argument is not used; the name comes from the class key.
   */
  ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) {
    this(directive, "class");
  }

  @SuppressWarnings("unchecked")
  ClassDirective(Map<String, Object> directive, String key) {
    this.name = require(directive, key);
    Object list = directive.get("methods");
    // A methods value that is absent, not a list or empty is rejected before any entry is read.
    if (!(list instanceof List) || ((List<?>) list).isEmpty()) {
      throw new SwazzleManifestException("Directive " + name + " lists no methods.");
    }
    for (Object method : (List<?>) list) {
      if (!(method instanceof Map)) {
        throw new SwazzleManifestException("Directive " + name + " has a method that is no map.");
      }
      methods.add(new MethodDirective((Map<String, Object>) method));
    }
  }

  private static String require(Map<String, Object> map, String key) {
    Object value = map.get(key);
    // Non-string and blank values fail alike; the message prints the whole map, so it shows where
    // the key was expected.
    if (!(value instanceof String) || ((String) value).isBlank()) {
      throw new SwazzleManifestException(String.format("Directive key %s is missing in %s.", key, map));
    }
    return (String) value;
  }

  public String getName() {
    return name;
  }

  public List<MethodDirective> getMethods() {
    return methods;
  }

  /**
   * A method to swazzle: name and descriptor, and the hook's owner class and method name.
   */
  public static final class MethodDirective {

    private final String name;
    private final String descriptor;
    private final String hookOwner;
    private final String hookName;

    MethodDirective(Map<String, Object> method) {
      name = require(method, "name");
      descriptor = require(method, "descriptor");
      // split drops trailing empty strings: a.B#onClick gives [a.B, onClick], while a.B# gives one
      // part and #x gives an empty owner, so both are rejected, as is a.B#c#d with three parts.
      String[] hook = require(method, "hook").split("#");
      if (hook.length != 2 || hook[0].isEmpty() || hook[1].isEmpty()) {
        throw new SwazzleManifestException("Hook must read owner#name: " + method.get("hook"));
      }
      hookOwner = hook[0];
      hookName = hook[1];
    }

    public String getName() {
      return name;
    }

    public String getDescriptor() {
      return descriptor;
    }

    /** The hook's owner as a binary name, e.g. a.b.Outer$Inner. */
    public String getHookOwner() {
      return hookOwner;
    }

    public String getHookName() {
      return hookName;
    }
  }
}
