/*
 * Ranks a match: hardware with GUID is CRITICAL, hardware or IP with GUID is ALERT, IP alone is
 * WARN, and GUID alone is NONE.
 */
package com.rendavik.vigia;

public enum VigiaSeverity {
    NONE,
    WARN,
    ALERT,
    CRITICAL;

    public static VigiaSeverity compute(boolean ipMatch, boolean guidMatch, boolean hwMatch) {
        if (hwMatch && guidMatch) return CRITICAL;
        if (hwMatch) return ALERT;
        if (ipMatch && guidMatch) return ALERT;
        if (ipMatch) return WARN;
        return NONE;
    }
}
