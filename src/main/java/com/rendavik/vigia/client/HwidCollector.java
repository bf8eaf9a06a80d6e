package com.rendavik.vigia.client;

import com.rendavik.vigia.VigiaMod;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Coleta identificadores de hardware (GUID do OS e identificador de hardware) nas plataformas
 * suportadas: Windows, macOS, Linux e Android. Os hashes retornados sao SHA-256 hex.
 *
 * Em caso de falha de plataforma, retorna string vazia ("") para o campo correspondente.
 */
@Environment(EnvType.CLIENT)
public final class HwidCollector {

    /** DEBUG: marca que o Result inclui o valor cru (GUID + SN). */
    public static final boolean DEBUG_INCLUDE_RAW = false;

    /** Separador do campo `raw` do Result: char U+0001 (SOH). */
    static final String RAW_FIELD_SEP = "\u0001";

    private HwidCollector() {}

    @Environment(EnvType.CLIENT)
    private enum Platform { WINDOWS, MACOS, LINUX, ANDROID, UNKNOWN }

    /**
     * Resultado da coleta: os hashes SHA-256 calculados no cliente e, so com DEBUG_INCLUDE_RAW,
     * o valor cru (plataforma, GUID e identificador de hardware); senao raw e "".
     */
    @Environment(EnvType.CLIENT)
    public record Result(String guidHash, String hwHash, String raw) {}

    private static Platform detectPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return Platform.WINDOWS;
        if (os.contains("mac") || os.contains("darwin")) return Platform.MACOS;
        if (os.contains("nux") || os.contains("nix")) {
            // Android reporta "Linux" no os.name mas tem build.prop em /system.
            boolean android = new File("/system/build.prop").exists()
                    || new File("/system/bin/getprop").exists();
            return android ? Platform.ANDROID : Platform.LINUX;
        }
        return Platform.UNKNOWN;
    }

    /** Coleta GUID + identificador de hardware e devolve os hashes (e o valor cru, se DEBUG_INCLUDE_RAW). */
    public static Result collect() {
        Platform platform = detectPlatform();
        Optional<String> guid;
        Optional<String> hw;
        switch (platform) {
            case WINDOWS -> { guid = windowsGuid(); hw = windowsHw(); }
            case MACOS   -> { guid = macGuid();     hw = macHw(); }
            case LINUX   -> { guid = linuxGuid();   hw = linuxHw(); }
            case ANDROID -> { guid = androidGuid(); hw = androidHw(); }
            default      -> { guid = Optional.empty(); hw = Optional.empty(); }
        }
        String guidHash = guid.map(HwidCollector::sha256).orElse("");
        String hwHash = hw.map(HwidCollector::sha256).orElse("");
        // raw = <OS>, <GUID> e <HW_SN> separados por RAW_FIELD_SEP.
        String raw = DEBUG_INCLUDE_RAW ? String.join(RAW_FIELD_SEP,
                platform.name(),
                guid.orElse(""),
                hw.orElse("")) : "";
        return new Result(guidHash, hwHash, raw);
    }

    // ----- Windows -----
    private static Optional<String> windowsGuid() {
        return runCommand("reg", "query",
                "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Cryptography",
                "/v", "MachineGuid")
                .flatMap(out -> extract(out, "MachineGuid\\s+REG_SZ\\s+(\\S+)"));
    }

    private static Optional<String> windowsHw() {
        Optional<String> maybeDisk = runCommand(
                "powershell", "-NoProfile", "-Command",
                "(Get-CimInstance Win32_DiskDrive | Select-Object -First 1 -ExpandProperty SerialNumber)")
                .map(String::trim).filter(s -> !s.isEmpty());
        Optional<String> maybeBios = runCommand(
                "powershell", "-NoProfile", "-Command",
                "(Get-CimInstance Win32_ComputerSystemProduct | Select-Object -ExpandProperty UUID)")
                .map(String::trim).filter(s -> !s.isEmpty());

        if (maybeDisk.isEmpty() || maybeBios.isEmpty()) return Optional.empty();

        // Bloqueia combos com placeholder (VMs/containers sem hardware real).
        if (KNOWN_PLACEHOLDER_UUIDS.contains(maybeBios.get().toLowerCase(Locale.ROOT))) {
            return Optional.empty();
        }
        if (looksLikePlaceholder(maybeDisk.get())) {
            return Optional.empty();
        }
        return Optional.of(maybeDisk.get() + "|" + maybeBios.get());
    }

    // UUIDs SMBIOS de placeholder conhecidos; qualquer um deles invalida o identificador.
    private static final Set<String> KNOWN_PLACEHOLDER_UUIDS = Set.of(
            "03000200-0400-0500-0006-000700080009",
            "00000000-0000-0000-0000-000000000000",
            "ffffffff-ffff-ffff-ffff-ffffffffffff"
    );

    // ----- macOS -----
    private static Optional<String> macGuid() {
        return macIoregValue("IOPlatformUUID");
    }

    private static Optional<String> macHw() {
        return macIoregValue("IOPlatformSerialNumber");
    }

    private static Optional<String> macIoregValue(String key) {
        return runCommand("ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                .flatMap(out -> extract(out, "\"" + key + "\"\\s*=\\s*\"([^\"]+)\""));
    }

    // ----- Linux -----
    private static Optional<String> linuxGuid() {
        return readFirstLine("/etc/machine-id")
                .or(() -> readFirstLine("/var/lib/dbus/machine-id"));
    }

    private static Optional<String> linuxHw() {
        return runCommand("findmnt", "-no", "UUID", "/")
                .map(String::trim)
                .filter(s -> !s.isEmpty());
    }

    // ----- Android -----
    private static Optional<String> androidGuid() {
        return runCommand("settings", "get", "secure", "android_id")
                .map(String::trim)
                .filter(s -> !s.isEmpty() && !s.equalsIgnoreCase("null"));
    }

    private static Optional<String> androidHw() {
        return runCommand("getprop", "ro.serialno")
                .map(String::trim)
                .filter(s -> !s.isEmpty() && !s.equalsIgnoreCase("unknown"));
    }

    // ----- helpers -----
    private static Optional<String> readFirstLine(String path) {
        try {
            List<String> lines = Files.readAllLines(Path.of(path));
            return lines.stream().map(String::trim).filter(s -> !s.isEmpty()).findFirst();
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            VigiaMod.LOGGER.error("[VIGIA] Falha ao gerar hash", e);
            return "";
        }
    }

    private static Optional<String> runCommand(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                }
            }
            boolean finished = process.waitFor(5, TimeUnit.SECONDS);
            if (!finished) {
                process.destroyForcibly();
                return Optional.empty();
            }
            if (process.exitValue() != 0) {
                return Optional.empty();
            }
            return Optional.of(output.toString());
        } catch (Exception e) {
            VigiaMod.LOGGER.warn("[VIGIA] Comando falhou: {}", String.join(" ", command));
            return Optional.empty();
        }
    }

    /**
     * Heuristica de placeholder: valor vazio ou com <= 2 caracteres alfanumericos
     * distintos (tipo 'AAAAAA').
     */
    private static boolean looksLikePlaceholder(String value) {
        String stripped = value.replaceAll("[^a-zA-Z0-9]", "");
        if (stripped.isEmpty()) return true;
        long distinctChars = stripped.toLowerCase(Locale.ROOT).chars().distinct().count();
        return distinctChars <= 2;
    }

    private static Optional<String> extract(String text, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
    }
}
