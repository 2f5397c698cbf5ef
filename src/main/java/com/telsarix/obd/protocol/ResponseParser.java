/*
 * Turns the adapter's raw text reply into per-ECU data arrays. parseEcuResponses uses
 * dispatchParse to pick a line parser by protocol, gets an ordered map from ECU header to hex data
 * text with the mode and PID echo removed, and converts each entry to byte values, dropping
 * entries that do not convert. CAN replies are read frame by frame with 3- or 8-character headers;
 * other protocols use a six-character header and search for the echoed reply prefix. Parse errors
 * are logged and yield null or a partial map rather than an exception.
 */
package com.telsarix.obd.protocol;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class ResponseParser {

    private static LinkedHashMap<String, StringBuilder> parseLegacyResponse(final String res, final int pid, final int mode) {
        String[] lines = res.split("\r");
        if (lines == null) {
            return null;
        }

        StringBuilder msgHeader = new StringBuilder();
        // Positive replies echo the mode plus 0x40, so mode 1 becomes 41; a negative pid leaves
        // only that part, so mode 3 gives 43.
        msgHeader.append(Integer.toHexString(0x40 + mode));

        if (pid >= 0) {//pid must be formatted as two hex chars
            if (pid <= 0x0f) {
                msgHeader.append("0");
            }
            msgHeader.append(Integer.toHexString(pid));
        }

        // toHexString gives lowercase letters, so PID 0x0c would be 0c without this step.
        String header = msgHeader.toString().toUpperCase(Locale.getDefault());

        int dataLength = -1;

        LinkedHashMap<String, StringBuilder> responses = new LinkedHashMap<>();

        for (String line : lines) {
            if (line.contains("SEARCHING")) {
                continue;
            }
            int index;
            String ecuHeader = null;
            StringBuilder ecuBytes;

            int length = line.length();
            if (line.contains(header) && length > 8) {
                //We need to break out the header in order to handle multiple
                //lines
                ecuHeader = line.substring(0, 6);
                // Searching again in the shortened text finds the prefix only after the header, so
                // a header containing the same characters is not matched.
                line = line.substring(6, length - 2);// drop the header and the last byte
                index = line.indexOf(header);
                if (index == -1) {
                    continue;
                }
                index += header.length();
                length = line.length();
                if (length <= index) {
                    continue;
                }
                line = line.substring(index, length);//Now, I should be left with just data bytes
                // For mode 9 PIDs 0, 2, 4 and 6, and for every mode 2 reply, one more byte after
                // the prefix is dropped before the data.
                if (mode == 9) {
                    if (pid == 0 || pid == 2 || pid == 4 || pid == 6) {
                        line = line.substring(Math.min(2, line.length()));
                    }
                } else if (mode == 2) {
                    line = line.substring(Math.min(2, line.length()));
                }
                // Lines with the same header are joined in arrival order, so a multi-line reply
                // becomes one hex string per ECU.
                if (responses.containsKey(ecuHeader)) {
                    ecuBytes = responses.get(ecuHeader);
                    ecuBytes.append(line);
                } else {
                    responses.put(ecuHeader, new StringBuilder(line));
                }
            } else {
                // A line without the prefix counts only as a continuation of an ECU already seen;
                // otherwise it is checked for a 7F negative reply, logged, and dropped.
                if (length > 8) {
                    ecuHeader = line.substring(0, 6);
                    if (responses.containsKey(ecuHeader)) {
                        ecuBytes = responses.get(ecuHeader);
                        ecuBytes.append(line.substring(6, length - 2));
                    } else {
                        String mayBe7f = line.substring(6, 8);
                        if (mayBe7f.equalsIgnoreCase("7F") && length >= 12) {
                            Log.i("Response Parser", "Negative response (7F) with error code " + line.substring(10, 12) + " for pid " + pid);
                        }
                    }
                }
            }
        }

        // Example: PID 0x68 is listed as 7 bytes, so any ECU string longer than 14 characters
        // keeps only its first 14; unlisted PIDs return -1 and are left as they are.
        if (mode == 1) { // cut mode 01 data to the known length of the pid
            dataLength = ResponseLengths.getDataLength(pid);
            if (dataLength > 0) {
                dataLength = dataLength * 2;
                for (StringBuilder b : responses.values()) {
                    if (b.length() > dataLength) {
                        String newValue = b.substring(0, dataLength);
                        b.setLength(0);
                        b.trimToSize();
                        b.append(newValue);
                    }
                }
            }
        }
        return responses;
    }

    /**
     * Reads ISO-TP style CAN frames: a header of 3 hex characters, or 8 with extended addressing,
     * then a frame-type digit. Single frames are stored whole, first frames start an entry and
     * record the total length, and consecutive frames are appended to the entry with the same
     * header. offset counts the echo characters skipped after the length field: 4 for mode and
     * PID, or 6 where one more byte follows.
     */
    private static LinkedHashMap<String, StringBuilder> parseCanResponse(final String res,
                                                                         final int pid, final int mode,
                                                                         boolean useExtendedAddressing) {
        System.out.println("Res " + res);
        String[] lines = res.split("\r");
        if (lines == null) {
            return null;
        }

        LinkedHashMap<String, StringBuilder> responses = new LinkedHashMap<>();

        String ecuHeader;
        String line;
        StringBuilder ecuBytes;
        int index = 0;
        int dataLength = 0;
        int end = 0;

        // An 11-bit header is three hex digits such as 7E8, a 29-bit one eight digits.
        int headerIndex = useExtendedAddressing ? 8 : 3;
        int offset = 4;
        // Mode 9 PIDs 2, 4, 6 and 10, and every mode 2 reply, carry an extra byte after the PID,
        // so six characters are skipped instead of four.
        if (mode == 0x9) {
            if (pid == 0x2 || pid == 0x4 || pid == 0x6 || pid == 0xa) {
                offset = 6;
            } else {
                offset = 4;
            }
        } else if (mode == 2) {
            offset = 6;
        } else {
            offset = 4;
        }

        int length;
        for (String s : lines) {
            try {
                line = s.trim();
                if (line.contains("SEARCHING")) {
                    continue;
                }

                length = line.length();
                // A line needs at least one character beyond the header and the frame-type digit
                // to be read.
                if (length <= (headerIndex + 2)) {
                    continue;
                }

                ecuHeader = line.substring(0, headerIndex);
                index = headerIndex + 1;
                // the digit after the header gives the frame type: 0 single, 1 first, 2 consecutive
                switch (Character.getNumericValue(line.charAt(headerIndex))) {
                    case 0:
                        Log.i("ResponseParser", line);
                        index += 1;
                        // The digit after the type digit is the byte count. Example: 7E803410D32
                        // has count 3, so 6 characters are needed; the echo 410D is skipped at
                        // offset 4, leaving 32.
                        int bytes = Character.getNumericValue(line.charAt(index - 1));
                        int bytes2 = 2 * bytes;
                        if (length < (index + bytes2)) {
                            continue;
                        }

                        String byte2 = line.substring(index, index + 2);
                        // A negative reply has 7F first and its error code two bytes later; it is
                        // logged and skipped, so no entry is made.
                        if (byte2.equalsIgnoreCase("7F")) {
                            Log.i("ResponseParser", "Negative response (7F) with error code " + line.substring(index + 4, index + 6) + " for pid " + pid);
                            continue;
                        }

                        index += offset;
                        end = index + (bytes2 - offset);

                        try {
                            line = line.substring(index, end);
                            ecuBytes = new StringBuilder(line);
                            responses.put(ecuHeader, ecuBytes);
                        } catch (Exception e) {
                            Log.e("ResponseParser", "Error in parsing");
                        }
                        break;
                    // Three hex digits after the type digit give the total byte count. Example,
                    // mode 9 PID 2: in 7E81014490201..., 014 is 20 bytes, so dataLength is 40 - 6
                    // = 34 and the data starts at character 13, after 490201. dataLength is a
                    // single value for the whole reply, so the last first frame sets the cut for
                    // every ECU.
                    case 1:
                        if (length <= (index + 3)) {
                            continue;
                        }

                        String lengthField = line.substring(index, index + 3).trim();
                        dataLength = Integer.parseInt(lengthField, 16) * 2;
                        dataLength -= offset;

                        index += 3 + offset;

                        line = line.substring(index, length);
                        ecuBytes = new StringBuilder(line);
                        responses.put(ecuHeader, ecuBytes);
                        break;
                    // The sequence digit after the type digit is skipped; a frame whose header
                    // never had a first or single frame is dropped.
                    case 2:
                        if (length <= (index + 1)) {
                            continue;
                        }

                        line = line.substring(index + 1, length);
                        ecuBytes = responses.get(ecuHeader);

                        if (ecuBytes != null) {
                            ecuBytes.append(line);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e("ResponseParser", e.getMessage());
            }
        }

        // Cuts each entry to the announced length, removing characters past it such as filler in
        // the last frame; with no first frame dataLength stays 0 and nothing is cut.
        if (dataLength > 0) {
            for (StringBuilder b : responses.values()) {
                if (b.length() > dataLength) {
                    String newValue = b.substring(0, dataLength);
                    b.setLength(0);
                    b.trimToSize();
                    b.append(newValue);
                }
            }
        }
        return responses;
    }

    /**
     * Packs hex digits into byte values two at a time. Example: 1AF8 gives nibbles 1, 10, 15, 8
     * and bytes 0x1A, 0xF8; with an odd count the last nibble stands alone, so 1AF gives 0x1A,
     * 0x0F. Input of one character or less, or with at most one hex digit, gives null.
     */
    private static int[] asciiHexToBytes(final byte[] data) {
        if (data == null || data.length <= 1) {
            return null;
        }

        int[] hex2 = asciiHexToNibbles(data, data.length);
        if (hex2 == null || hex2.length <= 1) {
            return null;
        }

        int[] res;
        int len = hex2.length;

        if (len % 2 == 0) {
            res = new int[len / 2];
        } else {
            res = new int[(len / 2) + 1];
        }

        for (int i = 0; i < res.length; i++) {
            int a = i * 2;
            int b = a + 1;
            if (b == len) {
                res[i] = hex2[a];
            } else {
                int c = hex2[a] << 4;
                int d = hex2[b];
                res[i] = c | d;
            }
        }

        return res;
    }

    /**
     * The counter rises only for hex digits, and digits in either case give the same value, so
     * other characters such as spaces are squeezed out: 1A F gives 1, 10, 15. The result is
     * shortened when anything was skipped, null when nothing was hex, and null on any exception,
     * such as bytesRead larger than the buffer.
     */
    public static int[] asciiHexToNibbles(final byte[] buffer, int bytesRead) {
        if (buffer == null || buffer.length == 0) {
            return null;
        }
        try {
            int[] int_buffer = new int[bytesRead];
            int int_buffer_counter = 0;
            for (int i = 0; i < bytesRead; i++) {
                int_buffer_counter++;
                if (buffer[i] >= 0x30 && buffer[i] <= 0x39) {
                    int_buffer[i] = buffer[i] - 0x30;
                } else {
                    switch (buffer[i]) {
                        case 0x41:
                            int_buffer[i] = 10;
                            break;
                        case 0x42:
                            int_buffer[i] = 11;
                            break;
                        case 0x43:
                            int_buffer[i] = 12;
                            break;
                        case 0x44:
                            int_buffer[i] = 13;
                            break;
                        case 0x45:
                            int_buffer[i] = 14;
                            break;
                        case 0x46:
                            int_buffer[i] = 15;
                            break;
                        case 0x61:
                            int_buffer[i] = 10;
                            break;
                        case 0x62:
                            int_buffer[i] = 11;
                            break;
                        case 0x63:
                            int_buffer[i] = 12;
                            break;
                        case 0x64:
                            int_buffer[i] = 13;
                            break;
                        case 0x65:
                            int_buffer[i] = 14;
                            break;
                        case 0x66:
                            int_buffer[i] = 15;
                            break;
                        default:
                            int_buffer_counter--;
                            continue;
                    }
                }
                // Each nibble moves down over the characters skipped before it.
                int_buffer[int_buffer_counter - 1] = int_buffer[i];
            }
            if (int_buffer_counter != bytesRead && int_buffer_counter >= 0) {
                if (int_buffer_counter == 0)
                    return null;
                int[] newData = new int[int_buffer_counter];
                System.arraycopy(int_buffer, 0, newData, 0, int_buffer_counter);
                return newData;
            }
            return int_buffer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns one EcuResponse per header in the order each header was first seen, or null when the
     * map is empty or no entry converts; the array is trimmed to the entries kept, and
     * CommandWorker reads only the first.
     */
    public static EcuResponse[] parseEcuResponses(Protocol p, final String res, final int pid, final int mode) {
        LinkedHashMap<String, StringBuilder> rmap = dispatchParse(p, res, pid, mode);
        if (rmap == null || rmap.isEmpty()) {
            return null;
        }

        Set<String> ecuHeaders = rmap.keySet();
        EcuResponse[] responses = new EcuResponse[rmap.size()];


        int index = 0;
        StringBuilder b;
        byte[] data;
        int[] intData;
        EcuResponse ecuResponse;
        for (String ecuHeader : ecuHeaders) {
            b = rmap.get(ecuHeader);
            if (b != null) {
                data = b.toString().getBytes();
                // An entry with at most one hex digit, such as an empty string left after the echo
                // was removed, converts to null and is skipped.
                intData = asciiHexToBytes(data);
                if (intData != null) {
                    ecuResponse = new EcuResponse();
                    ecuResponse.setHeader(ecuHeader);
                    ecuResponse.setData(intData);
                    responses[index++] = ecuResponse;
                }
            }
        }

        if (index > 0) {
            return Arrays.copyOf(responses, index);
        } else {
            return null;
        }

    }

    /**
     * The two 11-bit CAN constants read 3-character headers and the two 29-bit ones 8; the older
     * serial protocols go to the legacy parser. NONE, or an exception from a parser, gives null
     * after logging.
     */
    protected static LinkedHashMap<String, StringBuilder> dispatchParse(Protocol p, final String res, final int pid, final int mode) {
        LinkedHashMap<String, StringBuilder> rmap = null;
        try {
            switch (p) {
                case ISO_15765_11B_500:
                case ISO_15765_11B_250:
                    rmap = ResponseParser.parseCanResponse(res, pid, mode, false);
                    break;
                case ISO_15765_29B_250:
                case ISO_15765_29B_500:
                    rmap = ResponseParser.parseCanResponse(res, pid, mode, true);
                    break;
                case ISO_14230_4_KWP_5BAUD:
                case ISO_14230_4_KWP_FAST:
                case ISO_9141_2:
                case PWM:
                case VPW:
                    rmap = parseLegacyResponse(res, pid, mode);
                    break;
                case NONE:
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("ResponseParser", e.getMessage());
        }

        return rmap;
    }
}
