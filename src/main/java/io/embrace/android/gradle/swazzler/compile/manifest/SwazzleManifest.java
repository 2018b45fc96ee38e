/*
 * Collects the swazzle directives the build applies, together with the method suffix and version
 * taken from the config store. buildManifest first constructs the instance, which fails unless
 * both config values are non-blank. It then lists the resource files under the configured manifest
 * directory, parses each as YAML into a map and passes that map to register. register sorts each
 * map by getDirectiveType into the class or interface table, keyed by the directive's name, so a
 * later file with the same name replaces an earlier one.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

public final class SwazzleManifest {

  /**
   * Bit flags that getDirectiveType ORs together; a result with more or fewer than one bit set
   * maps back to UNKNOWN.
   */
  static final int DIRECTIVE_TYPE_UNKNOWN = 0;
  static final int DIRECTIVE_TYPE_CLASS = 1;
  static final int DIRECTIVE_TYPE_INTERFACE = 2;

  private static final Logger logger = Logger.newLogger(SwazzleManifest.class);
  private static final String FORMAT_TO_STRING =
      "{method-suffix=%s, classes=%s, interfaces=%s}";

  final Map<String, ClassDirective> classes = new HashMap<>();
  final Map<String, InterfaceDirective> interfaces = new HashMap<>();
  final String methodSuffix;
  final String version;

  public SwazzleManifest(ConfigStore configStore) throws SwazzleManifestException {
    Validate.notNull(configStore, "ConfigStore is null.");
    try {
      // Casts directly; a non-string value in the store raises ClassCastException, which the
      // ConfigStoreException handler below does not catch.
      methodSuffix = (String) configStore.get("swazzler", "method-suffix");
      version = (String) configStore.get("embrace", "version");

      // isBlank treats null, empty and whitespace-only values alike, so a missing key also fails
      // here.
      if (StringUtils.isBlank(methodSuffix)) {
        throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
      }
      if (StringUtils.isBlank(version)) {
        throw new SwazzleManifestException("Swazzle version is null or blank.");
      }
    } catch (ConfigStoreException e) {
      throw new SwazzleManifestException(
          "An exception was thrown while generating SwazzleManifest instance.", e);
    }
  }

  public static SwazzleManifest buildManifest(ConfigStore configStore)
      throws SwazzleManifestException {
    long startTime = System.currentTimeMillis();
    SwazzleManifest manifest = new SwazzleManifest(configStore);
    try {
      for (String path : FileUtils.getResourceFiles(
          (String) configStore.get("swazzler", "manifest-dir"))) {
        Yaml yaml = new Yaml();
        Map<String, Object> directive =
            yaml.load(FileUtils.readFileFromResources("/" + path));
        manifest.register(directive);
      }
      logger.debug(
          String.format("Swazzle manifest successfully built in %dms.",
              System.currentTimeMillis() - startTime));
    } catch (ConfigStoreException | IOException e) {
      throw new SwazzleManifestException(
          "An exception was thrown while building the SwazzleManifest instance using the values in "
              + "the ConfigStore",
          e);
    }

    return manifest;
  }

  /**
   * Keys whose value is null count as absent. Example: only class gives 1 (CLASS) and only
   * interface gives 2. Both give 3, whose bit count is 2, and neither gives 0; these last two
   * cases both return UNKNOWN.
   */
  static int getDirectiveType(Map<String, Object> directive) {
    int directiveType = DIRECTIVE_TYPE_UNKNOWN;
    if (directive.get("class") != null) {
      directiveType |= DIRECTIVE_TYPE_CLASS;
    }
    if (directive.get("interface") != null) {
      directiveType |= DIRECTIVE_TYPE_INTERFACE;
    }

    return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
  }

  public void register(Map<String, Object> directive) throws SwazzleManifestException {
    if (directive == null) {
      throw new IllegalArgumentException("Directive map is null.");
    }

    switch (getDirectiveType(directive)) {
      case DIRECTIVE_TYPE_CLASS:
        ClassDirective clazz = new ClassDirective(this, directive);
        // The directive's name is the key; a duplicate name overwrites the earlier entry.
        classes.put(clazz.getName(), clazz);
        break;
      case DIRECTIVE_TYPE_INTERFACE:
        InterfaceDirective iface = new InterfaceDirective(this, directive);
        interfaces.put(iface.getName(), iface);
        break;
      default:
        throw new SwazzleManifestException("Directive type could not be determined.");
    }
  }

  /**
   * Returns the live map, so changes a caller makes alter this manifest.
   */
  public Map<String, ClassDirective> getClasses() {
    return classes;
  }

  public Map<String, InterfaceDirective> getInterfaces() {
    return interfaces;
  }

  public String getMethodSuffix() {
    return methodSuffix;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
  }

}
