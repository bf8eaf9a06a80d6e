package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for authlib's game profile: a UUID and a name. */
public record GameProfile(UUID id, String name) {
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
