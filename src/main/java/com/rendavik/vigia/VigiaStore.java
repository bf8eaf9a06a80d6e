package com.rendavik.vigia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class VigiaStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("vigia-store.json");
    private static final int MAX_ENTRIES_PER_KEY = 200;

    public record KnownPlayer(String uuid, String name, String firstSeen) {}

    public enum Signal {
        IP,
        GUID,
        HW
    }

    public record RelatedAccount(KnownPlayer player, Set<Signal> signals) {}

    private static final class Data {
        Map<String, List<KnownPlayer>> byIp = new LinkedHashMap<>();
        Map<String, List<KnownPlayer>> byGuid = new LinkedHashMap<>();
        Map<String, List<KnownPlayer>> byHw = new LinkedHashMap<>();
    }

    private final Data data;

    private VigiaStore(Data data) {
        this.data = data;
    }

    public static synchronized VigiaStore load() {
        try {
            if (Files.exists(PATH)) {
                String json = Files.readString(PATH);
                Data parsed = GSON.fromJson(json, Data.class);
                return new VigiaStore(parsed != null ? parsed : new Data());
            }
        } catch (IOException | JsonParseException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao ler store, comecando vazio.", e);
        }
        return new VigiaStore(new Data());
    }

    private synchronized void save() {
        try {
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(data));
        } catch (IOException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao salvar store.", e);
        }
    }

    /**
     * Apaga todo o historico acumulado (ips/guids/hwhashes). Nao mexe na config
     * nem nas listas de ack/approve. Usado pelo comando /vigia clear.
     */
    public synchronized void clearAll() {
        data.byIp.clear();
        data.byGuid.clear();
        data.byHw.clear();
        save();
        VigiaMod.LOGGER.info("[VIGIA] Historico de joins (vigia-store.json) foi limpo.");
    }

    /**
     * Registra um join e devolve as OUTRAS contas (de uuid diferente) que ja foram
     * vistas naquele mesmo ip/guid/hw no passado. Se o mesmo uuid ja tinha sido
     * visto antes naquele mesmo sinal, esse join nao conta como "outra conta".
     */
    public synchronized List<KnownPlayer> recordAndFindOtherAccountsByIp(String ip, String uuid, String name) {
        return recordAndFind(data.byIp, ip, uuid, name);
    }

    public synchronized List<KnownPlayer> recordAndFindOtherAccountsByGuid(String guidHash, String uuid, String name) {
        return recordAndFind(data.byGuid, guidHash, uuid, name);
    }

    public synchronized List<KnownPlayer> recordAndFindOtherAccountsByHw(String hwHash, String uuid, String name) {
        return recordAndFind(data.byHw, hwHash, uuid, name);
    }

    /**
     * Procura em todo o historico (byIp/byGuid/byHw) por outros uuids que
     * compartilharam pelo menos um sinal (ip, guid ou hwid) com o uuid dado.
     *
     * Diferente do recordAndFindOtherAccounts*, isso NAO registra nada nem
     * depende de um join acontecendo agora — e uma consulta pura, pra
     * investigacao manual via comando. Tambem continua achando matches por
     * hwid mesmo se o ip mudou (vpn, operadora, etc).
     */
    public synchronized List<RelatedAccount> findRelated(String uuid) {
        Map<String, KnownPlayer> playerByUuid = new LinkedHashMap<>();
        Map<String, EnumSet<Signal>> signalsByUuid = new LinkedHashMap<>();

        collectRelated(data.byIp, uuid, Signal.IP, playerByUuid, signalsByUuid);
        collectRelated(data.byGuid, uuid, Signal.GUID, playerByUuid, signalsByUuid);
        collectRelated(data.byHw, uuid, Signal.HW, playerByUuid, signalsByUuid);

        List<RelatedAccount> result = new ArrayList<>();
        for (Map.Entry<String, KnownPlayer> entry : playerByUuid.entrySet()) {
            result.add(new RelatedAccount(entry.getValue(), signalsByUuid.get(entry.getKey())));
        }
        return result;
    }

    private void collectRelated(
            Map<String, List<KnownPlayer>> map,
            String uuid,
            Signal signal,
            Map<String, KnownPlayer> playerByUuid,
            Map<String, EnumSet<Signal>> signalsByUuid
    ) {
        for (List<KnownPlayer> known : map.values()) {
            boolean containsTarget = known.stream().anyMatch(p -> p.uuid().equals(uuid));
            if (!containsTarget) continue;

            for (KnownPlayer p : known) {
                if (p.uuid().equals(uuid)) continue;
                playerByUuid.put(p.uuid(), p);
                signalsByUuid.computeIfAbsent(p.uuid(), k -> EnumSet.noneOf(Signal.class)).add(signal);
            }
        }
    }

    private List<KnownPlayer> recordAndFind(Map<String, List<KnownPlayer>> map, String key, String uuid, String name) {
        List<KnownPlayer> known = map.computeIfAbsent(key, k -> new ArrayList<>());

        List<KnownPlayer> others = known.stream()
                .filter(p -> !p.uuid().equals(uuid))
                .toList();

        boolean alreadyRecorded = known.stream().anyMatch(p -> p.uuid().equals(uuid));
        if (!alreadyRecorded) {
            known.add(new KnownPlayer(uuid, name, Instant.now().toString()));
            while (known.size() > MAX_ENTRIES_PER_KEY) {
                known.remove(0);
            }
            save();
        }

        return others;
    }
}
