package net.minecraft;

import java.net.InetSocketAddress;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's server-side player. */
public class class_3222 {
    public final MinecraftServer server;
    public final class_3244 field_13987;
    private final GameProfile profile;

    public class_3222(MinecraftServer server, GameProfile profile, InetSocketAddress address) {
        this.server = server;
        this.profile = profile;
        // Here the player makes its own handler, where the game attaches one when the connection
        // is set up.
        this.field_13987 = new class_3244(this, address);
    }

    public GameProfile method_7334() {
        return profile;
    }

    public String method_5845() {
        return profile.getId().toString();
    }

    public UUID method_5667() {
        return profile.getId();
    }
}
