package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.BuildSwazzlerConfigurationTask;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.io.File;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.jetbrains.annotations.NotNull;

import static io.embrace.android.gradle.swazzler.plugin.task.GradleTask.createTaskForVariant;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.capitalize;

/**
 * This class is part of the plug-in's task registration process.  The Android Gradle Plug-in will
 * call this action for each variant found in the current project.  This works
 * as a callback once the plug-in knows what variants are available and ready to register any extra
 * Gradle tasks.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        implements Action<Variant> {

    private static final String TOOL_R8             = "R8";
    private static final String TOOL_PROGUARD       = "Proguard";
    /**
     * The two formats take their arguments in opposite order: for variant "release" the first
     * gives transformClassesAndResourcesWithR8ForRelease and the second gives minifyReleaseWithR8.
     */
    private static final String OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s";
    private static final String OBFUSCATION_TASK_36     = "minify%sWith%s";
    private static final Logger logger                  = Logger.newLogger(TaskRegistrationAction.class);

    /** Variables initialized by the class's constructor. */
    private final Context context;
    private final AndroidExtension androidExtension;
    private final TaskContainer projectTasks;
    /**
     * This is shared across variants, but ndkIsEnabled sets it on every return path, so a value
     * left from the previous variant is never read.
     */
    private NdkUploadTask.NdkType ndkType = NdkUploadTask.NdkType.UNDEFINED;

    /**
     * Creates a new task registration action.
     * @param context  the swazzler configuration and helper methods
     * @param androidExtension the Android extension to work with
     */
    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        // The task container is captured once and reused for every variant.
        this.projectTasks = context.getProject().getTasks();
    }

    @Override
    public void execute(@NotNull Variant variant) {
        // Order matters: build info is registered first, and the configuration task must exist
        // before registerResourceInjectionTask looks it up by name. Any failure is sent to Sentry
        // and rethrown, which stops configuration.
        try {
            Validate.notNull(variant, "Variant is null.");
            context.registerBuildInfo(new BuildInfo(variant));
            registerBuildSwazzlerConfigurationTask(variant);
            registerResourceInjectionTask(variant);
            registerDeobfuscationArtifactUploadTask(variant);
            registerSwazzlingRulesTask(variant);
            registerReactNativeBundleRetrieverTask(variant);
            registerNdkUploadTask(variant);
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            throw e;
        }
    }

    /**
     * Registers the task that will create relevant Embrace config file.
     *
     * @param variant the current variant
     */
    private void registerBuildSwazzlerConfigurationTask(Variant variant) {
        try {
            // Create Build config task
            final BuildSwazzlerConfigurationTask buildConfigurationTask =
                createTaskForVariant(context, "buildSwazzlerConfigurationFor",
                    BuildSwazzlerConfigurationTask.class, androidExtension, variant);
            // For variant "debug" this is generateDebugBuildConfig; a missing task fails the build
            // through the TaskException below.
            projectTasks.getByName(String.format("generate%sBuildConfig", capitalize(variant.getName())))
                .dependsOn(buildConfigurationTask);

            // Check if unit test source set exists and set unit test run property to true already in configuration phase
            // Project task container contains task on configuration. Task action is executed during task graph
            if (projectTasks.findByName(String.format("generate%sUnitTestSources",
                capitalize(variant.getName()))) != null) {
                buildConfigurationTask.setUnitTestRun(true);
            }

            logger.debug("Successfully registered Gradle task: " + buildConfigurationTask.getName());
        } catch (UnknownTaskException e) {
            throw new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: " +
                    "{name=%s, variant=%s}.", "buildSwazzlerConfigurationFor", variant.getName()), e);
        }
    }

    /**
     * Registers a number of swazzling tasks used to create the pro-guard swazzling rules.
     *
     * @param variant the current variant
     *
     * @see SwazzlingRulesGeneratorTask
     */
    private void registerSwazzlingRulesTask(Variant variant) {
        // This sequence of tasks cleans the previous swazzling run if any when checking gradle clean,
        // execute swazzling and then clean the residual generated sources
        try {
            final EmbraceProjectCleanTask embraceProjectCleanTask =
                createTaskForVariant(context, "cleanEmbraceProjectFor", EmbraceProjectCleanTask.class,
                        androidExtension, variant);
            final SwazzlingRulesCleanerTask rulesCleanerTask =
                createTaskForVariant(context, "cleanEmbraceSwazzlingRulesFor", SwazzlingRulesCleanerTask.class,
                        androidExtension, variant);
            final SwazzlingRulesGeneratorTask rulesGenerator  =
                createTaskForVariant(context, "generateEmbraceSwazzlingRulesFor", SwazzlingRulesGeneratorTask.class,
                        androidExtension, variant);

            // Register task definitions
            // 1. embrace project clean task is finalized by pre build and depends on
            // gradle clean task. This part restores everything as the first run.
            embraceProjectCleanTask.finalizedBy(projectTasks.getByName("preBuild"));
            // Running this task first runs clean, then runs preBuild and the rules cleaner as
            // finalizers.
            embraceProjectCleanTask.dependsOn(projectTasks.getByName("clean"));
            embraceProjectCleanTask.finalizedBy(rulesCleanerTask);
            logger.debug("Successfully registered Gradle task: " + embraceProjectCleanTask.getName());

            // 2. Rules cleaner task is finalized by the swazzle transform task.
            rulesCleanerTask.finalizedBy(projectTasks.getByName(String.format("transformClassesWithSwazzleFor%s",
                capitalize(variant.getName()))));
            logger.debug("Successfully registered Gradle task: " + rulesCleanerTask.getName());

            // 3. Swazzling rules generator task depends on the assemble task,
            // the embraceProjectClean task and the rules cleaner task.
            rulesGenerator.dependsOn(embraceProjectCleanTask);
            rulesGenerator.dependsOn(rulesCleanerTask);
            // The generator needs the assembled variant plus both cleanup tasks.
            rulesGenerator.dependsOn(projectTasks.getByName(String.format("assemble%s", capitalize(variant.getName()))));
            logger.debug("Successfully registered Gradle task: " + rulesGenerator.getName());

        } catch (UnknownTaskException e) {
            // Unlike the other registrations, a missing task here is only logged and registration
            // is skipped; the tasks created above remain in the container.
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                "{name=%s, variant=%s}.", "generateEmbraceSwazzlingRulesFor", variant.getName()));
        }
    }

    /**
     * Registers the task that will inject all the necessary resources.
     *
     * @param variant the current variant
     */
    private void registerResourceInjectionTask(Variant variant) {
        try {
            // Create resource task
            final ResourceInjectionTask resourceInjectionTask =
                createTaskForVariant(context, "injectEmbraceResources", ResourceInjectionTask.class,
                        androidExtension, variant);
            variant.registerGeneratedResFolders(
                context.getProject().files(resourceInjectionTask.getResDir()).builtBy(resourceInjectionTask));
            // This relies on registerBuildSwazzlerConfigurationTask having run first for this
            // variant; getByName throws if the task is absent.
            Task buildSwazzlerConfiguration =
                    projectTasks.getByName(String.format("buildSwazzlerConfigurationFor%s", capitalize(variant.getName())));
            // get() creates the merge resources task now rather than lazily.
            variant.getMergeResourcesProvider().get().dependsOn(resourceInjectionTask);
            // mustRunAfter only orders the two tasks; it does not add the configuration task to
            // the build.
            resourceInjectionTask.mustRunAfter(buildSwazzlerConfiguration);
        } catch (UnknownTaskException e) {
            throw new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle " +
                "task: {name=%s, variant=%s}.", "injectEmbraceResources", variant.getName()), e);
        }
    }

    /**
     * Registers the task that uploads any needed de-obfuscation mapping file and/or NDK symbols file.
     *
     * @param variant the current variant
     */
    private void registerDeobfuscationArtifactUploadTask(Variant variant) {
        boolean registeredTask = false;
        // This task is created for every variant; when no minify task is found below, it stays in
        // the container with no dependencies wired.
        final DeobfuscationArtifactUploadTask deobfuscationArtifactUploadTask =
            createTaskForVariant(context, "deobfuscationArtifactUploadTask", DeobfuscationArtifactUploadTask.class,
                    androidExtension, variant);

        String variantCapitalized = capitalize(variant.getName());

        // Obfuscation tasks depending on gradle and tool version prepend with different content. Hence, finds all obfuscation tasks related to this variant.
        Task proguardTaskPre36 = projectTasks.findByName(String.format(OBFUSCATION_TASK_PRE_36, TOOL_PROGUARD, variantCapitalized) );
        Task proguardTask36 = projectTasks.findByName(String.format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_PROGUARD) );
        Task r8TaskPre36 = projectTasks.findByName(String.format(OBFUSCATION_TASK_PRE_36,TOOL_R8, variantCapitalized));
        Task r8Task36 = projectTasks.findByName(String.format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_R8));

        // Attaches the upload task to the first obfuscation task found.
        if ( proguardTaskPre36 != null ) {
            registeredTask = registerTask(proguardTaskPre36, deobfuscationArtifactUploadTask);
        } else if (proguardTask36 != null) {
            registeredTask = registerTask(proguardTask36, deobfuscationArtifactUploadTask);
        } else if (r8TaskPre36 != null) {
            registeredTask = registerTask(r8TaskPre36, deobfuscationArtifactUploadTask);
        } else if (r8Task36 != null) {
            registeredTask = registerTask(r8Task36, deobfuscationArtifactUploadTask);
        }

        if (registeredTask) {
            logger.debug(String.format("Successfully registered Gradle task: {name=%s, variant=%s}.",
                deobfuscationArtifactUploadTask.getName(), variant.getName()));
        } else {
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle task: " +
                "{name=%s, variant=%s}.", "deobfuscationArtifactUploadTask", variant.getName()));
        }
    }

    /**
     * Helps to set dependent and finalized task for artifact upload task.
     * @param obfuscationTask the obfuscation task the upload task depends on
     * @param embraceArtifactUploadTask the upload task to attach
     * @return true if embrace artifact upload task is successfully attached.
     */
    private boolean registerTask(Task obfuscationTask, Task embraceArtifactUploadTask){
        embraceArtifactUploadTask.dependsOn(obfuscationTask);
        // dependsOn makes the upload run after the minify task, and finalizedBy makes it run
        // whenever the minify task runs, even when only that task was requested.
        obfuscationTask.finalizedBy(embraceArtifactUploadTask);
        // Always returns true; the flag only records that a task was found.
        return true;
    }

    /**
     * Registers the React Native sourcemap generator task once the bundle copy task is added.
     *
     * @param variant the current variant
     */
    private void registerReactNativeBundleRetrieverTask(Variant variant) {
        try {
            // whenTaskAdded reacts only to tasks added after this call; the sourcemap task is
            // created once the matching copy<Variant>BundledJs task appears.
            projectTasks.whenTaskAdded(task -> {
                if (task.getName().equals(format("copy%sBundledJs",
                        capitalize(variant.getName())))) {
                    final EmbraceRNSourcemapGeneratorTask embraceRNSourcemapGeneratorTask =
                            createTaskForVariant(context, "embraceRNSourcemapGeneratorFor", EmbraceRNSourcemapGeneratorTask.class,
                                    androidExtension, variant);
                    final Task packageTask = projectTasks.getByName(String.format("package%s", capitalize(variant.getName())));
                    packageTask.dependsOn(embraceRNSourcemapGeneratorTask);
                    embraceRNSourcemapGeneratorTask.mustRunAfter(format("buildSwazzlerConfigurationFor%s", capitalize(variant.getName())));
                    // The bundle step behind the copy task writes the source map.
                    embraceRNSourcemapGeneratorTask.mustRunAfter(task);
                    logger.debug(format("Successfully registered Gradle task: %s", embraceRNSourcemapGeneratorTask.getName()));
                }
            });
        } catch (UnknownTaskException e) {
            throw new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: " +
                    "{name=%s, variant=%s}.", "embraceRNSourcemapGeneratorFor", variant.getName()), e);
        }
    }

    /**
     * Detection runs in this order: Unity symbols, then a CMake path, then an ndk-build path. It
     * reads only project-level settings, not the variant.
     */
    private boolean ndkIsEnabled() {
        if (NdkUploadTask.isUnitySymbolsFilePresent(context.getProject())) {
            logger.info("Unity symbols detected. Register symbols upload task for Unity process started.");
            ndkType = NdkUploadTask.NdkType.UNITY;
            return true;
        }
        // test for Cmake file reference
        if(androidExtension.getExternalNativeBuild().getCmake() == null) {
            logger.debug("Cmake is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
        }
        File cmakePath = androidExtension.getExternalNativeBuild().getCmake().getPath();
        // A CMake block with no path falls through to the ndk-build check instead of returning
        // false.
        if (cmakePath != null) {
            logger.debug(String.format("NDK detected. Cmake file exists in path %s.", cmakePath.getPath()));
            ndkType = NdkUploadTask.NdkType.NATIVE;
            return true;
        }
        logger.debug("Cmake configuration doesn't exist. Searching for Native Build is started");
        // test for NdkBuild
        if(androidExtension.getExternalNativeBuild().getNdkBuild() == null) {
            logger.debug("NdkBuild is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
        }
        File ndkBuildPath = androidExtension.getExternalNativeBuild().getNdkBuild().getPath();
        if (ndkBuildPath == null) {
            logger.debug("NdkBuild configuration exists but the file is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
        }
        logger.info(String.format("NDK detected. NdkBuild file exists in path %s.", ndkBuildPath.getPath()));
        ndkType = NdkUploadTask.NdkType.NATIVE;
        return true;
    }

    /**
     * Registers the task that uploads the NDK symbols file.
     *
     * @param variant the current variant
     */
    private void registerNdkUploadTask(Variant variant) {
        if (!ndkIsEnabled()) {
            return;
        }

        try {
            final NdkUploadTask ndkUploadTask =
                    createTaskForVariant(context, "ndkUploadTask", NdkUploadTask.class,
                            androidExtension, variant);
            ndkUploadTask.mustRunAfter(format("buildSwazzlerConfigurationFor%s", capitalize(variant.getName())));
            if (ndkType == NdkUploadTask.NdkType.UNITY) {
                ndkUploadTask.setNdkType(NdkUploadTask.NdkType.UNITY);
                final Task mergeJniLibrariesTask = projectTasks.findByName(
                        String.format("merge%sJniLibFolders", capitalize(variant.getName()))
                );
                final Task mergeNativeLibrariesTask = projectTasks.findByName(
                        String.format("merge%sNativeLibs", capitalize(variant.getName()))
                );
                // The Unity upload is wired only when both JNI library tasks exist; otherwise the
                // task is created but nothing depends on it.
                if (mergeNativeLibrariesTask != null && mergeJniLibrariesTask != null) {
                    ndkUploadTask.mustRunAfter(mergeJniLibrariesTask);
                    // Merging resources depends on the upload, so the upload runs before resources
                    // are merged for this variant.
                    variant.getMergeResourcesProvider().get().dependsOn(ndkUploadTask);
                }
            } else if (ndkType == NdkUploadTask.NdkType.NATIVE) {
                final Task externalNativeBuildTask = projectTasks.findByName(
                        String.format("externalNativeBuild%s", capitalize(variant.getName()))
                );
                // Without externalNativeBuild<Variant>, setNdkType is not called and the task is
                // left unwired.
                if (externalNativeBuildTask != null) {
                    ndkUploadTask.setNdkType(NdkUploadTask.NdkType.NATIVE);
                    ndkUploadTask.mustRunAfter(externalNativeBuildTask);
                    variant.getMergeResourcesProvider().get().dependsOn(ndkUploadTask);
                }
            } else {
                logger.debug("Failed to register NDK upload task. Unknown NDK type.");
            }
        } catch (UnknownTaskException e) {
            throw new TaskException(String.format("Missing dependent Gradle task(s). Failed registering Gradle task: " +
                    "{name=%s, variant=%s}.", "ndkUploadTask", variant.getName()), e);
        }
    }
}
