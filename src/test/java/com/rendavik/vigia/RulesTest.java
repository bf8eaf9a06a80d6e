/*
 * Checks the rules the jobs rest on: the severity table, which signals match, how the IP is
 * recorded, approval group arithmetic, persistence across restarts, command permissions, the
 * client's retry limit and the notifier's error handling. Most tests drive the console host as
 * JobsTest does. report() instead pushes a hand-made payload through client networking so hashes
 * can be chosen, and a few tests call the stores or the notifier directly.
 */
package com.rendavik.vigia;

import static com.rendavik.vigia.VigiaSeverity.ALERT;
import static com.rendavik.vigia.VigiaSeverity.CRITICAL;
import static com.rendavik.vigia.VigiaSeverity.NONE;
import static com.rendavik.vigia.VigiaSeverity.WARN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest extends HostTest {
    @Test
    void severityTable() {
        // Read as a table: ip alone warns, guid alone counts for nothing, hwid alone or ip with
        // guid alerts, and guid with hwid is critical whatever the ip.
        assertEquals(NONE, VigiaSeverity.compute(false, false, false));
        assertEquals(WARN, VigiaSeverity.compute(true, false, false));
        assertEquals(NONE, VigiaSeverity.compute(false, true, false));
        assertEquals(ALERT, VigiaSeverity.compute(true, true, false));
        assertEquals(ALERT, VigiaSeverity.compute(false, false, true));
        assertEquals(ALERT, VigiaSeverity.compute(true, false, true));
        assertEquals(CRITICAL, VigiaSeverity.compute(false, true, true));
        assertEquals(CRITICAL, VigiaSeverity.compute(true, true, true));
    }

    /** A player whose client sends the given report. */
    private String report(String name, String ip, String guidHash, String hwHash) throws Exception {
        run("join-vanilla " + name + " " + ip);
        // join-vanilla sends no report, so the client connection is set to the player just joined
        // and the chosen hashes go out as that player's report.
        ClientPlayNetworking.connection = host.server.method_3760().online.get(java.util.UUID.fromString(uuid(name)));
        ClientPlayNetworking.send(new VigiaPayload(guidHash, hwHash, ""));
        return run("vigia verify " + name);
    }

    @Test
    void signalsMatchOnlyWhenNotBlank() throws Exception {
        report("Alice", "10.0.0.1", "", "");
        // Blank hashes never match: Alice and Bob both send blanks from different IPs and stay
        // unrelated.
        assertTrue(report("Bob", "10.0.0.2", "", "").contains("nenhuma conta relacionada"));
        report("Carl", "10.0.0.3", "g", "h");
        // Dan shares only Carl's hw hash, which the table makes an ALERT.
        String out = report("Dan", "10.0.0.4", "x", "h");
        assertTrue(out.contains("[ALERT] Dan compartilha") && out.contains("(ip=false, guid=false, hwid=true)"), out);
        assertTrue(out.contains("- Carl") && out.contains("via HW,"), out);
    }

    @Test
    void sameAccountReturningIsNotAnother() throws Exception {
        // An account is never related to itself, so rejoining under the same name raises nothing.
        String out = run("join Alice 127.0.0.2", "leave Alice", "join Alice 127.0.0.2", "vigia verify Alice");
        assertFalse(out.contains("compartilha"), out);
        assertTrue(out.contains("nenhuma conta relacionada"), out);
    }

    @Test
    void ipIsRecordedWithoutItsPort() throws Exception {
        assertTrue(run("join Alice 127.0.0.2").contains(" ip=127.0.0.2 guidHash="));
        // An IPv6 address is recorded in Java's full textual form, with no port.
        assertTrue(run("join Bob ::1").contains(" ip=0:0:0:0:0:0:0:1 guidHash="));
    }

    @Test
    void approveWithNothingRelatedApprovesNothing() throws Exception {
        run("join Alice 127.0.0.2");
        assertTrue(run("vigia approve Alice").contains("nada pra aprovar"));
        assertTrue(run("vigia list approved").contains("Nenhum grupo aprovado"));
    }

    @Test
    void approvedGroupsMergeAndShrink() {
        VigiaApprovedStore approved = VigiaApprovedStore.load();
        approved.approveGroup(List.of("a", "b"));
        approved.approveGroup(List.of("c", "d"));
        assertFalse(approved.areApproved("a", "c"));
        // b bridges {a,b} and {c,d}, so the two merge and a and d become approved.
        approved.approveGroup(List.of("b", "c"));
        assertTrue(approved.areApproved("a", "d"));
        assertEquals(1, approved.allGroups().size());
        // Removing a leaves {b,c,d}; a second removal finds nothing to remove.
        assertTrue(approved.unapprove("a"));
        assertFalse(approved.unapprove("a"));
        assertFalse(approved.areApproved("a", "b"));
        approved.approveGroup(List.of("x", "y"));
        // x's group falls to one member and vanishes, leaving only {b,c,d}.
        approved.unapprove("x");
        assertEquals(List.of(java.util.Set.of("b", "c", "d")), approved.allGroups());
    }

    @Test
    void storesAndConfigSurviveARestart() throws Exception {
        config("{\"requireModTimeoutSeconds\": 7}");
        run("join Alice 127.0.0.2", "join Bob 127.0.0.2", "vigia ack Alice", "vigia approve Bob");
        restart();
        assertEquals(7, VigiaConfig.load().requireModTimeoutSeconds);
        assertTrue(VigiaAcknowledgedStore.load().isAcknowledged(uuid("Alice")));
        assertTrue(VigiaApprovedStore.load().areApproved(uuid("Alice"), uuid("Bob")));
        // Approval survives the restart but does not hide Bob from verify.
        assertTrue(run("join-vanilla Alice 127.0.0.2", "vigia verify Alice").contains("- Bob"));
        // a store cut off mid-write starts empty instead of stopping the start
        Files.writeString(CONFIG.resolve("vigia-store.json"), "{\"byIp\": {\"127.0.0.2\": [");
        restart();
        assertTrue(run("join Bob 127.0.0.2", "vigia verify Bob").contains("nenhuma conta relacionada"));
    }

    @Test
    void onlyOperatorsAndKnownNames() throws Exception {
        run("join Bob 127.0.0.2");
        // A non-operator gets the same reply as a mistyped command, since the requirement hides
        // the node.
        assertTrue(run("as Bob vigia list ack").contains("[to Bob] Unknown or incomplete command"));
        assertTrue(run("vigia ack Nobody").contains("[to Server] Unknown player: Nobody"));
        assertTrue(VigiaAcknowledgedStore.load().all().isEmpty());
    }

    @Test
    void clientGivesUpWithoutTheServerChannel() throws Exception {
        // With no server receiver, canSend stays false, so the client gives up after its retries
        // and never sends.
        ServerPlayNetworking.RECEIVERS.clear();
        String out = run("join Alice 127.0.0.2");
        assertTrue(out.contains("nao registrou o canal apos 20 tentativas"), out);
        assertFalse(out.contains("Enviando"), out);
    }

    @Test
    void notifierSkipsABlankUrlAndSurvivesARefusal() throws Exception {
        int port;
        // The socket closes before use, so its port is free and a connection to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        DiscordNotifier.notifyAltMatch(" ", WARN, "Bob", "u", "ip", true, false, false, "", List.of());
        DiscordNotifier.notifyAltMatch("http://127.0.0.1:" + port + "/", WARN, "Bob", "u", "ip", true, false, false, "", List.of());
        String out = await("Falha ao enviar alerta");
        // The blank url returns before any request, so exactly one error, from the refused post,
        // must be logged.
        assertEquals(1, out.split("ERROR vigia", -1).length - 1, out);
    }
}
