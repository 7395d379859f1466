/*
 * Stand-in for the game's translator: like the game, it reads each mod's
 * assets/<mod id>/lang/en_us.json (mod ids from the fabric.mod.json files on the classpath).
 */
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike the game, which follows the chosen language and reloads with resource packs, this stub
 * reads only the en_us files, once, on the first lookup.
 */
public final class I18n {
    private static Map<String, String> language;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        return String.format(Locale.ROOT, language().getOrDefault(key, key), args);
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> all = new HashMap<>();
            ClassLoader loader = I18n.class.getClassLoader();
            try {
                for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                    String id = read(mod.openStream()).get("id").getAsString();
                    InputStream lang = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json");
                    if (lang != null) {
                        for (Map.Entry<String, JsonElement> e : read(lang).entrySet()) {
                            all.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            language = all;
        }
        return language;
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
