package net.minecraft;

import java.net.InetSocketAddress;

/** Stand-in for the game's connection handler of a player. */
public class class_3244 {
    public final class_3222 field_14140;
    private final InetSocketAddress address;

    public class_3244(class_3222 player, InetSocketAddress address) {
        this.field_14140 = player;
        this.address = address;
    }

    public InetSocketAddress method_48107() {
        return address;
    }

    /**
     * No packet is sent here: the player is dropped and DISCONNECT fires at once.
     */
    public void method_52396(class_2561 reason) {
        field_14140.server.disconnect(field_14140, reason);
    }
}
