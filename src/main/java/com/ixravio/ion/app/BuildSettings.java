package com.ixravio.ion.app;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings the build ships in the asset {@code buildsettings.json}: plain values, and for
 * each environment (production, nonProduction) its base URL and the URL of every region.
 */
public class BuildSettings {

    private static final String FILE_NAME = "buildsettings.json";

    private final JsonObject settings;
    private final Environments environments;

    public BuildSettings(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(FILE_NAME), StandardCharsets.UTF_8)) {
            settings = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read assets/" + FILE_NAME, e);
        }
        environments = new Environments(settings.getAsJsonObject("environments"));
    }

    /**
     * @return the value of a top level setting as text, or null when it is absent
     */
    public String getValue(String key) {
        JsonElement value = settings.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    /**
     * @return the server root URL of the environment, or null when the environment has none
     */
    public String getDefaultBaseUrl(boolean isProduction) {
        JsonObject environment = environments.get(isProduction);
        JsonElement url = environment == null ? null : environment.get("baseUrl");
        return url == null ? null : url.getAsString();
    }

    public Environments getEnvironments() {
        return environments;
    }

    /**
     * The region URLs of the production and non-production environments.
     */
    public static class Environments {

        private final JsonObject environments;

        Environments(JsonObject environments) {
            this.environments = environments == null ? new JsonObject() : environments;
        }

        private JsonObject get(boolean isProduction) {
            return environments.getAsJsonObject(isProduction ? "production" : "nonProduction");
        }

        /**
         * @return the URL of the region, or null when the environment has no such region
         */
        public String getRegionUrl(boolean isProduction, String regionId) {
            return getEnvironmentUrls(isProduction).get(regionId);
        }

        /**
         * @return region ID to URL, for every region of the environment
         */
        public Map<String, String> getEnvironmentUrls(boolean isProduction) {
            Map<String, String> urls = new HashMap<>();
            JsonObject environment = get(isProduction);
            JsonObject regions = environment == null ? null : environment.getAsJsonObject("regions");
            if (regions != null) {
                for (Map.Entry<String, JsonElement> region : regions.entrySet()) {
                    urls.put(region.getKey(), region.getValue().getAsString());
                }
            }
            return urls;
        }
    }
}
