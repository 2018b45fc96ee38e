/*
 * Resolves the swazzler settings used during the build: three force flags, regular-expression skip
 * lists for jars and classes, and the lowercased names of variants where swazzling is turned off.
 * buildFrom prefers a deprecated swazzler-config.json under src/main, which supplies only the
 * flags. Otherwise it reads the swazzler extension, and it falls back to ofDefault on any
 * exception. The disabled-variant set is handed to the new instance empty and is filled by an
 * afterEvaluate callback that checks each application variant's build type and product flavors for
 * a disableSwazzling property. Skip patterns are compiled on the first query and reused for later
 * ones.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ReadOnlyBaseConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.GroovyHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;

public class SwazzlerConfiguration {

    private static final Logger logger = Logger.newLogger(SwazzlerConfiguration.class);

    private static final String PROPERTY_KEY_ANDROID = "android";
    /**
     * Used when neither the JSON file nor the extension supplies a flag, and by the getters when a
     * stored flag is null.
     */
    private static final Boolean DEFAULT_FORCE_INCREMENTAL_OVERWRITE = false;
    private static final Boolean DEFAULT_FORCE_OKHTTP_INJECTION = false;
    private static final Boolean DEFAULT_FORCE_VOLLEY_INJECTION = false;

    /**
     * These static defaults are single shared objects, handed to every instance that falls back to
     * them.
     */
    private static final List<String> DEFAULT_JAR_SKIP_LIST = new ArrayList<>();
    private static final List<String> DEFAULT_CLASS_SKIP_LIST = new ArrayList<>();
    private static final Set<String> DEFAULT_DISABLED_SWAZZLING_VARIANTS = new HashSet<>();
    private static final String PROPERTY_KEY_DISABLE_SWAZZLING = "disableSwazzling";

    /**
     * Boxed so the JSON path can store null for keys absent from the file; the getters turn null
     * into the defaults.
     */
    private final Boolean forceIncrementalOverwrite;
    private final Boolean forceOkHttpWrapperInjection;
    private final Boolean forceVolleyWrapperInjection;
    private final List<String> jarSkipList;
    private final List<String> classSkipList;
    private final Set<String> disabledSwazzlingVariants;
    /**
     * Compiled lazily from the matching string list and cached for the life of the instance.
     */
    private List<Pattern> jarSkipPatterns;
    private List<Pattern> classSkipPatterns;

    private SwazzlerConfiguration(Boolean forceIncrementalOverwrite,
            Boolean forceOkHttpWrapperInjection,
            Boolean forceVolleyWrapperInjection,
            List<String> jarSkipList,
            List<String> classSkipList,
            Set<String> disabledSwazzlingVariants) {
        this.forceIncrementalOverwrite = forceIncrementalOverwrite;
        this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
        this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
        this.jarSkipList = jarSkipList;
        this.classSkipList = classSkipList;
        this.disabledSwazzlingVariants = disabledSwazzlingVariants;
    }

    public static SwazzlerConfiguration buildFrom(Project project,
                                                  SwazzlerExtension swazzlerExtension) {
        try {
            // Shared with the returned instance, so variant names added when the callback runs
            // become visible through isSwazzlingDisabledForVariant without rebuilding the
            // configuration.
            final Set<String> disabledSwazzlingVariants = new HashSet<>();

            // Exceptions thrown inside this callback happen when it runs, outside the surrounding
            // try, so they do not trigger the default fallback below.
            project.afterEvaluate(evaluatedProject -> {
                // Only application projects are inspected; for other projects the set stays empty.
                // Names are stored lowercased to match the lookup in
                // isSwazzlingDisabledForVariant.
                if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
                    ((AppExtension) project.getProperties().get(PROPERTY_KEY_ANDROID))
                            .getApplicationVariants()
                            .forEach(variant -> {
                                if (shouldDisableSwazzlingForVariant(variant)) {
                                    disabledSwazzlingVariants.add(variant.getName().toLowerCase());
                                    logger.info(String.format("{%s} variant has swazzler disabled", variant.getName()));
                                }
                            });
                }
            });

            SwazzleJsonConfiguration swazzleJsonConfiguration =
                    SwazzleJsonConfiguration.getConfiguration(project);

            if (swazzleJsonConfiguration != null) {
                logger.info("Swazzler configuration using swazzler-config.json is deprecated.\n"
                        + "Visit embrace.io for more information.");

                // The JSON file supplies only the three flags, and its absent keys arrive as null.
                // Skip lists come from the defaults here, so the extension's skip lists are
                // ignored whenever the file is found.
                return new SwazzlerConfiguration(
                        swazzleJsonConfiguration.forceIncrementalOverwrite,
                        swazzleJsonConfiguration.forceOkHttpWrapperInjection,
                        swazzleJsonConfiguration.forceVolleyWrapperInjection,
                        DEFAULT_JAR_SKIP_LIST,
                        DEFAULT_CLASS_SKIP_LIST,
                        disabledSwazzlingVariants);
            } else {
                // getOrElse falls back to the default whenever the extension property has no value
                // set.
                return new SwazzlerConfiguration(
                        swazzlerExtension.getForceIncrementalOverwrite().getOrElse(DEFAULT_FORCE_INCREMENTAL_OVERWRITE),
                        swazzlerExtension.getForceOkHttpWrapperInjection().getOrElse(DEFAULT_FORCE_OKHTTP_INJECTION),
                        swazzlerExtension.getForceVolleyWrapperInjection().getOrElse(DEFAULT_FORCE_VOLLEY_INJECTION),
                        swazzlerExtension.getJarSkipList().getOrElse(DEFAULT_JAR_SKIP_LIST),
                        swazzlerExtension.getClassSkipList().getOrElse(DEFAULT_CLASS_SKIP_LIST),
                        disabledSwazzlingVariants);
            }
        } catch (Exception e) {
            // Any exception from the JSON file or the extension ends here. The callback registered
            // above still fills its local set, but that set is discarded, so the default instance
            // reports no disabled variants.
            logger.info("There was an error loading the Swazzler configuration.\n"
                    + "Falling back to default logic.");
            return SwazzlerConfiguration.ofDefault();
        }
    }

    /**
     * All flags false, empty skip lists and no disabled variants; buildFrom uses it on failure and
     * Context uses it before evaluation.
     */
    public static SwazzlerConfiguration ofDefault() {
        return new SwazzlerConfiguration(
                DEFAULT_FORCE_INCREMENTAL_OVERWRITE,
                DEFAULT_FORCE_OKHTTP_INJECTION,
                DEFAULT_FORCE_VOLLEY_INJECTION,
                DEFAULT_JAR_SKIP_LIST,
                DEFAULT_CLASS_SKIP_LIST,
                DEFAULT_DISABLED_SWAZZLING_VARIANTS);
    }

    /**
     * True when the build type or any product flavor sets disableSwazzling to true, and anyMatch
     * stops at the first flavor that does. Example: with the build type unset and flavors free
     * (false) and paid (true), the result is true.
     */
    private static Boolean shouldDisableSwazzlingForVariant(ApplicationVariant applicationVariant) {
        return isSwazzlingDisabledFor((ReadOnlyBaseConfig) applicationVariant.getBuildType()) ||
                applicationVariant
                        .getProductFlavors()
                        .stream()
                        .anyMatch(productFlavor -> isSwazzlingDisabledFor((ReadOnlyBaseConfig) productFlavor));
    }

    /**
     * Returns false when the property is absent and also when reading it throws. A null value is
     * unboxed into the boolean return, which raises NullPointerException, and the catch turns that
     * into false.
     */
    private static boolean isSwazzlingDisabledFor(ReadOnlyBaseConfig config) {
        try {
            if (!config.hasProperty(PROPERTY_KEY_DISABLE_SWAZZLING)) {
                return false;
            }

            return GroovyHelper.getProperty(config, PROPERTY_KEY_DISABLE_SWAZZLING, Boolean.class);
        } catch (Exception ex) {
            logger.info(String.format("Failed loading value for %s for %s",
                    PROPERTY_KEY_DISABLE_SWAZZLING,
                    config.getName()),
                    ex);
            return false;
        }
    }

    /**
     * Case-insensitive because the argument is lowercased like the stored names, so FreeDebug and
     * freedebug give the same answer.
     */
    public boolean isSwazzlingDisabledForVariant(String variantName) {
        return disabledSwazzlingVariants.contains(variantName.toLowerCase());
    }

    public List<String> getClassSkipList() {
        return classSkipList;
    }

    /**
     * A null flag, possible on the JSON path, reads as the default false.
     */
    public boolean isForceIncrementalOverwrite() {
        return forceIncrementalOverwrite != null ?
                forceIncrementalOverwrite :
                DEFAULT_FORCE_INCREMENTAL_OVERWRITE;
    }

    public boolean isForceOkHttpWrapperInjection() {
        return forceOkHttpWrapperInjection != null ?
                forceOkHttpWrapperInjection :
                DEFAULT_FORCE_OKHTTP_INJECTION;
    }

    public boolean isForceVolleyWrapperInjection() {
        return forceVolleyWrapperInjection != null ?
                forceVolleyWrapperInjection :
                DEFAULT_FORCE_VOLLEY_INJECTION;
    }

    /**
     * find matches anywhere in the string, so the regex okhttp skips any jar whose path contains
     * okhttp; anchor with ^ or $ to narrow it. The method returns at the first matching pattern,
     * and an invalid regex throws PatternSyntaxException on the first call.
     */
    public boolean shouldSkipSwazzlingJar(String jar) {
        if (jarSkipPatterns == null) {
            jarSkipPatterns = buildPatternListOfRegex(jarSkipList, "jar");
        }

        for (Pattern pattern : jarSkipPatterns) {
            if (pattern.matcher(jar).find()) {
                logger.info(String.format("Skipping swazzling for {jar=%s} since it matched {regex=%s}",
                        jar,
                        pattern.pattern()));
                return true;
            }
        }

        return false;
    }

    /**
     * Same rules as shouldSkipSwazzlingJar, applied to the fully qualified class name: the regex
     * ^my\.app\.internal\. skips every class in that package and its subpackages.
     */
    public boolean shouldSkipSwazzlingClass(String fullyQualifiedClassName) {
        if (classSkipPatterns == null) {
            classSkipPatterns = buildPatternListOfRegex(classSkipList, "class");
        }

        for (Pattern pattern : classSkipPatterns) {
            if (pattern.matcher(fullyQualifiedClassName).find()) {
                logger.info(String.format("Skipping swazzling for {class=%s} since it matched {regex=%s}",
                        fullyQualifiedClassName,
                        pattern.pattern()));
                return true;
            }
        }

        return false;
    }

    /**
     * Compiles the patterns in list order, logging each one, so matching tries them in the order
     * they were configured. An empty list yields no patterns, and then nothing is skipped.
     */
    private List<Pattern> buildPatternListOfRegex(List<String> regexList, String regexType) {
        List<Pattern> compiledPatterns = new ArrayList<>();

        for (String regex : regexList) {
            logger.info(String.format("Found %s {%s} regex to skip swazzling ", regexType, regex));
            compiledPatterns.add(Pattern.compile(regex));
        }
        return compiledPatterns;
    }

    // Builds a configuration from a file named swazzler-config.json provided by developers
    private static class SwazzleJsonConfiguration {

        private static final Logger logger = Logger.newLogger(SwazzleJsonConfiguration.class);

        private static final String SWAZZLER_CONFIG_FILE_NAME = "swazzler-config.json";

        private Boolean forceIncrementalOverwrite;
        private Boolean forceOkHttpWrapperInjection;
        private Boolean forceVolleyWrapperInjection;

        private SwazzleJsonConfiguration(Boolean forceIncrementalOverwrite,
                                         Boolean forceOkHttpWrapperInjection,
                                         Boolean forceVolleyWrapperInjection) {
            this.forceIncrementalOverwrite = forceIncrementalOverwrite;
            this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
            this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
        }

        /**
         * Returns null when the file is missing or reading it fails with IOException or
         * NullPointerException, which makes buildFrom use the extension instead. Other failures,
         * such as malformed JSON or the SwazzlerException thrown by the deserializer, propagate to
         * buildFrom, which then returns the defaults.
         */
        public static SwazzleJsonConfiguration getConfiguration(Project project) {
            Validate.notNull(project, "Project is null.");

            File configFile = getConfigFile(project);
            if (configFile != null) {
                // try-with-resources closes the reader, and with it the FileReader, on every path
                // out of this block.
                try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
                    SwazzleJsonConfiguration swazzleConfiguration =
                            new GsonBuilder()
                                    .registerTypeAdapter(SwazzleJsonConfiguration.class,
                                            new SwazzleJsonConfigurationDeserializer())
                                    .create()
                                    .fromJson(reader, SwazzleJsonConfiguration.class);
                    logger.info(String.format("Custom Swazzle configuration found at {%s}.",
                            configFile.getPath()));

                    return swazzleConfiguration;
                } catch (IOException | NullPointerException e) {
                    logger.error(
                            String.format("Failed to build swazzle configuration from file {%s}.",
                                    configFile.getPath()),
                            e);
                }
            }

            return null;
        }


        /**
         * Looks only at <projectDir>/src/main/swazzler-config.json and returns null unless both
         * the src/main directory and the file exist.
         */
        private static File getConfigFile(Project project) {
            String defaultProjectDirPath =
                    String.format("%s/src/main", project.getProjectDir().getPath());

            if (new File(defaultProjectDirPath).exists()) {
                File file = new File(
                        String.format("%s/%s", defaultProjectDirPath, SWAZZLER_CONFIG_FILE_NAME));

                return file.exists() ? file : null;
            }

            return null;
        }

        public static class SwazzleJsonConfigurationDeserializer
                implements JsonDeserializer<SwazzleJsonConfiguration> {

            private static final String FORCE_INCREMENTAL_OVERWRITE_KEY =
                    "force_incremental_overwrite";
            private static final String FORCE_OKHTTP_WRAPPER_INJECTION =
                    "force_okhttp_wrapper_injection";
            private static final String FORCE_VOLLEY_WRAPPER_INJECTION =
                    "force_volley_wrapper_injection";

            /**
             * Each key is optional and leaves its flag null when absent. getAsBoolean parses
             * string values, so "true" gives true and any other string gives false. A value it
             * cannot convert, such as a nested object or JSON null, throws and is wrapped in
             * SwazzlerException. A top-level value that is not an object fails at getAsJsonObject,
             * before the try is reached.
             */
            @Override
            public SwazzleJsonConfiguration deserialize(JsonElement json,
                                                        Type typeOfT,
                                                        JsonDeserializationContext context)
                    throws JsonParseException {
                JsonObject jsonObject = json.getAsJsonObject();
                Boolean forceIncrementalOverwrite = null;
                Boolean forceOkHttpWrapperInjection = null;
                Boolean forceVolleyWrapperInjection = null;

                try {
                    if (jsonObject.has(FORCE_INCREMENTAL_OVERWRITE_KEY)) {
                        forceIncrementalOverwrite =
                                jsonObject.get(FORCE_INCREMENTAL_OVERWRITE_KEY)
                                        .getAsBoolean();
                    }

                    if (jsonObject.has(FORCE_OKHTTP_WRAPPER_INJECTION)) {
                        forceOkHttpWrapperInjection = jsonObject.get(FORCE_OKHTTP_WRAPPER_INJECTION)
                                .getAsBoolean();
                    }

                    if (jsonObject.has(FORCE_VOLLEY_WRAPPER_INJECTION)) {
                        forceVolleyWrapperInjection =
                                jsonObject.get(FORCE_VOLLEY_WRAPPER_INJECTION)
                                        .getAsBoolean();
                    }
                } catch (Exception e) {
                    throw new SwazzlerException(
                            "An error occurred when tried to read Swazzle configuration file.",
                            e);
                }

                return new SwazzleJsonConfiguration(
                        forceIncrementalOverwrite,
                        forceOkHttpWrapperInjection,
                        forceVolleyWrapperInjection);
            }
        }
    }


}
