package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's payload types: the codec of each client-to-server payload id. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry();

    public final Map<class_8710.class_9154<?>, class_9139<class_2540, ?>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }

    public <T extends class_8710> PayloadTypeRegistry register(class_8710.class_9154<T> id, class_9139<class_2540, T> codec) {
        // Re-registering an id here replaces its codec, whereas Fabric API refuses a duplicate id.
        codecs.put(id, codec);
        return this;
    }

    @SuppressWarnings("unchecked")
    public class_9139<class_2540, class_8710> codec(class_8710.class_9154<?> id) {
        return (class_9139<class_2540, class_8710>) codecs.get(id);
    }
}
