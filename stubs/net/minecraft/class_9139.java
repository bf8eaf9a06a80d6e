package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Stand-in for the game's packet codec: encodes a value into a buffer and decodes it back. */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /**
     * Declared here, where the game's codec builders use the datafixer library's Function3.
     */
    interface Function3<A, C, D, R> {
        R apply(A first, C second, D third);
    }

    static <B, V> class_9139<B, V> method_56438(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            public V decode(B buf) {
                return decoder.apply(buf);
            }

            public void encode(B buf, V value) {
                encoder.accept(value, buf);
            }
        };
    }

    static <B, C, T1, T2, T3> class_9139<B, C> method_56436(
            class_9139<B, T1> codec1, Function<C, T1> getter1,
            class_9139<B, T2> codec2, Function<C, T2> getter2,
            class_9139<B, T3> codec3, Function<C, T3> getter3,
            Function3<T1, T2, T3, C> constructor) {
        return method_56438((value, buf) -> {
            codec1.encode(buf, getter1.apply(value));
            codec2.encode(buf, getter2.apply(value));
            codec3.encode(buf, getter3.apply(value));
        }, buf -> constructor.apply(codec1.decode(buf), codec2.decode(buf), codec3.decode(buf)));
    }
}
