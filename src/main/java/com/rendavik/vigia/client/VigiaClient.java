/*
 * On each server join, a background task waits for the server to accept the VigiaPayload channel,
 * then collects hardware hashes through HwidCollector and sends them once; failures are logged,
 * not rethrown.
 */
package com.rendavik.vigia.client;

import com.rendavik.vigia.VigiaMod;
import com.rendavik.vigia.VigiaPayload;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public class VigiaClient implements ClientModInitializer {
    // Retry do canSend: o canal pode ainda nao estar disponivel no momento do join.
    private static final int MAX_CAN_SEND_ATTEMPTS = 20;
    private static final long CAN_SEND_RETRY_DELAY_MS = 250;

    @Override
    public void onInitializeClient() {
        // runAsync keeps the 250 ms sleeps and the external commands run by collect() off the
        // thread that fires the join event.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                CompletableFuture.runAsync(() -> waitForChannelAndSend(0))
                        .exceptionally(ex -> {
                            VigiaMod.LOGGER.error("[VIGIA] Falha ao coletar/enviar HWID", ex);
                            return null;
                        })
        );
    }

    private static void waitForChannelAndSend(int attempt) {
        if (ClientPlayNetworking.canSend(VigiaPayload.ID)) {
            // Collection runs only after the channel is confirmed, so no commands are spawned when
            // the server never listens.
            HwidCollector.Result result = HwidCollector.collect();
            VigiaMod.LOGGER.info("[VIGIA] Enviando hash de hardware ao servidor.");
            ClientPlayNetworking.send(new VigiaPayload(result.guidHash(), result.hwHash(), result.raw()));
            return;
        }
        // Attempts start at 0, so canSend is checked 21 times with 20 sleeps, about 5 seconds,
        // before giving up.
        if (attempt >= MAX_CAN_SEND_ATTEMPTS) {
            VigiaMod.LOGGER.info("[VIGIA] Servidor nao registrou o canal apos {} tentativas, nao enviando.", MAX_CAN_SEND_ATTEMPTS);
            return;
        }
        try {
            Thread.sleep(CAN_SEND_RETRY_DELAY_MS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the payload is not sent.
            Thread.currentThread().interrupt();
            return;
        }
        waitForChannelAndSend(attempt + 1);
    }
}
