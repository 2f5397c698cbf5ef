package com.telsarix.obd;

import java.util.ArrayList;

/**
 * Hex and time formatting, and the adapter facts read during set-up (protocol, VIN, calibration
 * id, CVN, adapter version, supported PIDs) for the screens to show.
 */
public class HexUtils {

    /**
     * Static, so each value holds until it is replaced; each is null until first set.
     */
    private static String protocol;
    private static String vin;
    private static String calibrationId;
    private static String cvn;
    private static String elmVersion;
    private static ArrayList<Integer> supportedPids;

    /** Two upper-case hex digits, e.g. 13 gives "0D". */
    public static String toHex(int value) {
        // %02X pads to at least two digits but never truncates: 256 gives "100".
        return String.format("%02X", value);
    }

    public static String pidHex(int pid) {
        return toHex(pid);
    }

    /** Each pair of hex digits as one character; 00 padding bytes are skipped. */
    public static String hexToAscii(String hex) {
        StringBuilder text = new StringBuilder();
        // The i + 1 bound drops a trailing odd digit, so "41424" gives "AB".
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            // A non-hex pair throws NumberFormatException.
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c != 0) text.append((char) c);
        }
        return text.toString();
    }

    /** "HH:MM:SS", e.g. 3725 gives "01:02:05". */
    public static String formatDuration(int seconds) {
        // Hours never wrap: 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static void setProtocolName(String name) {
        protocol = name;
    }

    public static String getProtocol() {
        return protocol;
    }

    public static void setVin(String value) {
        vin = value;
    }

    public static String getVin() {
        return vin;
    }

    public static void setCalibrationId(String value) {
        calibrationId = value;
    }

    public static String getCalId() {
        return calibrationId;
    }

    public static void setCalibrationVerification(String value) {
        cvn = value;
    }

    public static String getCvn() {
        return cvn;
    }

    public static void setElmVersion(String version) {
        elmVersion = version;
    }

    public static String getObdInfo() {
        return elmVersion;
    }

    public static void setSupportedPids(int[] pids) {
        // Each call builds a fresh list that replaces any earlier one.
        supportedPids = new ArrayList<>();
        for (int pid : pids) supportedPids.add(pid);
    }

    /** The supported mode-01 PIDs, or null until the adapter set-up has stored them. */
    public static ArrayList<Integer> getSupportedPids() {
        return supportedPids;
    }
}
