/*
 * Persists the acknowledged account uuids as JSON in the Fabric config folder. load reads the file
 * once. acknowledge and unacknowledge change the in-memory set and rewrite the whole file only
 * when membership really changed, so a repeated call costs no write. A missing, unreadable or
 * malformed file yields an empty store instead of failing, and a failed write is only logged,
 * leaving memory ahead of disk. The instance methods synchronize on the store, so callers on
 * different threads see one consistent set.
 */
package com.rendavik.vigia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** Contas reconhecidas via /vigia ack: nao entram mais nos alertas de outras contas. */
public final class VigiaAcknowledgedStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("vigia-acknowledged.json");

    private static final class Data {
        /**
         * Insertion order is kept, so all() lists accounts in the order they were acknowledged.
         */
        Set<String> acknowledged = new LinkedHashSet<>();
    }

    private final Data data;

    private VigiaAcknowledgedStore(Data data) {
        this.data = data;
    }

    public static synchronized VigiaAcknowledgedStore load() {
        try {
            if (Files.exists(PATH)) {
                Data parsed = GSON.fromJson(Files.readString(PATH), Data.class);
                // A file holding only JSON null parses to null, hence the empty fallback.
                return new VigiaAcknowledgedStore(parsed != null ? parsed : new Data());
            }
        } catch (IOException | JsonParseException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao ler lista de ack, comecando vazia.", e);
        }
        return new VigiaAcknowledgedStore(new Data());
    }

    private synchronized void save() {
        try {
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(data));
        } catch (IOException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao salvar lista de ack.", e);
        }
    }

    public synchronized void acknowledge(String uuid) {
        if (data.acknowledged.add(uuid)) save();
    }

    /** Devolve true se a conta estava reconhecida. */
    public synchronized boolean unacknowledge(String uuid) {
        boolean removed = data.acknowledged.remove(uuid);
        if (removed) save();
        return removed;
    }

    public synchronized boolean isAcknowledged(String uuid) {
        return data.acknowledged.contains(uuid);
    }

    public synchronized List<String> all() {
        return List.copyOf(data.acknowledged);
    }
}
