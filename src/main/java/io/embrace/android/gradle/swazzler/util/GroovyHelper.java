/*
 * Reads a named property of a Groovy object and casts it to the requested type. A value of another
 * type throws ClassCastException, and null passes through.
 */
package io.embrace.android.gradle.swazzler.util;

import groovy.lang.GroovyObject;

/**
 * Reads dynamic (ext) properties of Groovy objects such as the Android DSL's build types.
 */
public final class GroovyHelper {

  private GroovyHelper() {
  }

  public static <T> T getProperty(GroovyObject object, String name, Class<T> type) {
    return type.cast(object.getProperty(name));
  }
}
