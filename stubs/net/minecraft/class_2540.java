package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Stand-in for the game's packet buffer: strings written as a length and their UTF-8 bytes. */
public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteBuffer readable;

    public class_2540() {
        this(new byte[0]);
    }

    public class_2540(byte[] bytes) {
        readable = ByteBuffer.wrap(bytes);
    }

    /**
     * The length is a 4-byte int with no cap here, where the game writes a capped VarInt.
     */
    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        written.writeBytes(ByteBuffer.allocate(4).putInt(bytes.length).array());
        written.writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        byte[] bytes = new byte[readable.getInt()];
        readable.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }
}
