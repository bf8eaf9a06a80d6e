/*
 * Client-to-server message carrying a GUID hash, a hardware hash and a raw debug string under the
 * channel vigia:hwid_report. CODEC turns the three strings into the record, and VigiaMod calls
 * register() before attaching its receiver to ID.
 */
package com.rendavik.vigia;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record VigiaPayload(String guidHash, String hwHash, String rawDebug) implements class_8710 {
    public static final class_8710.class_9154<VigiaPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("vigia", "hwid_report"));
    /**
     * Fields are decoded in the listed order through identical string write and read pairs, so a
     * sender must write guidHash, hwHash and rawDebug in this order.
     */
    public static final class_9139<class_2540, VigiaPayload> CODEC = class_9139.method_56436(
            class_9139.<class_2540, String>method_56438((value, buf) -> buf.method_10814(value), buf -> buf.method_19772()), VigiaPayload::guidHash,
            class_9139.<class_2540, String>method_56438((value, buf) -> buf.method_10814(value), buf -> buf.method_19772()), VigiaPayload::hwHash,
            class_9139.<class_2540, String>method_56438((value, buf) -> buf.method_10814(value), buf -> buf.method_19772()), VigiaPayload::rawDebug,
            VigiaPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void register() {
        PayloadTypeRegistry.playC2S().register(ID, CODEC);
    }
}
