/*
 * Keeps Embrace settings for each Android build variant in a concurrent map keyed by variant name,
 * and builds those settings from JSON through a Gson deserializer. A caller parses a
 * VariantConfiguration with the deserializer, stores it with setConfiguration, and later reads it
 * back with getConfigurationByVariant, which returns null for any variant name never set.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class EmbraceVariantsConfig {

    /**
     * Used when the JSON has no ndk_enabled key.
     */
    public static final Boolean NDK_ENABLED_DEFAULT = false;

    /**
     * Keyed by variant name, so a second put for the same name replaces the first;
     * ConcurrentHashMap rejects a null configuration with a NullPointerException.
     */
    private final ConcurrentHashMap<String, VariantConfiguration> configurations = new ConcurrentHashMap<>();

    public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
        configurations.put(variant.getName(), configuration);
    }

    public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
        return configurations.get(variant.getName());
    }


    public static class VariantConfiguration {
        private String appId;
        private String apiToken;
        private boolean ndkEnabled;
        /**
         * Holds the sdk_config object serialized back to JSON text, or null when the key is
         * absent.
         */
        private String sdkConfig;

        public VariantConfiguration(String appId, String apiToken, boolean ndkEnabled, String sdkConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.ndkEnabled = ndkEnabled;
            this.sdkConfig = sdkConfig;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        public String getSdkConfig() { return sdkConfig; }

    }

    public static class VariantConfigurationDeserializer implements JsonDeserializer<VariantConfiguration> {

        private static final String JSON_APP_ID_KEY = "app_id";
        private static final String JSON_API_TOKEN_KEY = "api_token";
        private static final String JSON_SDK_CONFIG_KEY = "sdk_config";
        private static final String JSON_NDK_ENABLED_KEY = "ndk_enabled";

        @Override
        public VariantConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Runs before the try, so a JSON root that is not an object fails without being
            // wrapped in SwazzlerException.
            JsonObject jsonObject = json.getAsJsonObject();
            String appId = null, apiToken = null;
            boolean ndkEnabled = NDK_ENABLED_DEFAULT;
            String sdkConfig = null;
            // Absent keys leave their null or default value; a key of the wrong shape, such as
            // sdk_config given as a string, throws and is rewrapped below.
            try {
                if(jsonObject.has(JSON_APP_ID_KEY)) {
                    appId = jsonObject.get(JSON_APP_ID_KEY).getAsString();
                }
                if(jsonObject.has(JSON_API_TOKEN_KEY)) {
                    apiToken = jsonObject.get(JSON_API_TOKEN_KEY).getAsString();
                }
                if(jsonObject.has(JSON_NDK_ENABLED_KEY)) {
                    ndkEnabled = jsonObject.get(JSON_NDK_ENABLED_KEY).getAsBoolean();
                }
                if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                    // toString yields compact JSON text, so nested settings pass through unparsed.
                    sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString();
                }
            } catch (Exception e) {
                throw new SwazzlerException("An error occurred when tried to read Embrace config file.", e);
            }

            return new VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig);
        }
    }
}
