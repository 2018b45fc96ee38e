/*
 * On the first call for a given jar content and version, runs the supplied JarSwazzler and saves
 * both its output jar and its record lines; later calls with the same content and version copy
 * them back. The cache sits in the project's build directory, so cleaning the build empties it.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.gradle.api.Project;

/**
 * Keeps each swazzled external jar, with the lines it added to the swazzling record, under
 * build/embrace/swazzle-cache, keyed by the jar's content hash and a version (the manifest version
 * and the class skip list), so an unchanged jar is not swazzled again.
 */
public class SmartSwazzlingManager {

  private static final Logger logger = Logger.newLogger(SmartSwazzlingManager.class);

  private final Project project;

  public SmartSwazzlingManager(Project project) {
    this.project = project;
  }

  /**
   * Swazzles a jar into output, or copies the cached result of an earlier run.
   */
  public List<String> swazzle(File jar, File output, String version, JarSwazzler swazzler)
      throws IOException {
    // The key is the 64-digit SHA-256 of the jar's bytes, a dash, and the version; changing either
    // one misses the cache.
    String key = hash(jar) + "-" + version;
    File cachedJar = new File(getCacheDir(), key + ".jar");
    File cachedRecord = new File(getCacheDir(), key + ".txt");
    output.getParentFile().mkdirs();
    // Both files must exist; a cached jar without its record counts as a miss, and the jar is
    // swazzled again.
    if (cachedJar.isFile() && cachedRecord.isFile()) {
      Files.copy(cachedJar.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
      logger.info(String.format("Swazzled jar %s taken from the cache %s.", jar, cachedJar));
      return Files.readAllLines(cachedRecord.toPath());
    }
    // If the swazzler throws, nothing is cached, so the next build tries again.
    List<String> record = swazzler.swazzle(jar, output);
    getCacheDir().mkdirs();
    // The jar is cached before its record, so a failure between the two writes leaves only a jar,
    // which the check above treats as a miss.
    Files.copy(output.toPath(), cachedJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.write(cachedRecord.toPath(), record);
    return record;
  }

  public File getCacheDir() {
    return new File(project.getBuildDir(), "embrace/swazzle-cache");
  }

  private static String hash(File file) throws IOException {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
      // %064x keeps leading zeros, so every key has exactly 64 hex digits before the dash.
      return String.format("%064x", new BigInteger(1, digest));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Swazzles a jar into output and returns the lines it adds to the swazzling record.
   */
  public interface JarSwazzler {
    List<String> swazzle(File jar, File output) throws IOException;
  }
}
