/*
 * Android Gradle transform over every project and library class. Each invocation picks a full or
 * an incremental pass and writes each jar and class file to the output provider's location. Class
 * files are rewritten through ClassSwazzler when the variant has swazzling on, and the record
 * lines of every rewrite are collected. External library jars go through the smart swazzling
 * manager's cache, keyed by manifest version and class skip list; other jars and class folders are
 * rewritten directly. The record is appended at the end; a full pass deletes it first, so an
 * incremental pass adds lines only for the inputs it rewrote.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.gradle.api.Project;
import org.objectweb.asm.ClassReader;

/**
 * The swazzle transform: rewrites the app's classes and jars as the manifest's directives say,
 * and appends what it swazzled to the variant's swazzling record. Skipped jars and classes, and
 * every input of a variant with swazzling disabled, are copied unchanged.
 */
public class SwazzleTransform extends Transform {

  private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

  private final Context context;

  public SwazzleTransform(Context context, BaseExtension androidExtension) {
    // The Android extension is accepted but not kept.
    this.context = context;
  }

  /** The folder of the variant's swazzling record and generated rules. */
  public static File getRulesDir(Project project, String variantName) {
    // For variant freeDebug this is build/embrace/swazzling-rules/freeDebug.
    return new File(project.getBuildDir(), "embrace/swazzling-rules/" + variantName);
  }

  /** One line per swazzled method: class, method, descriptor, hook. */
  public static File getRecordFile(Project project, String variantName) {
    return new File(getRulesDir(project, variantName), "swazzled.txt");
  }

  @Override
  public String getName() {
    return "swazzle";
  }

  @Override
  public Set<QualifiedContent.ContentType> getInputTypes() {
    return TransformManager.CONTENT_CLASS;
  }

  @Override
  public Set<? super QualifiedContent.Scope> getScopes() {
    // Full project scope, so this transform consumes every class input and must write each one
    // back out, even when swazzling is off.
    return TransformManager.SCOPE_FULL_PROJECT;
  }

  @Override
  public boolean isIncremental() {
    // Incremental runs are accepted, but transform still does a full pass when the invocation is
    // not incremental, when a full pass is forced, or when the record is gone.
    return true;
  }

  @Override
  public void transform(TransformInvocation invocation) throws IOException {
    String variantName = invocation.getContext().getVariantName();
    SwazzlerConfiguration configuration = context.getSwazzlerConfiguration();
    // A disabled variant still runs the loops below, which copy every input unchanged.
    boolean enabled = !configuration.isSwazzlingDisabledForVariant(variantName);
    File recordFile = getRecordFile(context.getProject(), variantName);
    // Without a record (removed by the rules cleaner) every input is redone, so the record is whole.
    boolean full = !invocation.isIncremental() || configuration.isForceIncrementalOverwrite()
        || !recordFile.isFile();
    logger.info(String.format("Swazzling variant %s {enabled=%s, full=%s}.", variantName, enabled, full));

    TransformOutputProvider outputs = invocation.getOutputProvider();
    if (full) {
      // Clears all earlier outputs, so nothing from removed inputs is left. The record is deleted
      // so that the append at the end starts empty.
      outputs.deleteAll();
      Files.deleteIfExists(recordFile.toPath());
    }
    // Lines are gathered in memory and written once at the end. An exception in the loops leaves
    // the record file untouched for this pass.
    List<String> record = new ArrayList<>();
    for (TransformInput input : invocation.getInputs()) {
      for (JarInput jar : input.getJarInputs()) {
        File output = outputs.getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(), Format.JAR);
        // In a full pass, a NOTCHANGED or CHANGED jar is treated as ADDED and rewritten, while a
        // REMOVED jar only has its output deleted.
        if (prepare(full && jar.getStatus() != Status.REMOVED ? Status.ADDED : jar.getStatus(), output)) {
          transformJar(jar, output, enabled, configuration, record);
        }
      }
      for (DirectoryInput dir : input.getDirectoryInputs()) {
        File output = outputs.getContentLocation(dir.getName(), dir.getContentTypes(), dir.getScopes(),
            Format.DIRECTORY);
        // A full pass lists every regular file under the folder as ADDED. The folder check avoids
        // walking a missing path, which falls back to the changed-file map.
        Map<File, Status> changes = full && dir.getFile().isDirectory() ? allFiles(dir.getFile().toPath())
            : dir.getChangedFiles();
        for (Map.Entry<File, Status> change : changes.entrySet()) {
          // For input dir/com/a/Main.class, this gives output/com/a/Main.class.
          Path out = output.toPath().resolve(dir.getFile().toPath().relativize(change.getKey().toPath()));
          if (prepare(change.getValue(), out.toFile())) {
            byte[] bytes = Files.readAllBytes(change.getKey().toPath());
            // The output path is used only to test for the .class ending.
            Files.write(out, enabled ? swazzleEntry(out.toString(), bytes, configuration, record) : bytes);
          }
        }
      }
    }
    recordFile.getParentFile().mkdirs();
    // APPEND adds to an existing record, and CREATE makes one if it is absent. An empty list still
    // creates an empty file, so the next pass can be incremental.
    Files.write(recordFile.toPath(), record, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /** Removes the output of a removed input; says whether the input must be (re)written. */
  private static boolean prepare(Status status, File output) throws IOException {
    if (status == Status.REMOVED) {
      Files.deleteIfExists(output.toPath());
    }
    // NOTCHANGED leaves the earlier output as it is; only ADDED and CHANGED are written.
    if (status == Status.REMOVED || status == Status.NOTCHANGED) {
      return false;
    }
    // The parent folders are created, because a class file in a new package has no output folder
    // yet.
    output.getParentFile().mkdirs();
    return true;
  }

  private static Map<File, Status> allFiles(Path dir) throws IOException {
    try (Stream<Path> files = Files.walk(dir)) {
      // Each path is listed once, so toMap never meets a duplicate key.
      return files.filter(Files::isRegularFile).collect(Collectors.toMap(Path::toFile, path -> Status.ADDED));
    }
  }

  private void transformJar(JarInput jar, File output, boolean enabled, SwazzlerConfiguration configuration,
      List<String> record) throws IOException {
    File file = jar.getFile();
    // The jar skip list is tested against the absolute path of the input jar.
    if (!enabled || configuration.shouldSkipSwazzlingJar(file.getAbsolutePath())) {
      Files.copy(file.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } else if (jar.getScopes().contains(QualifiedContent.Scope.EXTERNAL_LIBRARIES)) {
      // The class skip list changes what a swazzled jar holds, so it is part of the cache key.
      record.addAll(context.getSmartSwazzlingManager().swazzle(file, output,
          context.getSwazzleManifest().getVersion() + "-" + Integer.toHexString(configuration.getClassSkipList().hashCode()),
          (in, out) -> swazzleJar(in, out, configuration)));
    } else {
      // Project and subproject jars are rewritten on every run, without the cache.
      record.addAll(swazzleJar(file, output, configuration));
    }
  }

  private List<String> swazzleJar(File jar, File output, SwazzlerConfiguration configuration)
      throws IOException {
    // A fresh list per jar, so the cached branch can return exactly the lines for that one jar.
    List<String> record = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(output))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        // Only the entry name is carried over; timestamps and other entry metadata are not copied.
        out.putNextEntry(new ZipEntry(entry.getName()));
        // readAllBytes reads only the current entry's data.
        out.write(swazzleEntry(entry.getName(), in.readAllBytes(), configuration, record));
        out.closeEntry();
      }
    }
    return record;
  }

  /** Rewrites a class file unless the class skip list names it; other files are kept as they are. */
  private byte[] swazzleEntry(String path, byte[] bytes, SwazzlerConfiguration configuration,
      List<String> record) {
    // The .class test comes first, so ClassReader never parses other files. The skip list takes
    // dotted names.
    if (!path.endsWith(".class")
        || configuration.shouldSkipSwazzlingClass(ClassSwazzler.binaryName(new ClassReader(bytes).getClassName()))) {
      return bytes;
    }
    // Record lines go into the list passed in, which for a jar belongs to that jar alone.
    return ClassSwazzler.swazzle(bytes, context.getSwazzleManifest(), record);
  }
}
