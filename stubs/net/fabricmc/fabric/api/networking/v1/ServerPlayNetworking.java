package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/** Stand-in for Fabric API's server networking: decodes what a client sent and hands it to the receiver of its id. */
public final class ServerPlayNetworking {
    public static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player) {}

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(id, handler);
    }

    /** The bytes of a payload sent by the client of {@code player}, handled on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710.class_9154<?> id, byte[] bytes) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (handler == null) return;
        player.server.execute(() ->
                handler.receive(PayloadTypeRegistry.playC2S().codec(id).decode(new class_2540(bytes)), new Context(player)));
    }
}
