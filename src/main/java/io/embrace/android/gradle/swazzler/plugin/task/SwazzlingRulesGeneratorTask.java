/*
 * Turns each four-field line of the variant's swazzling record into two -keep rules: one for the
 * renamed private method in the swazzled class, and one for the public static hook. It writes them
 * to embrace-swazzling-rules.pro next to the record. A missing record fails the task, and lines
 * with any other number of fields are ignored.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;

/**
 * Writes the variant's ProGuard rules from its swazzling record: -keep rules for each renamed
 * method and each hook it calls, so shrinking keeps what the swazzle transform wired together.
 */
public class SwazzlingRulesGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends GradleTask<Variant, AndroidExtension> {

  /**
   * Lives in the same folder as the record, so the project clean task removes both together.
   */
  static final String RULES_FILE = "embrace-swazzling-rules.pro";

  private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

  @Override
  public void onRun() {
    File record = SwazzleTransform.getRecordFile(getProject(), variant.getName());
    File rulesFile = new File(record.getParentFile(), RULES_FILE);
    // Must be the same suffix the transform appended; otherwise the rules would keep method names
    // that do not exist.
    String suffix = context.getSwazzleManifest().getMethodSuffix();
    try {
      if (!record.isFile()) {
        throw new TaskException("No swazzling record for variant " + variant.getName() + " at " + record);
      }
      // A sorted set drops repeats, which arise because one hook serves many methods and the
      // record is appended across runs. It also keeps the file's order stable.
      Set<String> rules = new TreeSet<>();
      // A line reads: class method descriptor hookOwner#hookNameHookDescriptor
      for (String line : Files.readAllLines(record.toPath())) {
        String[] fields = line.split(" ");
        if (fields.length == 4) {
          // The record holds the wrapper's name, which is the original name; adding the suffix
          // gives the name of the renamed body.
          rules.add(keep(fields[0], "private", fields[1] + suffix, fields[2]));
          // For com.x.Hooks#onCreate(Landroid/app/Activity;)V, the owner is com.x.Hooks, the name
          // is onCreate and the descriptor is (Landroid/app/Activity;)V.
          int split = fields[3].indexOf('#');
          int descriptor = fields[3].indexOf('(');
          rules.add(keep(fields[3].substring(0, split), "public static",
              fields[3].substring(split + 1, descriptor), fields[3].substring(descriptor)));
        }
      }
      // Rewrites the whole file on each run, even when there are no rules.
      Files.write(rulesFile.toPath(), rules);
      logger.info(String.format("Wrote %d swazzling rules to %s.", rules.size(), rulesFile));
    } catch (IOException e) {
      throw new TaskException("Failed writing swazzling rules " + rulesFile, e);
    }
  }

  private static String keep(String className, String modifiers, String method, String descriptor) {
    // The descriptor (ILjava/lang/String;)Z gives the args "int,java.lang.String" and the return
    // type "boolean". So keep(c, "private", "m", d) yields -keep class c { private boolean
    // m(int,java.lang.String); }.
    String args = Arrays.stream(Type.getArgumentTypes(descriptor)).map(Type::getClassName)
        .collect(Collectors.joining(","));
    return String.format("-keep class %s { %s %s %s(%s); }", className, modifiers,
        Type.getReturnType(descriptor).getClassName(), method, args);
  }
}
