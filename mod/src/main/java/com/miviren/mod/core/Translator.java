package com.miviren.mod.core;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/** Turns a lang key and its arguments into text; the game layer passes the game's own translator. */
@FunctionalInterface
public interface Translator {
    /** The mod's own English text, from {@code assets/miviren/lang/en_us.json}; an unknown key stands for itself. */
    Translator ENGLISH = english();

    String tr(String key, Object... args);

    private static Translator english() {
        Map<String, String> patterns;
        try (Reader in = new InputStreamReader(
                Translator.class.getResourceAsStream("/assets/miviren/lang/en_us.json"), StandardCharsets.UTF_8)) {
            patterns = new Gson().fromJson(in, new TypeToken<Map<String, String>>() { });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (key, args) -> String.format(Locale.ROOT, patterns.getOrDefault(key, key), args);
    }
}
