package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's command source: the console (level 4) or a player (level 0). */
public record class_2168(MinecraftServer server, String name, int level) {
    public boolean method_9259(int required) {
        return level >= required;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        System.out.println("[to " + name + "] " + feedback.get().literal());
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
