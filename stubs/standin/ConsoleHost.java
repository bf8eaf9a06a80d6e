package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the game and the Fabric loader: a console host. It starts the entrypoints that
 * fabric.mod.json names, fires command registration and 20 server ticks a second, and reads lines:
 * {@code join NAME IP}, {@code join-vanilla NAME IP}, {@code leave NAME}, {@code as NAME COMMAND},
 * or a command typed at the server console.
 */
public final class ConsoleHost implements AutoCloseable {
    private static final String USAGE = "join NAME IP | join-vanilla NAME IP | leave NAME | as NAME COMMAND | COMMAND";

    public final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private int nextPort = 50000;

    public ConsoleHost() throws Exception {
        // a fresh game: nothing left registered by an earlier host in this JVM
        List.of(CommandRegistrationCallback.EVENT, ServerTickEvents.END_SERVER_TICK, ServerPlayConnectionEvents.JOIN,
                ServerPlayConnectionEvents.DISCONNECT, ClientPlayConnectionEvents.JOIN).forEach(e -> e.listeners().clear());
        ServerPlayNetworking.RECEIVERS.clear();
        PayloadTypeRegistry.playC2S().codecs.clear();

        JsonObject entrypoints;
        try (var in = new InputStreamReader(
                Objects.requireNonNull(ConsoleHost.class.getResourceAsStream("/fabric.mod.json")), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        // Main and client entrypoints both run in this one JVM, main first, where a dedicated
        // server in the game never runs client entrypoints.
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        // Listeners get a null registry access and the string "DEDICATED", where Fabric passes the
        // registry access and a registration-environment enum.
        onServerThread(() -> CommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(dispatcher, null, "DEDICATED")));
        server.thread.scheduleAtFixedRate(() -> server.execute(() -> ServerTickEvents.END_SERVER_TICK.listeners()
                .forEach(l -> l.onEndTick(server))), 50, 50, TimeUnit.MILLISECONDS);
    }

    /** One line typed at the host; it returns once the server has handled it. */
    public void line(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join", "join-vanilla" -> {
                if (words.length < 3) System.out.println(USAGE);
                else join(words[1], words[2], words[0].equals("join"));
            }
            case "leave" -> onServerThread(() -> server.method_3760().online.values().stream()
                    .filter(p -> words.length > 1 && p.method_7334().getName().equals(words[1]))
                    .findFirst().ifPresentOrElse(p -> server.disconnect(p, null), () -> System.out.println(USAGE)));
            case "as" -> {
                if (words.length < 3) System.out.println(USAGE);
                else command(new class_2168(server, words[1], 0), words[2]);
            }
            default -> command(new class_2168(server, "Server", 4), line.trim());
        }
    }

    private void join(String name, String ip, boolean modded) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);
        class_3222 player = new class_3222(server, profile, new InetSocketAddress(InetAddress.getByName(ip), nextPort++));
        onServerThread(() -> {
            server.method_3760().online.put(id, player);
            server.method_3793().seen.put(id, profile);
            System.out.println(name + " joined from " + ip + (modded ? "" : " without the mod"));
            // JOIN listeners get a null packet sender here, where Fabric passes a real one.
            ServerPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(player.field_13987, null, server));
        });
        if (!modded) return;
        // one client at a time, so that each report reaches the server as its own player
        ClientPlayNetworking.connection = player;
        ClientPlayNetworking.sent = new CountDownLatch(1);
        // Client JOIN listeners get null for the handler, sender and client here, so a listener
        // that uses them throws.
        ClientPlayConnectionEvents.JOIN.listeners().forEach(l -> l.onPlayReady(null, null, null));
        ClientPlayNetworking.sent.await(6, TimeUnit.SECONDS);
        onServerThread(() -> { });
    }

    private void command(class_2168 source, String command) throws Exception {
        onServerThread(() -> {
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                System.out.println("[to " + source.name() + "] " + e.getMessage());
            }
        });
    }

    private void onServerThread(Runnable task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        server.execute(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        done.await();
    }

    @Override
    public void close() {
        server.thread.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        try (ConsoleHost host = new ConsoleHost()) {
            System.out.println("vigia console host: " + USAGE);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                host.line(line);
            }
        }
    }
}
