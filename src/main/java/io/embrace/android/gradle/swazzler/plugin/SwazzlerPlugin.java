package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * This class is equivalent to "main" operation of the plugin. It essentially does the following:
 *
 * <ol>
 *     <li>Prepares and link a all relevant tasks into the gradle project according to the project variants.</li>
 *     <li>Setup external dependencies into the gradle script's build process.</li>
 *     <li>Establishes and register Swazzle transform.</li>
 * </ol>
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    /**
     * Default configuration file, which should be in classpath within plugin jar
     */
    private static final String CONFIG_DEFAULT_FILE     = "/config/default.yaml";
    private static final String PROPERTY_KEY_ANDROID    = "android";

    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    @Override
    public void apply(Project project) throws SwazzlerException {
        logger.info("Linking Embrace.io swazzling operations into build process.");

        Context context = null;
        try {
            // Prepare default configuration
            ConfigStore configStore = new ConfigStore();
            // Defaults come from a YAML file on the plugin's classpath and are loaded before
            // anything else uses the context.
            configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));

            context = new Context(configStore, project);

            logger.info("Registering the project evaluation listener.");
            // The listener runs on later project evaluation callbacks, after apply returns, and
            // uses the same context.
            project.getGradle().addProjectEvaluationListener(new SwazzlerProjectEvaluationListener(context));
            logger.info("Successfully registered project evaluation listener.");

            // Register all needed dependency resolver
            logger.info("Registering dependency resolvers.");
            DependencyManager dependencyManager = new DependencyManager(context);
            dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(context));
            dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(context));
            dependencyManager.addDependencyResolver(new VolleyDependencyResolver(context));
            project.getGradle().addListener(dependencyManager);
            logger.info("Successfully registered dependency resolvers.");

            // Install swazzle transform
            logger.info("Registering Swazzle transform.");
            // The Android plugin must already be applied: a missing "android" property gives null
            // here, and the NullPointerException is wrapped below. The cast also fails for a value
            // that is not a BaseExtension.
            final BaseExtension androidExtension = (BaseExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
            androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
            logger.info("Successfully registered Swazzle transform.");

            // Register tasks only if the android application plugin is applied
            if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
                logger.info("Executing task registration actions.");
                final AppExtension androidAppExtension = (AppExtension) androidExtension;
                // all() runs the action for variants already present and again for each variant
                // added later.
                androidAppExtension.getApplicationVariants().all(
                    new TaskRegistrationAction<>(context, androidAppExtension)
                );
                logger.info("Successfully completed task registration.");
            }

            logger.info("Successfully linked Embrace.io swazzling operations into build process.");

        } catch (Exception e) {
            // Every failure, including runtime ones, is rethrown as SwazzlerException, so the
            // build stops during configuration.
            final SwazzlerException exception = new SwazzlerException(
                "An exception was thrown while establishing the swazzler process.", e);
            // Failures before the context exists, such as loading the default YAML, are rethrown
            // without being sent to Sentry.
            if (context != null) {
                // Report to Sentry only once the context has been established
                Sentry.newInstance(context).sendException(exception);
            }
            throw exception;
        }
    }
}
