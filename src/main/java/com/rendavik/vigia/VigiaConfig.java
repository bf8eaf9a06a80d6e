package com.rendavik.vigia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class VigiaConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("vigia-config.json");

    /** Webhook do Discord pros alertas; em branco, nada e enviado. */
    public String discordWebhookUrl = "";
    /** Expulsa quem nao reportar o mod em requireModTimeoutSeconds. */
    public boolean requireMod = false;
    public int requireModTimeoutSeconds = 30;
    public String requireModMessage = "Este servidor exige o mod Vigia instalado.";

    /** Le a config; se o arquivo nao existe, grava um com os padroes pra ser editado. */
    public static synchronized VigiaConfig load() {
        try {
            if (Files.exists(PATH)) {
                VigiaConfig parsed = GSON.fromJson(Files.readString(PATH), VigiaConfig.class);
                return parsed != null ? parsed : new VigiaConfig();
            }
            VigiaConfig defaults = new VigiaConfig();
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(defaults));
            return defaults;
        } catch (IOException | JsonParseException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao ler config, usando os padroes.", e);
        }
        return new VigiaConfig();
    }
}
