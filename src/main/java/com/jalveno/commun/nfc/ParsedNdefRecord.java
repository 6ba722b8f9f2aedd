package com.jalveno.commun.nfc;

/**
 * Implementations turn one parsed NDEF record into display text.
 */
public interface ParsedNdefRecord {
    /**
     * Returns a short, user-friendly string that can be shown in a UI.
     */
    public String str();
}
