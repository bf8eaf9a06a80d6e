/*
 * Persists approval groups, which are sets of account uuids that may share signals without
 * alerting one another, as JSON in the Fabric config folder. approveGroup folds every overlapping
 * group into one, so groups built through it stay disjoint and approval spreads across a whole
 * group. areApproved only asks whether some group holds both uuids. unapprove takes one uuid out
 * and dissolves a group left with fewer than two. Loading falls back to empty and saving only
 * logs, as in the acknowledged store, and each change rewrites the whole file.
 */
package com.rendavik.vigia;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** Grupos aprovados via /vigia approve: contas do mesmo grupo nao notificam entre si. */
public final class VigiaApprovedStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("vigia-approved.json");

    private static final class Data {
        List<Set<String>> groups = new ArrayList<>();
    }

    private final Data data;

    private VigiaApprovedStore(Data data) {
        this.data = data;
    }

    public static synchronized VigiaApprovedStore load() {
        try {
            if (Files.exists(PATH)) {
                Data parsed = GSON.fromJson(Files.readString(PATH), Data.class);
                return new VigiaApprovedStore(parsed != null ? parsed : new Data());
            }
        } catch (IOException | JsonParseException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao ler grupos aprovados, comecando vazio.", e);
        }
        return new VigiaApprovedStore(new Data());
    }

    private synchronized void save() {
        try {
            Files.createDirectories(PATH.getParent());
            Files.writeString(PATH, GSON.toJson(data));
        } catch (IOException e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao salvar grupos aprovados.", e);
        }
    }

    /** Aprova as contas entre si; grupos que ja tinham alguma delas se juntam a esse. */
    public synchronized void approveGroup(Collection<String> uuids) {
        Set<String> merged = new LinkedHashSet<>();
        Iterator<Set<String>> it = data.groups.iterator();
        while (it.hasNext()) {
            Set<String> group = it.next();
            // Example: with {a,b} and {c,d} stored, approving [b,c] removes both and adds
            // {a,b,c,d}.
            if (Collections.disjoint(group, uuids)) continue;
            merged.addAll(group);
            it.remove();
        }
        merged.addAll(uuids);
        data.groups.add(merged);
        save();
    }

    public synchronized boolean areApproved(String a, String b) {
        return data.groups.stream().anyMatch(group -> group.contains(a) && group.contains(b));
    }

    /** Tira a conta do seu grupo (true se estava em um); grupo com menos de 2 contas some. */
    public synchronized boolean unapprove(String uuid) {
        Iterator<Set<String>> it = data.groups.iterator();
        while (it.hasNext()) {
            Set<String> group = it.next();
            // Groups are disjoint, so the first group holding the uuid is the only one, and the
            // method returns after it.
            if (!group.remove(uuid)) continue;
            if (group.size() < 2) it.remove();
            save();
            return true;
        }
        return false;
    }

    public synchronized List<Set<String>> allGroups() {
        // Only the list is copied; the sets in it are the stored ones.
        return List.copyOf(data.groups);
    }
}
