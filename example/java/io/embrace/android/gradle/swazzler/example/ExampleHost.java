package io.embrace.android.gradle.swazzler.example;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ReadOnlyObjectProvider;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils;
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder;
import com.android.build.gradle.tasks.MergeResources;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.ProjectConfigurationException;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.apache.commons.lang3.StringUtils.uncapitalize;

/**
 * The example host: a stand-in for Gradle's launcher and for the Android Gradle plugin's variant
 * work, which need a Gradle distribution and an Android SDK that this machine lacks. It builds the
 * app folder's project with ProjectBuilder, applies the real com.android.application plugin, then
 * the swazzler plugin by its id, then the folder's build.gradle; adds one variant per build type x
 * flavor with the AGP tasks that the plugin wires to; runs the afterEvaluate actions; and runs
 * tasks by executing their actions, dependencies first and finalizers after.
 *
 * Usage: ExampleHost appDir [task ...]; with no task it lists the plugin's tasks per variant.
 */
public final class ExampleHost {

  /**
   * Orders tasks by name so that collect and place walk dependencies the same way on every run;
   * place also keys a TreeSet with it, where two tasks with the same name would count as one.
   */
  private static final Comparator<Task> BY_NAME = Comparator.comparing(Task::getName);

  private final Project project;
  private final AppExtension android;
  /**
   * Maps each variant name to its proxy, in the order addVariant ran: build types outer, flavor
   * combinations inner. This is the order list prints.
   */
  private final Map<String, ApplicationVariant> variants = new LinkedHashMap<>();
  /**
   * Filled under the variant's name by each variant proxy's registerGeneratedResFolders; read back
   * by generatedResFolders and, for merge tasks, by execute.
   */
  private final Map<String, List<FileCollection>> generatedResFolders = new HashMap<>();
  /**
   * Maps each merge task name to its variant name, because execute receives only the
   * MergeResources task and needs the variant to find the folders it registered.
   */
  private final Map<String, String> mergeTaskVariants = new HashMap<>();

  /**
   * args[0] is required; with no arguments the ArrayIndexOutOfBoundsException is caught below like
   * any other failure, and the process exits with status 1.
   */
  public static void main(String[] args) {
    try {
      list(open(new File(args[0])), Arrays.copyOfRange(args, 1, args.length));
    } catch (RuntimeException | Error e) {
      e.printStackTrace();
      System.exit(1);
    }
    // Gradle's in-process services keep non-daemon threads alive.
    System.exit(0);
  }

  /**
   * Without task names, finds each variant's tasks by name suffix: for variant freeDebug, every
   * task ending in FreeDebug whose type is not one of the host's own.
   */
  private static void list(ExampleHost host, String[] tasks) {
    if (tasks.length > 0) {
      host.run(tasks);
      return;
    }
    for (String variant : host.variants.keySet()) {
      System.out.println(variant + ": " + host.project.getTasks().stream().map(Task::getName)
          .filter(name -> name.endsWith(capitalize(variant)) && !isHostTask(host.project.getTasks().getByName(name)))
          .sorted().collect(Collectors.joining(" ")));
    }
  }

  public static ExampleHost open(File appFolder) {
    File appDir = appFolder.getAbsoluteFile();
    // The Gradle user home is a fixed folder under java.io.tmpdir, so every run on one machine
    // shares it.
    Project project = ProjectBuilder.builder().withProjectDir(appDir)
        .withGradleUserHomeDir(new File(System.getProperty("java.io.tmpdir"), "swazzler-example-gradle-home")).build();
    // Applying this first means the android extension already exists when the swazzler plugin
    // applies, and the script below runs with both plugins in place.
    project.getPluginManager().apply("com.android.application");
    project.getPluginManager().apply("io.embrace.swazzler");
    if (new File(appDir, "build.gradle").exists()) {
      try {
        project.apply(Map.of("from", new File(appDir, "build.gradle")));
      } catch (RuntimeException e) {
        // As Gradle does, a failed evaluation still reaches the afterEvaluate listeners.
        ((ProjectInternal) project).getState().failed(new ProjectConfigurationException("A problem occurred evaluating " + project, e));
        try {
          afterEvaluate(project);
        } catch (RuntimeException after) {
          // The script's failure stays the one reported, as in Gradle.
          e.addSuppressed(after);
        }
        // Rethrows the original script error, not the wrapper; no ExampleHost is built, so no
        // variants or tasks are added.
        throw e;
      }
    }
    return new ExampleHost(project);
  }

  private ExampleHost(Project project) {
    this.project = project;
    this.android = (AppExtension) project.getExtensions().getByName("android");
    // Builds the combinations as a product over the dimensions, starting from one empty
    // combination. With dimensions [tier, env] and flavors free, paid (tier) and dev, prod (env),
    // [[]] becomes [[free], [paid]], then [[free, dev], [free, prod], [paid, dev], [paid, prod]].
    // With no flavors the loop never runs, and [[]] yields one variant per build type. A flavor
    // whose dimension is not listed joins no combination.
    List<List<ProductFlavor>> combinations = new ArrayList<>();
    combinations.add(new ArrayList<>());
    for (String dimension : flavorDimensions()) {
      List<List<ProductFlavor>> next = new ArrayList<>();
      for (List<ProductFlavor> combination : combinations) {
        for (ProductFlavor flavor : android.getProductFlavors()) {
          // A null dimension, which flavorDimensions returns when no dimension list is set,
          // accepts every flavor, so each flavor forms its own one-flavor combination.
          if (dimension == null || dimension.equals(flavor.getDimension())) {
            List<ProductFlavor> longer = new ArrayList<>(combination);
            longer.add(flavor);
            next.add(longer);
          }
        }
      }
      combinations = next;
    }
    for (BuildType buildType : android.getBuildTypes()) {
      for (List<ProductFlavor> flavors : combinations) {
        addVariant(buildType, flavors);
      }
    }
    // Runs after every variant has been added to android.getApplicationVariants(), so an
    // afterEvaluate action that reads that collection finds all of them.
    afterEvaluate(project);
  }

  /** Runs the afterEvaluate actions as Gradle does: those added while they run run next. */
  private static void afterEvaluate(Project project) {
    ProjectInternal internal = (ProjectInternal) project;
    // Each step runs the current batch of listeners with the project and its state, then returns
    // the listeners added meanwhile; the loop ends when stepEvaluationListener returns null.
    ProjectEvaluationListener batch = internal.getProjectEvaluationBroadcaster();
    while (batch != null) {
      batch = internal.stepEvaluationListener(batch, listener -> listener.afterEvaluate(project, project.getState()));
    }
  }

  /**
   * Returns no dimensions when there are no flavors. When flavors exist but no dimension list is
   * set, returns one null dimension that matches every flavor. Otherwise returns the declared
   * list.
   */
  private List<String> flavorDimensions() {
    if (android.getProductFlavors().isEmpty()) {
      return List.of();
    }
    List<String> dimensions = android.getFlavorDimensionList();
    // Uses Arrays.asList because List.of rejects null elements.
    return dimensions == null || dimensions.isEmpty() ? Arrays.asList((String) null) : dimensions;
  }

  private void addVariant(BuildType buildType, List<ProductFlavor> flavors) {
    // Names put the flavors first, then the build type. Flavors [free, dev] with build type debug
    // give flavorName freeDev, name freeDevDebug, task suffix FreeDevDebug and dir name
    // freeDev/debug; with no flavors, both name and dir name are debug.
    String flavorName = uncapitalize(flavors.stream().map(f -> capitalize(f.getName())).collect(Collectors.joining()));
    String name = flavorName.isEmpty() ? buildType.getName() : flavorName + capitalize(buildType.getName());
    String v = capitalize(name);
    ReadOnlyObjectProvider readOnly = new ReadOnlyObjectProvider();
    File mappingFile = project.file("build/outputs/mapping/" + name + "/mapping.txt");

    // AGP's order, in short: classes need BuildConfig and R; the package takes the (minified)
    // classes, the merged resources and the native libraries; assemble takes the package.
    Task buildConfig = project.getTasks().create("generate" + v + "BuildConfig");
    // Registered rather than created, so a TaskProvider is held; dependsOn and the variant's
    // getMergeResourcesProvider both take it as it is.
    Object mergeResources = project.getTasks().register("merge" + v + "Resources", MergeResources.class);
    mergeTaskVariants.put("merge" + v + "Resources", name);
    Task classes = project.getTasks().create("transformClassesWithSwazzleFor" + v).dependsOn(buildConfig, mergeResources);
    // Apart from the merge print in execute, this action is the only real work in the chain: it
    // runs the swazzle transform for this variant.
    classes.doLast(task -> runTransform(name));
    // When minify is on, classes is rebound to the R8 task, so package depends on minify and
    // minify depends on the transform.
    if (buildType.isMinifyEnabled()) {
      classes = project.getTasks().create("minify" + v + "WithR8").dependsOn(classes);
    }
    Task nativeLibs = project.getTasks().create("merge" + v + "NativeLibs")
        .dependsOn(project.getTasks().create("merge" + v + "JniLibFolders"));
    Task packageTask = project.getTasks().create("package" + v).dependsOn(classes, mergeResources, nativeLibs);
    // Adds the external native build task only when a CMake or ndk-build path is set.
    if (android.getExternalNativeBuild().getCmake().getPath() != null
        || android.getExternalNativeBuild().getNdkBuild().getPath() != null) {
      packageTask.dependsOn(project.getTasks().create("externalNativeBuild" + v));
    }
    project.getTasks().create("assemble" + v).dependsOn(packageTask);

    // Fixed answers for the variant proxy, looked up by method name alone, so every overload of a
    // name returns the same value.
    Map<String, Object> answers = new HashMap<>();
    answers.put("getName", name);
    answers.put("getDirName", flavorName.isEmpty() ? name : flavorName + "/" + buildType.getName());
    answers.put("getFlavorName", flavorName);
    answers.put("getBuildType", readOnly.getBuildType(buildType));
    answers.put("getProductFlavors", flavors.stream().map(readOnly::getProductFlavor).collect(Collectors.toList()));
    answers.put("getApplicationId", android.getDefaultConfig().getApplicationId());
    answers.put("getMergeResourcesProvider", mergeResources);
    answers.put("getMappingFileProvider", project.provider(() -> project.files(mappingFile)));
    answers.put("toString", name);
    ApplicationVariant variant = (ApplicationVariant) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ApplicationVariant.class}, (proxy, method, args) -> {
          // Identity hashCode and equals let the proxy sit in hashed collections such as the
          // variants container. registerGeneratedResFolders is recorded rather than answered. Any
          // method absent from answers throws and names the method, so a call outside this set
          // fails at once.
          switch (method.getName()) {
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "registerGeneratedResFolders":
              // Each call appends, so one variant may register several collections.
              generatedResFolders.computeIfAbsent(name, key -> new ArrayList<>()).add((FileCollection) args[0]);
              return null;
            default:
              if (!answers.containsKey(method.getName())) {
                throw new UnsupportedOperationException("Variant stand-in has no " + method.getName());
              }
              return answers.get(method.getName());
          }
        });
    // Stored here for lookup by name, and also in the android extension, where code that reads
    // android.getApplicationVariants() finds it.
    variants.put(name, variant);
    android.getApplicationVariants().add(variant);
  }

  public Project getProject() {
    return project;
  }

  public ApplicationVariant variant(String name) {
    return variants.get(name);
  }

  /** The generated resource folders the variant registered for its resource merge. */
  public List<File> generatedResFolders(String variant) {
    // Resolves the collections at each call, so files added to them later show up; an unknown
    // variant gives an empty list.
    return generatedResFolders.getOrDefault(variant, List.of()).stream()
        .flatMap(files -> files.getFiles().stream()).collect(Collectors.toList());
  }

  /**
   * Runs the named tasks as one build, in the order given: every task they depend on or are
   * finalized by runs once, after its dependencies, after the task it finalizes and after the tasks
   * it must run after. A task's dependencies that nothing orders run in the order of their names,
   * the same way on every run.
   */
  public void run(String... taskNames) {
    // Insertion order puts each named task first, then its dependencies and finalizers
    // depth-first, skipping tasks already seen.
    Set<Task> graph = new LinkedHashSet<>();
    for (String taskName : taskNames) {
      collect(project.getTasks().getByName(taskName), graph);
    }
    List<Task> order = new ArrayList<>();
    // Each root gets a fresh visiting set, while the order.contains check in place stops tasks
    // placed under an earlier root from being placed again.
    graph.forEach(task -> place(task, graph, order, new HashSet<>()));
    // Calls actions directly with no up-to-date check, so every task in order runs each time.
    order.forEach(this::execute);
  }

  private static void collect(Task task, Set<Task> graph) {
    // graph.add returns false for a task already seen, which stops both repeats and dependency
    // cycles; finalizers join the build even when nobody named them.
    if (graph.add(task)) {
      task.getTaskDependencies().getDependencies(task).stream().sorted(BY_NAME)
          .forEach(dependency -> collect(dependency, graph));
      task.getFinalizedBy().getDependencies(task).stream().sorted(BY_NAME)
          .forEach(finalizer -> collect(finalizer, graph));
    }
  }

  /**
   * Places a task after everything it must follow, depth-first. For a cycle where a depends on b
   * and b on a, place(a) marks a and visits b, finds a already visiting and returns, so b is
   * placed and then a: the cycle is cut, not reported.
   */
  private static void place(Task task, Set<Task> graph, List<Task> order, Set<Task> visiting) {
    if (order.contains(task) || !visiting.add(task)) {
      return;
    }
    // Sorting by name places unordered predecessors in name order.
    Set<Task> before = new TreeSet<>(BY_NAME);
    before.addAll(task.getTaskDependencies().getDependencies(task));
    // mustRunAfter only orders tasks: the filter below drops any target not already in the graph,
    // so it never adds one.
    before.addAll(task.getMustRunAfter().getDependencies(task));
    // A task that this one finalizes is placed first, so finalizers run after the task they
    // finalize.
    graph.stream().filter(other -> other.getFinalizedBy().getDependencies(other).contains(task)).forEach(before::add);
    before.stream().filter(graph::contains).forEach(other -> place(other, graph, order, visiting));
    order.add(task);
  }

  private void execute(Task task) {
    System.out.println("> Task :" + task.getName());
    // MergeResources tasks never run their actions; the folders their variant registered are
    // printed instead.
    if (task instanceof MergeResources) {
      // AGP's merge needs an SDK; the host shows the generated folders it would take.
      System.out.println("  generated res folders: " + generatedResFolders(mergeTaskVariants.get(task.getName())));
    } else {
      for (Action<? super Task> action : task.getActions()) {
        action.execute(task);
      }
    }
  }

  /**
   * Plain tasks created by this class have Gradle's own DefaultTask type, so they count as the
   * host's, as does MergeResources; list shows only tasks of other types.
   */
  private static boolean isHostTask(Task task) {
    return task.getClass().getName().startsWith("org.gradle") || task instanceof MergeResources;
  }

  /**
   * Runs the registered swazzle transform as AGP's transform task would: classes/ is the project's
   * directory input and libs/*.jar the external jar inputs. The first run is full; later runs are
   * incremental, with statuses from the content hashes of the previous run's inputs.
   */
  private void runTransform(String variantName) {
    try {
      // With no transform named swazzle, orElseThrow throws NoSuchElementException, which the
      // catch below wraps in IllegalStateException.
      Transform transform = android.getTransforms().stream()
          .filter(t -> t.getName().equals("swazzle")).findFirst().orElseThrow();
      File root = project.file("build/intermediates/transforms/swazzle/" + variantName);
      // Holds the previous run's input hashes, keyed by file path. Its existence alone selects
      // incremental mode, so deleting it forces a full run.
      File stateFile = project.file("build/intermediates/transforms/swazzle/" + variantName + ".inputs");
      boolean incremental = stateFile.exists();
      Properties previous = new Properties();
      if (incremental) {
        try (var in = Files.newInputStream(stateFile.toPath())) {
          previous.load(in);
        }
      }
      Properties current = new Properties();
      Set<QualifiedContent.ContentType> types = transform.getInputTypes();
      Set<? super QualifiedContent.Scope> scopes = transform.getScopes();

      File classes = project.file("classes");
      Map<File, Status> changedFiles = new HashMap<>();
      // Every regular file under classes/, at any depth, gets a hash and a status; a path absent
      // from previous is ADDED, so on a full run every file is ADDED.
      for (File file : listFiles(classes)) {
        current.setProperty(file.getPath(), hash(file));
        changedFiles.put(file, statusOf(file, previous, current));
      }
      // Only jars directly inside libs/ count; listFiles returns null when libs/ is missing, and
      // that becomes an empty set.
      File[] libs = project.file("libs").listFiles(file -> file.isFile() && file.getName().endsWith(".jar"));
      Set<File> jars = new HashSet<>(libs == null ? List.of() : Arrays.asList(libs));
      jars.forEach(jar -> current.setProperty(jar.getPath(), hash(jar)));
      // Handles paths hashed last time but gone now. A jar goes back into jars, so it is passed
      // with status REMOVED; any other path enters changedFiles as REMOVED. For example, deleting
      // libs/old.jar after a run passes old.jar as a REMOVED jar input.
      for (String path : previous.stringPropertyNames()) {
        if (!current.containsKey(path)) {
          if (path.endsWith(".jar")) {
            jars.add(new File(path));
          } else {
            changedFiles.put(new File(path), Status.REMOVED);
          }
        }
      }
      changedFiles.values().removeIf(status -> status == Status.NOTCHANGED);

      List<DirectoryInput> directoryInputs = new ArrayList<>();
      if (classes.isDirectory()) {
        directoryInputs.add(newInstance("ImmutableDirectoryInput",
            new Class<?>[] {String.class, File.class, Set.class, Set.class, Map.class},
            "classes", classes, types, Set.of(QualifiedContent.Scope.PROJECT), changedFiles));
      }
      List<JarInput> jarInputs = new ArrayList<>();
      for (File jar : jars) {
        // Jar status comes from the hashes only in incremental mode; a full run marks every jar
        // NOTCHANGED.
        jarInputs.add(newInstance("ImmutableJarInput",
            new Class<?>[] {String.class, File.class, Status.class, Set.class, Set.class},
            jar.getName(), jar, incremental ? statusOf(jar, previous, current) : Status.NOTCHANGED,
            types, Set.of(QualifiedContent.Scope.EXTERNAL_LIBRARIES)));
      }
      TransformInput input = newInstance("ImmutableTransformInput",
          new Class<?>[] {Collection.class, Collection.class, File.class}, jarInputs, directoryInputs, null);
      // Outputs go under root, laid out by IntermediateFolderUtils for the transform's own input
      // types and scopes.
      TransformOutputProvider outputProvider = newInstance("TransformOutputProviderImpl",
          new Class<?>[] {IntermediateFolderUtils.class}, new IntermediateFolderUtils(root, types, scopes, false));
      // The context answers only the variant name, temporary dir, task path and project name; any
      // other method throws and names it.
      com.android.build.api.transform.Context context = (com.android.build.api.transform.Context)
          Proxy.newProxyInstance(getClass().getClassLoader(),
              new Class<?>[] {com.android.build.api.transform.Context.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                  case "getVariantName":
                    return variantName;
                  case "getTemporaryDir":
                    return project.file("build/tmp/swazzle/" + variantName);
                  case "getPath":
                    return ":transformClassesWithSwazzleFor" + capitalize(variantName);
                  case "getProjectName":
                    return project.getName();
                  default:
                    throw new UnsupportedOperationException("Transform context stand-in has no " + method.getName());
                }
              });
      transform.transform(new TransformInvocationBuilder(context).addInputs(List.of(input))
          .addOutputProvider(outputProvider).setIncrementalMode(incremental).build());
      // The new hashes are stored only after transform returns. If it throws, the older state file
      // stays, and the next run compares against it again.
      Files.createDirectories(stateFile.getParentFile().toPath());
      try (var out = Files.newOutputStream(stateFile.toPath())) {
        current.store(out, null);
      }
      System.out.println("  swazzle " + (incremental ? "incremental" : "full") + " run: "
          + jars.size() + " jar(s), " + (classes.isDirectory() ? "classes/" : "no classes/") + " -> " + root);
    } catch (Exception e) {
      // Every failure, checked or not, leaves the task action as an IllegalStateException carrying
      // the cause's message.
      throw new IllegalStateException("The swazzle transform failed: " + e.getMessage(), e);
    }
  }

  /**
   * Derives one path's status from the two hash sets: no current hash gives REMOVED, no earlier
   * hash gives ADDED, equal hashes give NOTCHANGED and different hashes give CHANGED.
   */
  private static Status statusOf(File file, Properties previous, Properties current) {
    String before = previous.getProperty(file.getPath());
    String now = current.getProperty(file.getPath());
    return now == null ? Status.REMOVED : before == null ? Status.ADDED
        : before.equals(now) ? Status.NOTCHANGED : Status.CHANGED;
  }

  /**
   * Walks recursively and keeps regular files only; a missing path or a plain file gives an empty
   * list, and try-with-resources closes the walk's stream.
   */
  private static List<File> listFiles(File dir) throws IOException {
    if (!dir.isDirectory()) {
      return new ArrayList<>();
    }
    try (Stream<Path> paths = Files.walk(dir.toPath())) {
      return paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
    }
  }

  private static String hash(File file) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
      // BigInteger.toString(16) drops leading zeros, so a hash may be shorter than 64 digits;
      // hashes are only compared with others made here, so equality still holds.
      return new java.math.BigInteger(1, digest).toString(16);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T newInstance(String pipelineClass, Class<?>[] types, Object... args) throws Exception {
    // Builds a class from com.android.build.gradle.internal.pipeline by simple name, matching the
    // constructor by exact parameter types. setAccessible lets a non-public constructor be called,
    // and any reflection error goes up to runTransform's catch.
    Constructor<?> constructor = Class.forName("com.android.build.gradle.internal.pipeline." + pipelineClass)
        .getDeclaredConstructor(types);
    constructor.setAccessible(true);
    return (T) constructor.newInstance(args);
  }
}
