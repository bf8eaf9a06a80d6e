package net.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game's list of online players. */
public class class_3324 {
    public final Map<UUID, class_3222> online = new ConcurrentHashMap<>();

    public class_3222 method_14602(UUID id) {
        return online.get(id);
    }
}
