package net.fabricmc.fabric.api.client.networking.v1;

import java.util.concurrent.CountDownLatch;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Stand-in for Fabric API's client networking. The console host sets {@code connection}, the player this
 * client plays as, before the client's JOIN, and waits on {@code sent} for its report.
 */
public final class ClientPlayNetworking {
    public static volatile class_3222 connection;
    public static volatile CountDownLatch sent = new CountDownLatch(1);

    public static boolean canSend(class_8710.class_9154<?> id) {
        return ServerPlayNetworking.RECEIVERS.containsKey(id);
    }

    public static void send(class_8710 payload) {
        class_2540 buf = new class_2540();
        PayloadTypeRegistry.playC2S().codec(payload.method_56479()).encode(buf, payload);
        ServerPlayNetworking.receive(connection, payload.method_56479(), buf.toByteArray());
        sent.countDown();
    }
}
