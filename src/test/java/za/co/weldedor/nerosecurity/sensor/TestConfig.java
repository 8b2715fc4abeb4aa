package za.co.weldedor.nerosecurity.sensor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import za.co.weldedor.nerolandcore.config.ConfigManager;
import za.co.weldedor.nerosecurity.TestHost;

/** Edits the test world's config/nerosecurity.json as an admin would, then has it read again. */
public final class TestConfig {
    private TestConfig() {
    }

    public static void set(TestHost host, String key, Object value) {
        Path file = host.folder.resolve("config/nerosecurity.json");
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            json.add(key, new Gson().toJsonTree(value));
            Files.writeString(file, json.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConfigManager.reload();
    }
}
