/*
 * Builds throwaway app projects for tests in a fresh temporary folder. It writes build.gradle
 * first, then any extra files given as alternating path and content arguments, creating parent
 * folders as needed.
 */
package io.embrace.android.gradle.swazzler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes an app folder for the example host: its build.gradle and other files by relative path.
 */
public final class AppFolder {

  private AppFolder() {
  }

  public static File create(String buildGradle, String... pathsAndContents) throws IOException {
    File dir = Files.createTempDirectory("app").toFile();
    write(dir, "build.gradle", buildGradle);
    // Arguments come in pairs, such as ("src/main/a.json", "{}"). An odd count throws
    // ArrayIndexOutOfBoundsException at the last path.
    for (int i = 0; i < pathsAndContents.length; i += 2) {
      write(dir, pathsAndContents[i], pathsAndContents[i + 1]);
    }
    return dir;
  }

  public static File write(File dir, String path, String content) throws IOException {
    return write(dir, path, content.getBytes(StandardCharsets.UTF_8));
  }

  public static File write(File dir, String path, byte[] content) throws IOException {
    File file = new File(dir, path);
    // Parent folders of nested paths are created first; Files.write then replaces any file already
    // at the path.
    Files.createDirectories(file.getParentFile().toPath());
    Files.write(file.toPath(), content);
    return file;
  }
}
