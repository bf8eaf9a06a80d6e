package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

/** Stand-in for the game's cache of the profiles the server has seen. */
public class class_3312 {
    public final Map<UUID, GameProfile> seen = new ConcurrentHashMap<>();

    public Optional<GameProfile> method_14512(UUID id) {
        return Optional.ofNullable(seen.get(id));
    }

    public Optional<GameProfile> findByName(String name) {
        return seen.values().stream().filter(profile -> profile.getName().equalsIgnoreCase(name)).findFirst();
    }
}
