/*
 * Loads resources bundled with the plugin, either one file as UTF-8 text or the sorted list of
 * files in a resource folder. The folder may be a directory on the class path or entries inside
 * the jar that holds this class, and both cases end in the same sorted list of root-relative
 * paths.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Reads the plugin's own resources, from a class folder or from inside the plugin jar.
 */
public final class FileUtils {

  private FileUtils() {
  }

  public static String readFileFromResources(String path) throws IOException {
    // Class.getResourceAsStream resolves the path, so a path without a leading slash is relative
    // to this class's package.
    try (InputStream stream = FileUtils.class.getResourceAsStream(path)) {
      if (stream == null) {
        throw new FileNotFoundException("Resource not found: " + path);
      }
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Lists the files of a resource folder as paths relative to the resource root, sorted.
   */
  public static List<String> getResourceFiles(String dir) throws IOException {
    // Leading and trailing slashes are stripped, so "/rules/" and "rules" both become "rules".
    // That value is then the prefix for jar entry names and for folder paths.
    String folder = dir.replaceAll("^/+|/+$", "");
    URL url = FileUtils.class.getResource("/" + folder);
    if (url == null) {
      throw new FileNotFoundException("Resource folder not found: " + dir);
    }
    List<String> paths = new ArrayList<>();
    if ("jar".equals(url.getProtocol())) {
      JarURLConnection connection = (JarURLConnection) url.openConnection();
      // With caching off, the JarFile obtained belongs to this call, so the try below may close
      // it.
      connection.setUseCaches(false);
      try (JarFile jar = connection.getJarFile()) {
        // Entries are matched by name prefix, so files in subfolders are included with their full
        // names, such as "rules/a/b.txt". The folder branch lists only direct children.
        jar.stream()
            .filter(entry -> !entry.isDirectory() && entry.getName().startsWith(folder + "/"))
            .forEach(entry -> paths.add(entry.getName()));
      }
    } else {
      try {
        // listFiles returns null when the path is not a readable directory, and that case yields
        // an empty list instead of an error.
        File[] files = new File(url.toURI()).listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
          paths.add(folder + "/" + file.getName());
        }
      } catch (URISyntaxException e) {
        throw new IOException(e);
      }
    }
    // Sorting gives the same order whether the paths came from a jar or from a folder.
    Collections.sort(paths);
    return paths;
  }
}
