/*
 * Reads diagnostic data from the vehicle over the shared ObdConnection. Each public method sends a
 * request string, passes the raw reply to ResponseParser.dispatchParse along with the protocol
 * from CommandWorker and the expected pid and mode, and turns the per-module hex payloads it gets
 * back into a result. The VIN and calibration ID are converted from hex to ASCII, the CVN is
 * returned as hex, trouble codes are decoded from four-digit groups, and supported PIDs are
 * collected by chaining bitmap requests. All methods are static and keep no state between calls.
 */
package com.telsarix.obd.protocol;

import android.util.Log;

import com.telsarix.obd.HexUtils;
import com.telsarix.obd.connection.ObdConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DiagnosticReader {


    /**
     * Read the VIN from the vehicle.
     *
     * @return Vehicle Identification Number or <code>null</code> if not
     * supported by the vehicle.
     */
    public static String readVin() {
        ObdConnection obdConnection = ObdConnection.getInstance();
        // Mode 09 PID 02 is the OBD-II VIN request, and the carriage return ends the command.
        String response = obdConnection.send("0902\r");
        String vin = null;
        if (response != null) {
            // The pid (2) and mode (9) passed here are the ones that were requested.
            LinkedHashMap<String, StringBuilder> map = ResponseParser.dispatchParse(
                    CommandWorker.getProtocol(), response, 2, 9);
            // When several modules answer, only the first module's payload is decoded.
            String r = firstValue(map);
            if (r != null) {
                vin = HexUtils.hexToAscii(r);
            }
        }
        return vin;
    }

    /**
     * Returns the payload of the map's first entry in insertion order, or null when the map is
     * null or empty.
     */
    private static String firstValue(LinkedHashMap<String, StringBuilder> map) {
        String result = null;
        if (map != null && map.size() > 0) {
            Collection<StringBuilder> values = map.values();
            if (values != null) {
                Iterator<StringBuilder> iterator = values.iterator();
                if (iterator.hasNext()) {
                    result = iterator.next().toString();
                }
            }
        }
        return result;
    }

    /**
     * Splits the hex text into four-digit groups. Trailing characters that do not fill a group are
     * ignored, and Integer.parseInt throws NumberFormatException on a group that is not hex. For
     * example, "0133" is 0x0133: its top two bits are 0, which gives "P", and its digits 0, 1, 3,
     * 3 give "P0133". "C1A2" has top bits 3, so it becomes "U01a2", because toHexString writes
     * lowercase letters.
     */
    private static ArrayList<String> parseDtcCodes(String response) {
        int num = response.length() / 4;
        ArrayList<String> codeList = new ArrayList<String>();
        for (int i = 0, j = 0; i < num; i++, j += 4) {
            String value = response.substring(j, (i + 1) * 4);
            // An all-zero group is padding and produces no code.
            if (value.equalsIgnoreCase("0000")) continue;
            String code;
            int code_int = Integer.parseInt(value, 16);
            StringBuilder trouble_code = new StringBuilder();
            // A four-digit value is at most 0xFFFF, so shifting right by 14 leaves 0 to 3 and one
            // of the cases always matches.
            switch (code_int >> 14) {
                case 0:
                    trouble_code.append("P");
                    break;
                case 1:
                    trouble_code.append("C");
                    break;
                case 2:
                    trouble_code.append("B");
                    break;
                case 3:
                    trouble_code.append("U");
                    break;
            }
            // The first digit keeps only bits 12 and 13, so it is 0 to 3. The next three are full
            // nibbles.
            trouble_code.append(Integer.toHexString((code_int & 16383) >> 12));
            trouble_code.append(Integer.toHexString((code_int & 4095) >> 8));
            trouble_code.append(Integer.toHexString((code_int & 255) >> 4));
            trouble_code.append(Integer.toHexString((code_int & 15) >> 0));
            code = trouble_code.toString();
            codeList.add(code);
        }
        return codeList;
    }

    /**
     * Parses the supported PIDs in the response details and adds them to
     * supportedPidList.
     *
     * @param socketResponse The raw response to the supported PID request
     */
    public static void parseSupportedPids(String socketResponse, int mode, int pid,
                                          HashMap<String, ArrayList<Byte>> supportedPidBitsPerModule,
                                          ArrayList<Integer> supportedPidList) {
        // A null reply or a NO DATA reply leaves both output collections unchanged.
        if (socketResponse == null || socketResponse.contains("NO DATA")) {
            Log.e("Get Supported PID", " PID " + Integer.toHexString(pid) + " not supported");
            return;
        }

        LinkedHashMap<String, StringBuilder> map = ResponseParser.dispatchParse(
                CommandWorker.getProtocol(), socketResponse, pid, mode);
        if (map == null || map.size() == 0) return;

        int numBytes;
        int pidCtr;
        ArrayList<Byte> supportedPidBits;
        // Bits are stored per module across calls, so each later block is appended after that
        // module's earlier bits. Bit index k, counting from 0, stands for PID k+1. For example, a
        // first nibble of 0xB (1011) on the PID 00 reply marks PIDs 1, 3 and 4.
        for (String moduleName : map.keySet()) {
            if (moduleName == null) continue;
            StringBuilder ret_bytes = map.get(moduleName);
            if (ret_bytes == null) continue;
            String hexString = ret_bytes.toString();
            supportedPidBits = supportedPidBitsPerModule.get(moduleName);
            if (supportedPidBits == null) {
                supportedPidBits = new ArrayList<>();
                supportedPidBitsPerModule.put(moduleName, supportedPidBits);
                pidCtr = 0;
            } else {
                // Scanning resumes at the last bit of the earlier block. That bit was already
                // handled, and the contains check keeps it from being added twice.
                pidCtr = supportedPidBits.size() - 1;
            }
            int[] nibbles = ResponseParser.asciiHexToNibbles(hexString.getBytes(), hexString.length());
            if (nibbles != null) {
                // Each nibble expands into four bits, most significant first.
                for (int nibble : nibbles) {
                    supportedPidBits.add((byte) ((nibble & 8) != 0 ? 1 : 0));
                    supportedPidBits.add((byte) ((nibble & 4) != 0 ? 1 : 0));
                    supportedPidBits.add((byte) ((nibble & 2) != 0 ? 1 : 0));
                    supportedPidBits.add((byte) ((nibble & 1) != 0 ? 1 : 0));
                }
            }

            numBytes = supportedPidBits.size();
            // Clamps the -1 that an existing but empty bit list produces.
            if (pidCtr <= 0) pidCtr = 0;
            for (; pidCtr < numBytes; pidCtr++) {
                // The contains check prevents duplicates when several modules report the same PID.
                if (supportedPidBits.get(pidCtr) == 1 && !supportedPidList.contains(pidCtr + 1)) {
                    supportedPidList.add(pidCtr + 1);
                }
            }
        }
    }

    /**
     * Asks for the mode's PID 00 bitmap. Each later request, for 0x20 up to 0xC0, is sent only if
     * the previous replies flagged that PID, so the chain stops at the first unflagged block
     * boundary. Returns the flagged PIDs sorted ascending, or an empty array when nothing is
     * supported.
     */
    public static int[] getSupportedPids(int mode) {
        ObdConnection obdConnection = ObdConnection.getInstance();
        // Mode 1 requests end with only a carriage return. Every other mode gets "00" before it.
        String testCmd = mode == 1 ? "\r" : "00\r";
        ArrayList<Integer> supportedPIDList = new ArrayList<Integer>();
        HashMap<String, ArrayList<Byte>> supportedPidBitsPerModule = new HashMap<String, ArrayList<Byte>>();
        int[] supportedPids;
        // The request is "0" followed by the mode in hex, the PID from pidHex and the suffix, so
        // mode 1 starts with "01".
        String response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0) + testCmd);
        System.out.println(response);
        parseSupportedPids(response, mode, 0, supportedPidBitsPerModule, supportedPIDList);
        // PID 0x20 (32) is the last bit of the first block. When it is set, the next block, 33 to
        // 64, is requested.
        if (supportedPIDList.contains(0x20)) {
            response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0x20) + testCmd);
            parseSupportedPids(response, mode, 0x20, supportedPidBitsPerModule, supportedPIDList);
        }
        if (supportedPIDList.contains(0x40)) {
            response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0x40) + testCmd);
            parseSupportedPids(response, mode, 0x40, supportedPidBitsPerModule, supportedPIDList);
        }
        if (supportedPIDList.contains(0x60)) {
            response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0x60) + testCmd);
            parseSupportedPids(response, mode, 0x60, supportedPidBitsPerModule, supportedPIDList);
        }
        if (supportedPIDList.contains(0x80)) {
            response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0x80) + testCmd);
            parseSupportedPids(response, mode, 0x80, supportedPidBitsPerModule, supportedPIDList);
        }
        if (supportedPIDList.contains(0xA0)) {
            response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0xA0) + testCmd);
            parseSupportedPids(response, mode, 0xA0, supportedPidBitsPerModule, supportedPIDList);
        }
        if (supportedPIDList.contains(0xC0)) {
            response = obdConnection.send("0" + Integer.toHexString(mode) + HexUtils.pidHex(0xC0) + testCmd);
            parseSupportedPids(response, mode, 0xC0, supportedPidBitsPerModule, supportedPIDList);
        }
        // The list is in discovery order across modules, so it is copied and sorted to give
        // ascending order.
        int len = supportedPIDList.size();
        supportedPids = new int[len];
        int i = 0;
        for (Integer val : supportedPIDList) {
            supportedPids[i++] = val;
        }
        Arrays.sort(supportedPids);
        return supportedPids;
    }

    /**
     * Read the calibration identifier from the vehicle.
     *
     * @return The calibration ID or <code>null</code> if it could not be read.
     */
    public static String readCalibrationId() {
        ObdConnection obdConnection = ObdConnection.getInstance();
        // Mode 09 PID 04 requests the calibration ID. Its payload is decoded to ASCII like the
        // VIN.
        String response = obdConnection.send("0904\r");
        String cid = null;
        if (response != null) {
            LinkedHashMap<String, StringBuilder> map = ResponseParser.dispatchParse(
                    CommandWorker.getProtocol(), response, 4, 9);
            String r = firstValue(map);
            if (r != null) {
                cid = HexUtils.hexToAscii(r);
            }
            return cid;
        }
        return null;
    }

    public static String[] readDtcs(int service) {
        String[] codes = null;
        // Only services 0x03, 0x07 and 0x0A are accepted. Any other value returns null without
        // sending anything.
        if (service != 0x03 && service != 0x07 && service != 0x0A) return null;
        ObdConnection obdConnection = ObdConnection.getInstance();
        // Integer.toHexString writes lowercase, so service 0x0A is sent as "0a\r".
        String response = obdConnection.send("0" + Integer.toHexString(service) + "\r");
        if (response == null || response.contains("NO DATA")) return null;
        LinkedHashMap<String, StringBuilder> map = ResponseParser.dispatchParse(
                CommandWorker.getProtocol(), response, -1, service);
        // A null map returns null, while a map with no codes gives an empty array.
        if (map == null) {
            Log.e("readStoredDTC", "Could not read DTCs...");
            return codes;
        }
        ArrayList<String> codeList = new ArrayList<>();
        ArrayList<String> list;
        // Codes from all modules are combined in map order, and duplicates are kept.
        for (StringBuilder stringBuilder : map.values()) {
            String rawResponse = stringBuilder.toString();
            list = parseDtcCodes(rawResponse);
            if (list == null) continue;
            codeList.addAll(list);
        }
        codes = codeList.toArray(new String[codeList.size()]);
        return codes;
    }

    /**
     * Read the CVN from the vehicle.
     *
     * @return The raw CVN response or <code>null</code> if it could not be read.
     */
    public static String readCalibrationVerification() {
        ObdConnection obdConnection = ObdConnection.getInstance();
        String response = obdConnection.send("0906\r");
        String cvn = null;
        if (response != null) {
            LinkedHashMap<String, StringBuilder> map = ResponseParser.dispatchParse(
                    CommandWorker.getProtocol(), response, 0x06, 0x09);
            String r = firstValue(map);
            if (r != null) {
                // Unlike the VIN, the CVN payload is returned as hex text without conversion.
                cvn = r;
            }
        }
        return cvn;
    }

    /**
     * Clear the vehicle's stored DTCs.
     */
    public static void clearDtcs() {
        ObdConnection obdConnection = ObdConnection.getInstance();
        // The reply to the mode 04 request is ignored, so a failed clear goes unreported.
        obdConnection.send("04\r");
    }
}
