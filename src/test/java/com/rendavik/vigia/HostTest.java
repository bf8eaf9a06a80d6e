package com.rendavik.vigia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.ConsoleHost;

/** Runs the mod in the console host, in a config folder of its own, and keeps what it prints. */
abstract class HostTest {
    static final Path CONFIG = Path.of("config").toAbsolutePath();
    private static final PrintStream CONSOLE = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    ConsoleHost host;

    @BeforeEach
    void start() throws Exception {
        if (Files.exists(CONFIG)) {
            try (Stream<Path> files = Files.walk(CONFIG)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        host = new ConsoleHost();
    }

    @AfterEach
    void stop() {
        host.close();
        System.setOut(CONSOLE);
    }

    void restart() throws Exception {
        host.close();
        host = new ConsoleHost();
    }

    void config(String json) throws IOException {
        Files.createDirectories(CONFIG);
        Files.writeString(CONFIG.resolve("vigia-config.json"), json);
    }

    /** The offline-mode uuid the console host gives a player's name. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Runs the lines and returns what was printed meanwhile. */
    String run(String... lines) throws Exception {
        int from = out.toString(StandardCharsets.UTF_8).length();
        for (String line : lines) host.line(line);
        return out.toString(StandardCharsets.UTF_8).substring(from);
    }

    /** Waits up to five seconds for the text to be printed; returns all that was printed. */
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 50 && !out.toString(StandardCharsets.UTF_8).contains(text); i++) Thread.sleep(100);
        return out.toString(StandardCharsets.UTF_8);
    }
}
