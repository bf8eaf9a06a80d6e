/*
 * Flags accounts that join from the same IP, client GUID hash or hardware hash as other accounts,
 * using a payload the client sends to the server. Each report records the join in VigiaStore and
 * removes accounts silenced through the acknowledged and approved stores. It then turns the three
 * match flags into a VigiaSeverity and, above NONE, logs and sends a Discord alert listing the
 * deduplicated related accounts. When requireMod is on, the JOIN handler timestamps the player in
 * pendingModCheck, a report or disconnect clears that entry, and the end-of-tick handler expels
 * anyone still pending past the timeout. Operator /vigia commands reload the config, edit the ack
 * and approve lists, inspect and list history, and wipe it behind a confirm step.
 */
package com.rendavik.vigia;

import com.rendavik.vigia.VigiaStore.KnownPlayer;
import com.rendavik.vigia.VigiaStore.RelatedAccount;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VigiaMod implements ModInitializer {
    public static final String MOD_ID = "vigia";
    /**
     * Shared logger; VigiaStore writes its load, save and clear messages through it as well.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Static so the registered lambdas and command handlers always read the current instances;
     * /vigia reload reassigns config, so later reports and ticks see new values without
     * re-registering anything.
     */
    private static VigiaConfig config;
    private static VigiaStore store;
    private static VigiaAcknowledgedStore acknowledged;
    private static VigiaApprovedStore approved;

    @Override
    public void onInitialize() {
        // All four loads finish before any handler is registered, so every callback below finds
        // these fields already set.
        config = VigiaConfig.load();
        store = VigiaStore.load();
        acknowledged = VigiaAcknowledgedStore.load();
        approved = VigiaApprovedStore.load();
        // The payload type is registered before the receiver on the next step, which is keyed on
        // VigiaPayload.ID.
        VigiaPayload.register();

        ServerPlayNetworking.registerGlobalReceiver(VigiaPayload.ID, (payload, context) -> {
            // The uuid string taken here is the key stored in every history list and passed to the
            // ack and approve checks; name and port-less IP go into the store and the alert.
            String playerName = context.player().method_7334().getName();
            String uuid = context.player().method_5845();
            String ip = stripPort(context.player().field_13987.method_48107().toString());

            // Any report, even one with blank hashes, clears the pending entry, so the tick
            // handler no longer expels this player for a missing mod.
            pendingModCheck.remove(context.player().method_5667());

            LOGGER.info("[VIGIA] player={} uuid={} ip={} guidHash={} hwHash={}",
                    playerName, uuid, ip, payload.guidHash(), payload.hwHash());
            if (!payload.rawDebug().isBlank()) {
                LOGGER.info("[VIGIA][DEBUG] player={} raw={}", playerName, payload.rawDebug());
            }

            // Foi o mesmo uuid ja visto naquele ip/guid/hw (mesmo player voltando)
            // ou uuids diferentes?
            List<KnownPlayer> ipOthers = filterSilenced(store.recordAndFindOtherAccountsByIp(ip, uuid, playerName), uuid);
            // Se o mod nao mandou guid/hwid, passa listas vazias em vez de chamar
            // o store com uma chave "" compartilhada.
            List<KnownPlayer> guidOthers = payload.guidHash().isBlank()
                    ? List.of()
                    : filterSilenced(store.recordAndFindOtherAccountsByGuid(payload.guidHash(), uuid, playerName), uuid);
            List<KnownPlayer> hwOthers = payload.hwHash().isBlank()
                    ? List.of()
                    : filterSilenced(store.recordAndFindOtherAccountsByHw(payload.hwHash(), uuid, playerName), uuid);

            // Each flag means at least one non-silenced other account shares that signal. The
            // store has already recorded this join before filterSilenced ran, so silenced pairs
            // remain in history and still show up in /vigia verify.
            boolean ipMatch = !ipOthers.isEmpty();
            boolean guidMatch = !guidOthers.isEmpty();
            boolean hwMatch = !hwOthers.isEmpty();

            // Example: IP and GUID matches without a hardware match give ALERT, while a GUID match
            // alone gives NONE and is not reported.
            VigiaSeverity severity = VigiaSeverity.compute(ipMatch, guidMatch, hwMatch);

            // With NONE only the info line above is logged, although the join has still been
            // recorded in all applicable signals.
            if (severity != VigiaSeverity.NONE) {
                // Junta os 3 mapas pra mostrar no Discord todas as contas relacionadas,
                // independente do sinal, e sem repetir conta que apareceu em mais de um.
                Map<String, KnownPlayer> union = new LinkedHashMap<>();
                // The LinkedHashMap keyed by uuid keeps each account once, at the position of its
                // first appearance; a later put replaces the value but not the position. Example:
                // A in ipOthers and hwOthers, B in guidOthers gives [A, B], with A's record taken
                // from hwOthers.
                for (KnownPlayer p : ipOthers) union.put(p.uuid(), p);
                for (KnownPlayer p : guidOthers) union.put(p.uuid(), p);
                for (KnownPlayer p : hwOthers) union.put(p.uuid(), p);
                List<KnownPlayer> otherAccounts = new ArrayList<>(union.values());

                LOGGER.warn("[VIGIA] [{}] {} compartilha sinais com {} (ip={}, guid={}, hwid={})",
                        severity, playerName, otherAccounts, ipMatch, guidMatch, hwMatch);
                // config is read at call time, so a webhook URL changed through /vigia reload
                // applies to the next alert; the list sent holds every related account, even those
                // matching on a signal that did not drive the severity.
                DiscordNotifier.notifyAltMatch(
                        config.discordWebhookUrl,
                        severity,
                        playerName,
                        uuid,
                        ip,
                        ipMatch, guidMatch, hwMatch,
                        payload.rawDebug(),
                        otherAccounts
                );
            }
        });

        // Entries are only added when requireMod is true at join time; the value is the join time
        // in milliseconds that the tick handler compares against the timeout.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (config.requireMod) {
                pendingModCheck.put(handler.field_14140.method_5667(), System.currentTimeMillis());
            }
        });

        // Removing on disconnect keeps a player who leaves before reporting from being looked up
        // and expelled later.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            pendingModCheck.remove(handler.field_14140.method_5667());
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Skips the clock read and iteration on ticks with nothing pending, the usual case
            // when requireMod is off.
            if (pendingModCheck.isEmpty()) return;

            long now = System.currentTimeMillis();
            // Read on every tick so a reload changes the timeout even for players already waiting;
            // 1000L keeps the multiplication in long arithmetic. Example: 15 seconds gives 15000
            // ms, so a player whose join is 15000 ms old or older is handled on this tick.
            // requireMod is not checked here, so entries queued before it was switched off still
            // run out.
            long timeoutMs = config.requireModTimeoutSeconds * 1000L;

            Iterator<Map.Entry<UUID, Long>> it = pendingModCheck.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                // Entries younger than the timeout stay in the map for a later tick.
                if (now - entry.getValue() < timeoutMs) continue;
                // The entry is removed before the online lookup, so each expired uuid is handled
                // at most once even when method_14602 returns null.
                it.remove();

                class_3222 player = server.method_3760().method_14602(entry.getKey());
                // A null lookup is skipped; its entry is already gone, so nothing further happens
                // for that uuid.
                if (player == null) continue;

                LOGGER.info("[VIGIA] Expulsando {}: nao reportou o mod em {}s.",
                        player.method_7334().getName(), config.requireModTimeoutSeconds);
                // The text comes from config.requireModMessage at this moment, so a message
                // changed by reload applies to the next expulsion.
                player.field_13987.method_52396(class_2561.method_43470(config.requireModMessage));
            }
        });

        registerCommands();
    }

    /**
     * Shared by the JOIN, DISCONNECT, payload and tick handlers; ConcurrentHashMap lets the tick
     * loop remove through its iterator while the other handlers add or remove entries.
     */
    private static final Map<UUID, Long> pendingModCheck = new ConcurrentHashMap<>();

    /**
     * Drops accounts that are acknowledged, no matter who joins, and accounts approved together
     * with the joining uuid. Acknowledgement applies to the other account, not the joiner: if A is
     * acked and B shares A's hardware, B joining hides A, but A joining still reports B.
     */
    private static List<KnownPlayer> filterSilenced(List<KnownPlayer> others, String uuid) {
        return others.stream()
                .filter(p -> !acknowledged.isAcknowledged(p.uuid()))
                .filter(p -> !approved.areApproved(uuid, p.uuid()))
                .toList();
    }

    /**
     * Builds a single root literal, vigia, whose requires check with method_9259(4) gates every
     * subcommand below; each executes returns a count of the profiles, accounts or groups it
     * handled.
     */
    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                    class_2170.method_9247("vigia")
                            .requires(source -> source.method_9259(4))
                            .then(class_2170.method_9247("reload")
                                    .executes(context -> {
                                        // Only the config is replaced; the store, ack and approve
                                        // instances keep their in-memory state.
                                        config = VigiaConfig.load();
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("[VIGIA] config recarregada."),
                                                false);
                                        LOGGER.info("[VIGIA] Config recarregada via /vigia reload.");
                                        return 1;
                                    }))
                            .then(class_2170.method_9247("ack")
                                    .then(class_2170.method_9244("player", class_2191.method_9329())
                                            .executes(context -> {
                                                // The player argument can resolve to several
                                                // profiles, so each subcommand loops and handles
                                                // every one on its own.
                                                Collection<GameProfile> profiles =
                                                        class_2191.method_9330(context, "player");
                                                for (GameProfile profile : profiles) {
                                                    // Stored as the profile's uuid string, the same form
                                                    // the payload handler compares in filterSilenced.
                                                    acknowledged.acknowledge(profile.getId().toString());
                                                    LOGGER.info("[VIGIA] Conta reconhecida (ack): {} ({})",
                                                            profile.getName(), profile.getId());
                                                }
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("[VIGIA] " + profiles.size() +
                                                                " conta(s) marcada(s) como reconhecida(s) — "
                                                                + "nao vao mais notificar, a menos que uma conta nova "
                                                                + "apareca no mesmo hardware."),
                                                        true);
                                                // Counts every resolved profile, including ones that
                                                // were already acknowledged, since the result of
                                                // acknowledge is not checked.
                                                return profiles.size();
                                            })))
                            .then(class_2170.method_9247("unack")
                                    .then(class_2170.method_9244("player", class_2191.method_9329())
                                            .executes(context -> {
                                                Collection<GameProfile> profiles =
                                                        class_2191.method_9330(context, "player");
                                                int count = 0;
                                                for (GameProfile profile : profiles) {
                                                    // Only profiles whose unacknowledge call returns
                                                    // true are counted and logged, so the reply reflects
                                                    // actual removals.
                                                    if (acknowledged.unacknowledge(profile.getId().toString())) {
                                                        count++;
                                                        LOGGER.info("[VIGIA] Reconhecimento desfeito (unack): {} ({})",
                                                                profile.getName(), profile.getId());
                                                    }
                                                }
                                                // Copied into an effectively final local because the
                                                // message lambda cannot capture the counter that the
                                                // loop changes.
                                                int finalCount = count;
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("[VIGIA] " + finalCount +
                                                                " conta(s) voltaram a ser comparadas normalmente."),
                                                        true);
                                                return count;
                                            })))
                            .then(class_2170.method_9247("approve")
                                    .then(class_2170.method_9244("player", class_2191.method_9329())
                                            .executes(context -> {
                                                Collection<GameProfile> profiles =
                                                        class_2191.method_9330(context, "player");
                                                int approvedGroups = 0;
                                                for (GameProfile profile : profiles) {
                                                    String targetUuid = profile.getId().toString();
                                                    // findRelated skips the target's own uuid, so the
                                                    // group below is the target first and then each
                                                    // related account once.
                                                    List<RelatedAccount> related = store.findRelated(targetUuid);
                                                    // A profile with no history gets a reply but is not
                                                    // counted, so the command can return 0 even when
                                                    // players were named.
                                                    if (related.isEmpty()) {
                                                        context.getSource().method_9226(
                                                                () -> class_2561.method_43470("[VIGIA] " + profile.getName() +
                                                                        " nao tem nenhuma conta relacionada no historico — nada pra aprovar."),
                                                                false);
                                                        continue;
                                                    }
                                                    List<String> group = new ArrayList<>();
                                                    group.add(targetUuid);
                                                    related.forEach(r -> group.add(r.player().uuid()));
                                                    // filterSilenced consults areApproved with the
                                                    // joiner's uuid and each other account's uuid, which
                                                    // is how this group stops producing alerts between
                                                    // its members.
                                                    approved.approveGroup(group);

                                                    approvedGroups++;
                                                    String namesJoined = related.stream()
                                                            .map(r -> r.player().name())
                                                            .collect(Collectors.joining(", "));
                                                    LOGGER.info("[VIGIA] Grupo aprovado: {} + [{}]",
                                                            profile.getName(), namesJoined);
                                                    context.getSource().method_9226(
                                                            () -> class_2561.method_43470(String.format(
                                                                    "[VIGIA] Aprovado: %s + %d conta(s) relacionada(s) (%s). Nao vao mais notificar entre si.",
                                                                    profile.getName(), related.size(), namesJoined)),
                                                            true);
                                                }
                                                // Counts approved groups, one per profile with
                                                // history, not the individual accounts in them.
                                                return approvedGroups;
                                            })))
                            .then(class_2170.method_9247("unapprove")
                                    .then(class_2170.method_9244("player", class_2191.method_9329())
                                            .executes(context -> {
                                                Collection<GameProfile> profiles =
                                                        class_2191.method_9330(context, "player");
                                                int count = 0;
                                                for (GameProfile profile : profiles) {
                                                    // Counted only when unapprove returns true, the same
                                                    // way unack counts removals.
                                                    if (approved.unapprove(profile.getId().toString())) {
                                                        count++;
                                                        LOGGER.info("[VIGIA] Aprovacao desfeita: {} ({})",
                                                                profile.getName(), profile.getId());
                                                    }
                                                }
                                                int finalCount = count;
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("[VIGIA] " + finalCount +
                                                                " conta(s) removidas do(s) grupo(s) de aprovacao."),
                                                        true);
                                                return count;
                                            })))
                            .then(class_2170.method_9247("verify")
                                    .then(class_2170.method_9244("player", class_2191.method_9329())
                                            .executes(context -> {
                                                Collection<GameProfile> profiles =
                                                        class_2191.method_9330(context, "player");
                                                for (GameProfile profile : profiles) {
                                                    String targetUuid = profile.getId().toString();
                                                    // Pure lookup: nothing is recorded, and silenced
                                                    // accounts are still listed, only tagged.
                                                    List<RelatedAccount> related = store.findRelated(targetUuid);
                                                    context.getSource().method_9226(
                                                            () -> class_2561.method_43470(String.format(
                                                                    "[VIGIA] Historico de %s (uuid %s):",
                                                                    profile.getName(), profile.getId())),
                                                            false);
                                                    if (related.isEmpty()) {
                                                        context.getSource().method_9226(
                                                                () -> class_2561.method_43470("  nenhuma conta relacionada encontrada."),
                                                                false);
                                                        continue;
                                                    }
                                                    for (RelatedAccount r : related) {
                                                        // Signals come from an EnumSet, so they print in
                                                        // declaration order; an account seen through IP and
                                                        // hardware shows as IP+HW.
                                                        String signals = r.signals().stream()
                                                                .map(Enum::name)
                                                                .collect(Collectors.joining("+"));
                                                        // ACK depends only on the related account, APPROVED
                                                        // on the pair of target and related account,
                                                        // matching the two checks in filterSilenced.
                                                        String ackTag = acknowledged.isAcknowledged(r.player().uuid())
                                                                ? " [ACK]" : "";
                                                        String approvedTag =
                                                                approved.areApproved(targetUuid, r.player().uuid())
                                                                        ? " [APPROVED]" : "";
                                                        context.getSource().method_9226(
                                                                () -> class_2561.method_43470(String.format(
                                                                        "  - %s (uuid %s) via %s, visto pela primeira vez em %s%s%s",
                                                                        r.player().name(),
                                                                        r.player().uuid(),
                                                                        signals,
                                                                        r.player().firstSeen(),
                                                                        ackTag,
                                                                        approvedTag)),
                                                                false);
                                                    }
                                                }
                                                // Returns the number of profiles inspected, not the
                                                // number of related accounts printed.
                                                return profiles.size();
                                            })))
                            .then(class_2170.method_9247("list")
                                    .then(class_2170.method_9247("ack")
                                            .executes(context -> {
                                                // Each stored uuid is shown through resolveName,
                                                // which falls back to the raw uuid when no name is
                                                // found.
                                                var uuids = acknowledged.all();
                                                if (uuids.isEmpty()) {
                                                    context.getSource().method_9226(
                                                            () -> class_2561.method_43470("[VIGIA] Nenhuma conta reconhecida (ack) no momento."),
                                                            false);
                                                    return 0;
                                                }
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("[VIGIA] Contas reconhecidas (ack) — " + uuids.size() + ":"),
                                                        false);
                                                for (String uuid : uuids) {
                                                    String label = resolveName(context, uuid);
                                                    context.getSource().method_9226(
                                                            () -> class_2561.method_43470("  - " + label),
                                                            false);
                                                }
                                                return uuids.size();
                                            }))
                                    .then(class_2170.method_9247("approved")
                                            .executes(context -> {
                                                var groups = approved.allGroups();
                                                if (groups.isEmpty()) {
                                                    context.getSource().method_9226(
                                                            () -> class_2561.method_43470("[VIGIA] Nenhum grupo aprovado no momento."),
                                                            false);
                                                    return 0;
                                                }
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("[VIGIA] Grupos aprovados — " + groups.size() + ":"),
                                                        false);
                                                // Groups are numbered from 1; groupNum copies the
                                                // counter because the lambda needs an effectively
                                                // final value.
                                                int i = 1;
                                                for (var group : groups) {
                                                    String names = group.stream()
                                                            .map(uuid -> resolveName(context, uuid))
                                                            .collect(Collectors.joining(", "));
                                                    int groupNum = i++;
                                                    context.getSource().method_9226(
                                                            () -> class_2561.method_43470("  " + groupNum + ") " + names),
                                                            false);
                                                }
                                                return groups.size();
                                            })))
                            .then(class_2170.method_9247("clear")
                                    .executes(context -> {
                                        // Without confirm nothing is deleted; the reply explains
                                        // the effect and the command returns 0.
                                        context.getSource().method_9226(
                                                () -> class_2561.method_43470("[VIGIA] Isso apaga TODO o historico de joins "
                                                        + "(vigia-store.json) e nao pode ser desfeito. As listas de "
                                                        + "ack/approve NAO sao afetadas. Rode '/vigia clear confirm' pra confirmar."),
                                                false);
                                        return 0;
                                    })
                                    .then(class_2170.method_9247("confirm")
                                            .executes(context -> {
                                                // Wipes only the IP, GUID and hardware history;
                                                // acknowledged and approved lists stay, so existing
                                                // silencing still applies to new joins.
                                                store.clearAll();
                                                context.getSource().method_9226(
                                                        () -> class_2561.method_43470("[VIGIA] Historico de joins limpo."),
                                                        true);
                                                return 1;
                                            })))
            );
        });
    }

    /**
     * Resolve o nome mais recente da conta via cache interno do servidor (sem rede).
     * Usado pra exibir nomes legiveis em /vigia list ack e /vigia list approved. Cai pro uuid
     * bruto se a conta nao estiver no cache.
     */
    private static String resolveName(CommandContext<class_2168> context, String uuidString) {
        try {
            // A malformed stored string makes UUID.fromString throw IllegalArgumentException,
            // handled below by returning it unchanged.
            UUID uuid = UUID.fromString(uuidString);
            // The lookup yields an Optional: a found profile becomes "Name (uuid)", otherwise the
            // raw uuid string is returned.
            return context.getSource().method_9211().method_3793()
                    .method_14512(uuid)
                    .map(profile -> profile.getName() + " (" + uuidString + ")")
                    .orElse(uuidString);
        } catch (IllegalArgumentException e) {
            // uuid guardado nao e valido (nao deveria acontecer, mas nao quebra o comando por isso)
            return uuidString;
        }
    }

    /**
     * Remove a porta de um endereco socket no formato que o Minecraft expoe via Netty:
     *   - IPv4: "/203.0.113.4:5678"        -> "203.0.113.4"
     *   - IPv6: "/[2001:db8::1]:5678"      -> "2001:db8::1"
     *   - sem porta (raro): "/203.0.113.4" -> "203.0.113.4"
     */
    private static String stripPort(String address) {
        // The leading slash is dropped first so the bracket and colon checks below see the host
        // starting at index 0.
        String noSlash = address.startsWith("/") ? address.substring(1) : address;

        if (noSlash.startsWith("[")) {
            int closeBracket = noSlash.indexOf(']');
            // For "[2001:db8::1]:5678" the closing bracket sits at index 12, so substring(1, 12)
            // keeps the bare address; with no closing bracket the string is returned with its
            // opening bracket.
            return closeBracket > 0 ? noSlash.substring(1, closeBracket) : noSlash;
        }

        int lastColon = noSlash.lastIndexOf(':');
        return lastColon > 0 ? noSlash.substring(0, lastColon) : noSlash;
    }
}
