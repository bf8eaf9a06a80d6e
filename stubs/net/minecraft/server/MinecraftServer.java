package net.minecraft.server;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;

/** Stand-in for the game's server: its one server thread, the online players and the profiles seen. */
public class MinecraftServer implements Executor {
    public final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });
    private final class_3324 players = new class_3324();
    private final class_3312 profiles = new class_3312();

    public class_3324 method_3760() {
        return players;
    }

    public class_3312 method_3793() {
        return profiles;
    }

    /** Runs the task on the server thread; what it throws is printed, as the game logs it. */
    @Override
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        });
    }

    /** The player leaves (kicked when a reason is given), and DISCONNECT fires. */
    public void disconnect(class_3222 player, class_2561 reason) {
        if (players.online.remove(player.method_5667()) == null) return;
        String name = player.method_7334().getName();
        System.out.println(reason == null ? name + " left" : name + " was kicked: " + reason.literal());
        ServerPlayConnectionEvents.DISCONNECT.listeners().forEach(l -> l.onPlayDisconnect(player.field_13987, this));
    }
}
