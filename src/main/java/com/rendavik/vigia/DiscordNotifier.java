package com.rendavik.vigia;

import com.rendavik.vigia.VigiaStore.KnownPlayer;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

/** Posta os alertas de contas alternativas num webhook do Discord. */
public final class DiscordNotifier {
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /** Separador dos campos do `raw` que o cliente manda (OS, GUID, HWID): U+0001. */
    private static final String RAW_FIELD_SEP = "\u0001";

    private DiscordNotifier() {}

    /**
     * Monta a mensagem e envia sem segurar a thread do servidor. Url em branco: nada e enviado.
     * Falha de conexao ou resposta fora de 2xx so vai pro log.
     */
    public static void notifyAltMatch(String webhookUrl, VigiaSeverity severity, String playerName, String uuid,
                                      String ip, boolean ipMatch, boolean guidMatch, boolean hwMatch,
                                      String rawDebug, List<KnownPlayer> otherAccounts) {
        if (webhookUrl == null || webhookUrl.isBlank()) return;

        StringBuilder text = new StringBuilder()
                .append("**[").append(severity).append("]** ").append(playerName)
                .append(" compartilha sinais com outra(s) conta(s)\n")
                .append("uuid: ").append(uuid).append("\nip: ").append(ip)
                .append("\nsinais: ip=").append(ipMatch).append(" guid=").append(guidMatch).append(" hwid=").append(hwMatch)
                .append("\ncontas relacionadas:");
        for (KnownPlayer p : otherAccounts) {
            text.append("\n- ").append(p.name()).append(" (uuid ").append(p.uuid())
                    .append("), visto pela primeira vez em ").append(p.firstSeen());
        }
        if (!rawDebug.isBlank()) text.append("\nraw (os | guid | hwid): ").append(rawDebug.replace(RAW_FIELD_SEP, " | "));

        JsonObject body = new JsonObject();
        body.addProperty("content", text.toString());
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
                if (error != null) {
                    VigiaMod.LOGGER.error("[VIGIA] Falha ao enviar alerta ao Discord: {}", error.toString());
                } else if (response.statusCode() / 100 != 2) {
                    VigiaMod.LOGGER.error("[VIGIA] Discord respondeu {} ao alerta: {}", response.statusCode(), response.body());
                }
            });
        } catch (IllegalArgumentException e) {
            VigiaMod.LOGGER.error("[VIGIA] URL do webhook invalida: {}", webhookUrl);
        }
    }
}
