/*
 * Tests the swazzle transform on real bytecode. open() compiles small Java sources: a View with
 * OnClickListener, two listeners in com.app, an OkHttpClient.Builder, and two hook classes under
 * the callback packages. It then lays out an app with the listeners as a class folder and the
 * okhttp classes in libs/okhttp.jar. The tests run transform tasks through ExampleHost and load
 * the outputs in an isolated class loader. They check that hooks receive calls before the original
 * code runs, that generated rules keep the renamed methods, that skip lists and disabled variants
 * pass bytes through unchanged, and how the cache and incremental runs treat outputs.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.embrace.android.gradle.swazzler.AppFolder;
import io.embrace.android.gradle.swazzler.example.ExampleHost;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwazzleTransformTest {

  /**
   * Package prefix of the hook classes the transformed code calls.
   */
  private static final String CB = "io.embrace.android.embracesdk.";
  /**
   * Pairs of path and source. Each hook's package mirrors the hooked class:
   * OnClickListener.onClick maps to View$OnClickListener._preOnClick, and
   * OkHttpClient.Builder.build maps to _preBuild. Each hook records its arguments in a static
   * calls list.
   */
  private static final String[] SOURCES = {
    "android/view/View.java", "package android.view; public class View {"
        + " public interface OnClickListener { void onClick(View v); } }",
    "com/app/Tap.java", "package com.app; public class Tap implements android.view.View.OnClickListener {"
        + " public int clicks; public void onClick(android.view.View v) { clicks++; } }",
    "com/app/Tap2.java", "package com.app; public class Tap2 implements android.view.View.OnClickListener {"
        + " public void onClick(android.view.View v) {} }",
    "okhttp3/OkHttpClient.java", "package okhttp3; public class OkHttpClient {"
        + " public static class Builder { public OkHttpClient build() { return new OkHttpClient(); } } }",
    "hook/Okhttp.java", "package " + CB + "okhttp3.swazzle.callback.okhttp3; class OkHttpClient {"
        + " public static class Builder { public static java.util.List<Object> calls = new java.util.ArrayList<>();"
        + " public static void _preBuild(okhttp3.OkHttpClient.Builder b) { calls.add(b); } } }",
    "hook/View.java", "package " + CB + "swazzle.callback.android.view; class View {"
        + " public static class OnClickListener { public static java.util.List<Object> calls = new java.util.ArrayList<>();"
        + " public static void _preOnClick(android.view.View.OnClickListener l, android.view.View v) {"
        + " calls.add(l); calls.add(v); } } }",
  };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Both folders are replaced by every open() call, so a test always works on the folders of its
   * latest open.
   */
  private File app;
  private File compiled;

  @Test
  public void hooksSwazzledMethodsAndTakesUnchangedJarsFromTheCache() throws Exception {
    ExampleHost host = open("");
    host.run("transformClassesWithSwazzleForDebug");
    Path out = out("debug");
    // The parent is null, so nothing comes from the test class path. Earlier URLs win: the
    // transformed Tap and okhttp classes shadow the untransformed copies in compiled, which still
    // supplies View and the hooks. Tap.class up 3 is the folder above com.
    URLClassLoader loader = new URLClassLoader(new URL[] {find(out, "Tap.class", 3).toUri().toURL(),
        find(out, ".jar", 0).toUri().toURL(), compiled.toURI().toURL()}, null);

    Object tap = loader.loadClass("com.app.Tap").getConstructor().newInstance();
    Object view = loader.loadClass("android.view.View").getConstructor().newInstance();
    // onClick must call the hook with the listener and view, then run the original body, which
    // raises clicks to 1.
    tap.getClass().getMethod("onClick", view.getClass()).invoke(tap, view);
    assertEquals(Arrays.asList(tap, view), calls(loader, CB + "swazzle.callback.android.view.View$OnClickListener"));
    assertEquals(1, tap.getClass().getField("clicks").get(tap));

    Object builder = loader.loadClass("okhttp3.OkHttpClient$Builder").getConstructor().newInstance();
    Method build = builder.getClass().getMethod("build");
    // build still returns a real OkHttpClient after the hook records the builder.
    assertEquals("okhttp3.OkHttpClient", build.invoke(builder).getClass().getName());
    assertEquals(List.of(builder), calls(loader, CB + "okhttp3.swazzle.callback.okhttp3.OkHttpClient$Builder"));

    // Without a record the next run redoes all; the jar comes from the cache.
    Path cached = find(app.toPath().resolve("build/embrace/swazzle-cache"), ".jar", 0);
    Files.write(cached, bytes(app, "libs/okhttp.jar"));
    ExampleHost.open(app).run("cleanEmbraceSwazzlingRulesForDebug");
    assertArrayEquals(bytes(app, "libs/okhttp.jar"), Files.readAllBytes(find(out, ".jar", 0)));

    // Another class skip list is another cache entry.
    Files.write(cached, new byte[] {1});
    // The regex '^okhttp3\\.' skips every okhttp3 class. It changes the cache key, so the single
    // planted byte is ignored and the Builder class arrives byte for byte as compiled.
    AppFolder.write(app, "build.gradle", Files.readString(app.toPath().resolve("build.gradle"))
        + "swazzler { classSkipList = ['^okhttp3\\\\.'] }");
    ExampleHost.open(app).run("cleanEmbraceSwazzlingRulesForDebug");
    try (ZipFile jar = new ZipFile(find(out, ".jar", 0).toFile())) {
      assertArrayEquals(Files.readAllBytes(compiled.toPath().resolve("okhttp3/OkHttpClient$Builder.class")),
          jar.getInputStream(jar.getEntry("okhttp3/OkHttpClient$Builder.class")).readAllBytes());
    }
  }

  @Test
  public void generatesRulesKeepingWhatWasSwazzledAndCleansThePluginOutputs() throws Exception {
    ExampleHost host = open("");
    // clean, the plugin's clean tasks, then the swazzle transform, assemble and the generator.
    host.run("generateEmbraceSwazzlingRulesForDebug");
    // Rules are written per variant under build/embrace/swazzling-rules.
    String rules = new String(bytes(app, "build/embrace/swazzling-rules/debug/embrace-swazzling-rules.pro"));
    // The original method is kept under a $swazzled name as private, and the rules keep it along
    // with the hook method.
    assertTrue(rules, rules.contains("-keep class com.app.Tap { private void onClick$swazzled(android.view.View); }"));
    assertTrue(rules, rules.contains("-keep class okhttp3.OkHttpClient$Builder"
        + " { private okhttp3.OkHttpClient build$swazzled(); }"));
    assertTrue(rules, rules.contains("-keep class " + CB + "swazzle.callback.android.view.View$OnClickListener"
        + " { public static void _preOnClick(android.view.View$OnClickListener,android.view.View); }"));

    // Runs the task's action directly; both the variant's rules folder and the shared swazzle
    // cache must be gone afterwards.
    task(host, "cleanEmbraceProjectForDebug").run();
    assertFalse(new File(app, "build/embrace/swazzling-rules/debug").exists());
    assertFalse(new File(app, "build/embrace/swazzle-cache").exists());
  }

  @Test
  public void copiesSkippedJarsAndClassesAndDisabledVariantsUnchanged() throws Exception {
    // 'Tap$' skips Tap but not Tap2, 'okhttp' skips the jar, and release sets
    // ext.disableSwazzling.
    ExampleHost host = open("swazzler { classSkipList = ['Tap$']; jarSkipList = ['okhttp'] }\n"
        + "android { buildTypes { release { ext.disableSwazzling = true } } }");
    host.run("transformClassesWithSwazzleForDebug", "transformClassesWithSwazzleForRelease");
    for (String variant : new String[] {"debug", "release"}) {
      Path out = out(variant);
      // Tap and the jar are byte-identical in both variants; Tap2 equals its input only in
      // release, where swazzling is off.
      assertArrayEquals(bytes(app, "classes/com/app/Tap.class"), Files.readAllBytes(find(out, "Tap.class", 0)));
      assertArrayEquals(bytes(app, "libs/okhttp.jar"), Files.readAllBytes(find(out, ".jar", 0)));
      assertEquals(variant.equals("release"),
          Arrays.equals(bytes(app, "classes/com/app/Tap2.class"), Files.readAllBytes(find(out, "Tap2.class", 0))));
    }
  }

  @Test
  public void incrementalRunsRemoveRemovedOutputsAndKeepUnchangedOnesUnlessForced() throws Exception {
    // The same scenario runs without and then with forceIncrementalOverwrite.
    for (boolean force : new boolean[] {false, true}) {
      open("swazzler { forceIncrementalOverwrite = " + force + " }").run("transformClassesWithSwazzleForDebug");
      Path jar = find(out("debug"), ".jar", 0);
      // A single planted byte shows whether the next run rewrites the unchanged jar's output.
      Files.write(jar, new byte[] {1});
      // Removing an input class must remove its output in both modes.
      Files.delete(app.toPath().resolve("classes/com/app/Tap2.class"));
      ExampleHost.open(app).run("transformClassesWithSwazzleForDebug");
      try (Stream<Path> files = Files.walk(out("debug"))) {
        assertFalse(files.anyMatch(path -> path.endsWith("Tap2.class")));
      }
      // An unforced incremental run leaves the planted byte in place, while a forced one rewrites
      // the jar.
      assertEquals(force, Files.readAllBytes(jar).length > 1);
    }
    // A forced full run drops the output of a removed jar.
    Files.delete(app.toPath().resolve("libs/okhttp.jar"));
    // The last open set force to true, so this run follows the forced path.
    ExampleHost.open(app).run("transformClassesWithSwazzleForDebug");
    try (Stream<Path> files = Files.walk(out("debug"))) {
      assertFalse(files.anyMatch(path -> path.toString().endsWith(".jar")));
    }
  }

  private ExampleHost open(String script) throws Exception {
    app = tmp.newFolder();
    compiled = tmp.newFolder();
    // The javac arguments are -d compiled followed by each source, written under compiled/src.
    List<String> files = new ArrayList<>(List.of("-d", compiled.getPath()));
    for (int i = 0; i < SOURCES.length; i += 2) {
      files.add(AppFolder.write(compiled, "src/" + SOURCES[i], SOURCES[i + 1]).getPath());
    }
    // The system compiler returns 0 on success.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, files.toArray(new String[0])));
    // Only the two com.app listeners go into the class folder. View and the hooks stay in compiled
    // alone, for loading.
    Path classes = Files.createDirectories(app.toPath().resolve("classes/com/app"));
    for (String name : new String[] {"Tap.class", "Tap2.class"}) {
      Files.copy(compiled.toPath().resolve("com/app/" + name), classes.resolve(name));
    }
    // The okhttp classes are packed into a jar so the transform handles a jar input.
    Path jarFile = Files.createDirectories(app.toPath().resolve("libs")).resolve("okhttp.jar");
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jarFile))) {
      for (String name : new String[] {"OkHttpClient.class", "OkHttpClient$Builder.class"}) {
        jar.putNextEntry(new ZipEntry("okhttp3/" + name));
        jar.write(Files.readAllBytes(compiled.toPath().resolve("okhttp3/" + name)));
      }
    }
    // The test's script comes last, so it can add to or override the defaults before it.
    AppFolder.write(app, "build.gradle", "android { compileSdkVersion 33 }\nembrace { appId = 'abcde'; apiToken = 't' }\n" + script);
    return ExampleHost.open(app);
  }

  private static GradleTask<?, ?> task(ExampleHost host, String name) {
    return (GradleTask<?, ?>) host.getProject().getTasks().getByName(name);
  }

  private Path out(String variant) {
    // The transform's output root for one variant.
    return app.toPath().resolve("build/intermediates/transforms/swazzle/" + variant);
  }

  /** The first file under root whose path ends with the suffix, then up `up` folders. */
  private static Path find(Path root, String suffix, int up) throws Exception {
    try (Stream<Path> files = Files.walk(root)) {
      // The first match in walk order; NoSuchElementException if none. "Tap.class" never matches
      // Tap2.class, since that name ends in "2.class".
      Path path = files.filter(file -> file.toString().endsWith(suffix)).findFirst().orElseThrow();
      for (int i = 0; i < up; i++) {
        path = path.getParent();
      }
      return path;
    }
  }

  private static byte[] bytes(File app, String path) throws Exception {
    return Files.readAllBytes(app.toPath().resolve(path));
  }

  private static Object calls(ClassLoader loader, String hook) throws Exception {
    // Reads the hook's static calls list, with null as the receiver.
    return loader.loadClass(hook).getField("calls").get(null);
  }
}
