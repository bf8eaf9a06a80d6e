/*
 * End-to-end tests that feed the console host text lines such as join, join-vanilla, leave and
 * vigia commands, and check what it prints. Every test starts from an emptied config folder, so
 * the stores begin empty. A test that needs settings writes them with config() and then restarts
 * the host so the mod reads them. join gives a client that reports its machine hashes, and
 * join-vanilla gives one that never reports. The webhook post and kicks happen later, so they are
 * awaited by polling the output.
 */
package com.rendavik.vigia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rendavik.vigia.client.HwidCollector;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.WebhookReceiver;

/** One test a job, through the mod as the console host runs it. */
class JobsTest extends HostTest {
    @Test
    void secondAccountFromTheSameIpAndMachineIsLoggedAndPosted() throws Exception {
        HwidCollector.Result machine = HwidCollector.collect();
        // The guid and hwid signals only count when this machine yields a non-blank hash, so the
        // expected severity is computed here rather than fixed.
        VigiaSeverity expected = VigiaSeverity.compute(true, !machine.guidHash().isBlank(), !machine.hwHash().isBlank());
        HttpServer webhook = WebhookReceiver.start(0);
        try {
            config("{\"discordWebhookUrl\": \"http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook\"}");
            restart();
            String first = run("join Alice 127.0.0.2");
            assertFalse(first.contains("compartilha"), first);
            String second = run("join Bob 127.0.0.2");
            assertTrue(second.contains("[" + expected + "] Bob compartilha sinais com [KnownPlayer[uuid="), second);
            assertTrue(second.contains("name=Alice"), second);
            // The post is sent asynchronously, so the output is polled for the receiver's line.
            String all = await("[webhook] POST /hook");
            assertTrue(all.matches("(?s).*\\[webhook] POST /hook .*\\[" + expected + "].*Bob.*Alice.*"), all);
        } finally {
            webhook.stop(0);
        }
    }

    @Test
    void requireModKicksOnlyWhoNeverReports() throws Exception {
        config("{\"requireMod\": true, \"requireModTimeoutSeconds\": 1, \"requireModMessage\": \"Instale o Vigia\"}");
        restart();
        // Carl and Dan never report, but Dan leaves before the one-second timeout, so only Carl
        // should be kicked.
        run("join-vanilla Carl 127.0.0.3", "join Alice 127.0.0.2", "join-vanilla Dan 127.0.0.4", "leave Dan");
        String out = await("Carl was kicked");
        // Gives a wrongful kick of Alice or Dan time to print before the asserts.
        Thread.sleep(300);
        assertTrue(out.contains("Carl was kicked: Instale o Vigia"), out);
        assertFalse(out.contains("Alice was kicked") || out.contains("Dan was kicked"), out);
    }

    @Test
    void reloadPicksUpTheEditedConfig() throws Exception {
        // The host start wrote the default config, which reload must replace.
        assertTrue(Files.readString(CONFIG.resolve("vigia-config.json")).contains("\"requireMod\": false"));
        config("{\"requireMod\": true, \"requireModTimeoutSeconds\": 1}");
        assertTrue(run("vigia reload").contains("config recarregada"));
        run("join-vanilla Carl 127.0.0.3");
        String out = await("Carl was kicked");
        // The edited file gives no message, so the field keeps its class default.
        assertTrue(out.contains("Carl was kicked: " + new VigiaConfig().requireModMessage), out);
    }

    @Test
    void ackSilencesAnAccountAndUnackBringsItBack() throws Exception {
        run("join Alice 127.0.0.2", "vigia ack Alice");
        String silenced = run("join Bob 127.0.0.2");
        assertFalse(silenced.contains("compartilha"), silenced);
        assertTrue(run("vigia unack Alice").contains("1 conta(s) voltaram"));
        // Acking Bob shows that a silenced account is dropped from the related list, while the
        // alert for Carl still names Alice.
        String out = run("vigia ack Bob", "join Carl 127.0.0.2");
        assertTrue(out.contains("Carl compartilha") && out.contains("name=Alice") && !out.contains("name=Bob"), out);
    }

    @Test
    void approvedGroupStopsAlertsUntilUnapproved() throws Exception {
        run("join Alice 127.0.0.2", "join Bob 127.0.0.2", "leave Bob");
        // Approving one account takes in every account related to it, here Bob.
        assertTrue(run("vigia approve Alice").contains("Aprovado: Alice + 1 conta(s) relacionada(s) (Bob)"));
        String approved = run("join Bob 127.0.0.2", "leave Bob");
        assertFalse(approved.contains("compartilha"), approved);
        assertTrue(run("vigia unapprove Bob").contains("1 conta(s) removidas"));
        String out = run("join Bob 127.0.0.2");
        assertTrue(out.contains("Bob compartilha") && out.contains("name=Alice"), out);
    }

    @Test
    void verifyListsTheRelatedAccounts() throws Exception {
        // Carl shares the IP but never reports, and the asserts expect him neither in Alice's list
        // nor with relations of his own.
        run("join Alice 127.0.0.2", "join Bob 127.0.0.2", "join-vanilla Carl 127.0.0.2");
        String out = run("vigia verify Alice");
        assertTrue(out.contains("Historico de Alice"), out);
        assertTrue(out.matches("(?s).*- Bob \\(uuid [-0-9a-f]+\\) via IP.*"), out);
        assertFalse(out.contains("Carl"), out);
        assertTrue(run("vigia verify Carl").contains("nenhuma conta relacionada encontrada"));
    }

    @Test
    void listsNameTheAcknowledgedAndApprovedAccounts() throws Exception {
        assertTrue(run("vigia list ack").contains("Nenhuma conta reconhecida"));
        assertTrue(run("vigia list approved").contains("Nenhum grupo aprovado"));
        run("join Alice 127.0.0.2", "join Bob 127.0.0.2", "vigia ack Alice", "vigia approve Bob");
        String acks = run("vigia list ack");
        assertTrue(acks.contains("— 1:") && acks.contains("  - Alice (" + uuid("Alice") + ")"), acks);
        String groups = run("vigia list approved");
        // Bob comes first because the group keeps the order in which its uuids were added.
        assertTrue(groups.contains("  1) Bob (" + uuid("Bob") + "), Alice (" + uuid("Alice") + ")"), groups);
    }

    @Test
    void clearAsksForConfirmationThenForgetsTheHistory() throws Exception {
        run("join Alice 127.0.0.2", "join Bob 127.0.0.2");
        assertTrue(run("vigia clear").contains("vigia clear confirm"));
        // A bare clear only asks, so the history is still there until clear confirm.
        assertTrue(run("vigia verify Alice").contains("- Bob"));
        assertTrue(run("vigia clear confirm").contains("Historico de joins limpo"));
        assertTrue(run("vigia verify Alice").contains("nenhuma conta relacionada"));
    }

    @Test
    void clientReportReachesTheServerAsItsPlayer() throws Exception {
        HwidCollector.Result machine = HwidCollector.collect();
        String out = run("join Alice 127.0.0.2");
        assertTrue(out.contains("player=Alice uuid=" + uuid("Alice") + " ip=127.0.0.2 guidHash=" + machine.guidHash()
                + " hwHash=" + machine.hwHash()), out);
        // The raw values do not appear in the printed report.
        assertFalse(out.contains("raw="), out);
    }
}
