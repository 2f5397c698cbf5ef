// Stands in for an ELM327 Bluetooth OBD-II adapter and the car behind it (a CAN 11-bit/500k ECU
// at 7E8): it answers the app's requests on a pair of streams (its end of the Bluetooth serial
// link), computing every reply from the vehicle state below with the SAE J1979 encodings.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

public class Elm327 {

    public int speed = 50;                  // km/h
    public int rpm = 1500;
    public int coolant = 90;                // °C
    public int intakeAir = 30;              // °C
    public int ambient = 20;                // °C
    public double maf = 12.5;               // g/s
    public int map = 45;                    // kPa
    public int barometric = 101;            // kPa
    public double fuelLevel = 60;           // %
    public double throttle = 18;            // %
    public double engineLoad = 30;          // %
    public int runtime = 600;               // s
    public int fuelPressure = 300;          // kPa
    public double fuelRailPressure = 350;   // kPa
    public double fuelRate = 1.8;           // L/h
    public double lambda = 1.0;             // commanded equivalence ratio
    public double catalyst = 450;           // °C
    public int oilTemp = 95;                // °C
    public double o2Volts = 0.45;           // V
    public double battery = 12.6;           // V
    public List<String> storedCodes = new ArrayList<>(Arrays.asList("P0133"));
    public List<String> pendingCodes = new ArrayList<>(Arrays.asList("P0171"));
    public List<String> permanentCodes = new ArrayList<>();
    public String vin = "1HGCM82633A004352";
    public String calibrationId = "CAL0A1B2C3";
    public String cvn = "1A2B3C4D";
    public String identity = "ELM327 v1.5";
    /** With the ignition off, no ECU answers an OBD request. */
    public boolean ignitionOn = true;
    /** Mode 01 PIDs answered; every PID modelled below to start with. */
    public final TreeSet<Integer> supported = new TreeSet<>();

    private boolean echo = true;
    private boolean spaces = true;
    private boolean headers = false;
    private final StringBuilder request = new StringBuilder();
    private final LinkedBlockingQueue<Integer> toApp = new LinkedBlockingQueue<>();

    public Elm327() {
        for (int pid = 1; pid < 0x100; pid++) {
            if (pid % 0x20 != 0 && encode(pid) != null) supported.add(pid);
        }
    }

    /** The adapter's end of the link that the app writes to: each '\r' ends one request. */
    public final OutputStream requests = new OutputStream() {
        @Override
        public void write(int b) {
            if (b != '\r') {
                request.append((char) b);
                return;
            }
            for (byte c : reply(request.toString()).getBytes()) toApp.add(c & 0xFF);
            request.setLength(0);
        }
    };

    /** The adapter's end of the link that the app reads its replies from. */
    public final InputStream replies = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                return toApp.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    };

    /** Drops the link: the app reads the end of the stream. */
    public void disconnect() {
        toApp.add(-1);
    }

    /** A new link: nothing the app left unread on a dropped one reaches it. */
    public void connect() {
        toApp.clear();
    }

    /** The full reply text to one request (given without its '\r'): echo, answer, prompt. */
    public synchronized String reply(String request) {
        String prefix = echo ? request + "\r" : "";
        return prefix + answer(request.replace(" ", "").toUpperCase(Locale.ROOT)) + "\r\r>";
    }

    private String answer(String r) {
        if (r.startsWith("AT")) return at(r.substring(2));
        if (!ignitionOn) return "UNABLE TO CONNECT";
        int[] payload;
        try {
            payload = obd(Integer.parseInt(r.substring(0, 2), 16), r.length() > 2 ? Integer.parseInt(r.substring(2), 16) : -1);
        } catch (RuntimeException e) {
            return "?";
        }
        return payload == null ? "NO DATA" : frames(payload);
    }

    private String at(String command) {
        switch (command) {
            case "Z":
                echo = true;
                spaces = true;
                headers = false;
                return "\r\r" + identity;
            case "I":
                return identity;
            case "E0":
            case "E1":
                echo = command.endsWith("1");
                return "OK";
            case "S0":
            case "S1":
                spaces = command.endsWith("1");
                return "OK";
            case "H0":
            case "H1":
                headers = command.endsWith("1");
                return "OK";
            // Acknowledged but ignored: after L1 a real ELM327 adds line feeds to its replies,
            // which this never does.
            case "L0":
            case "L1":
            case "CAF1":
            case "AT0":
            case "SP0":
                return "OK";
            case "DP":
                return "ISO 15765-4 (CAN 11/500)";
            case "DPN":
                // "A": found by the automatic search (protocol 0, the adapter's default)
                return "A6";
            case "RV":
                return String.format(Locale.ROOT, "%.1fV", battery);
            default:
                return "?";
        }
    }

    /** The ECU's response payload to a request, or null for no answer. */
    private int[] obd(int mode, int pid) {
        switch (mode) {
            case 0x01:
                int[] data = pid % 0x20 == 0 ? bitmap(pid) : supported.contains(pid) ? encode(pid) : null;
                return data == null ? null : concat(new int[]{0x41, pid}, data);
            case 0x03:
                return codes(0x43, storedCodes);
            case 0x07:
                return codes(0x47, pendingCodes);
            case 0x0A:
                return codes(0x4A, permanentCodes);
            case 0x04:
                storedCodes.clear();
                pendingCodes.clear();
                return new int[]{0x44};
            case 0x09:
                data = pid == 2 ? ascii(vin, 17) : pid == 4 ? ascii(calibrationId, 16) : pid == 6 ? bytes(cvn) : null;
                return data == null ? null : concat(new int[]{0x49, pid, 0x01}, data);
            default:
                return null;
        }
    }

    /** Supported-PID bits for base+1..base+0x20; the last bit says a higher PID is supported. */
    private int[] bitmap(int base) {
        if (base > 0 && supported.higher(base) == null) return null;
        int[] bits = new int[4];
        for (int i = 0; i < 32; i++) {
            int pid = base + 1 + i;
            if (supported.contains(pid) || (i == 31 && supported.higher(pid) != null)) {
                bits[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return bits;
    }

    /** A modelled mode-01 PID's data bytes from the vehicle state, or null when not modelled. */
    private int[] encode(int pid) {
        if (pid >= 0x14 && pid <= 0x1B) return new int[]{(int) Math.round(o2Volts * 200), 0xFF};
        if (pid >= 0x3C && pid <= 0x3F) return word((catalyst + 40) * 10);
        switch (pid) {
            case 0x01:
                // Bytes B to D, which carry readiness-monitor status in J1979, are always 0 here.
                return new int[]{(storedCodes.isEmpty() ? 0 : 0x80) | storedCodes.size(), 0, 0, 0};
            case 0x04:
                return percent(engineLoad);
            case 0x05:
                return new int[]{coolant + 40};
            case 0x0A:
                return new int[]{fuelPressure / 3};
            case 0x0B:
                return new int[]{map};
            case 0x0C:
                return word(rpm * 4);
            case 0x0D:
                return new int[]{speed};
            case 0x0F:
                return new int[]{intakeAir + 40};
            case 0x10:
                return word(maf * 100);
            case 0x11:
                return percent(throttle);
            case 0x1F:
                return word(runtime);
            case 0x22:
                return word(fuelRailPressure / 0.079);
            case 0x2F:
                return percent(fuelLevel);
            case 0x33:
                return new int[]{barometric};
            case 0x44:
                return word(lambda * 32768);
            case 0x46:
                return new int[]{ambient + 40};
            case 0x5C:
                return new int[]{oilTemp + 40};
            case 0x5E:
                return word(fuelRate * 20);
            default:
                return null;
        }
    }

    private static int[] percent(double value) {
        return new int[]{(int) Math.round(value * 255 / 100)};
    }

    private static int[] word(double value) {
        int n = (int) Math.round(value);
        return new int[]{n >> 8 & 0xFF, n & 0xFF};
    }

    /** Service byte, count, then two bytes per code: letter (P C B U) in the top two bits, digits. */
    private static int[] codes(int service, List<String> list) {
        int[] payload = new int[2 + 2 * list.size()];
        payload[0] = service;
        payload[1] = list.size();
        for (int i = 0; i < list.size(); i++) {
            String code = list.get(i);
            int value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
            payload[2 + 2 * i] = value >> 8;
            payload[3 + 2 * i] = value & 0xFF;
        }
        return payload;
    }

    /** The text's characters, zero-padded (or cut) to length bytes. */
    private static int[] ascii(String text, int length) {
        int[] data = new int[length];
        for (int i = 0; i < length && i < text.length(); i++) data[i] = text.charAt(i);
        return data;
    }

    private static int[] bytes(String hex) {
        int[] data = new int[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The payload as CAN frames from 7E8: a single frame up to 7 bytes, else an ISO-TP first frame
     * and consecutive frames padded with 00. Without headers, the ELM shows the length and
     * numbered lines instead.
     */
    private String frames(int[] payload) {
        String header = headers ? "7E8" + (spaces ? " " : "") : "";
        if (payload.length < 8) {
            int[] frame = concat(new int[]{payload.length}, payload);
            return header + hex(frame, headers ? 0 : 1);
        }
        StringBuilder text = new StringBuilder(headers ? "" : String.format("%03X\r", payload.length));
        for (int i = 0, seq = 0; i < payload.length; seq++) {
            int[] frame = new int[8];
            int start = seq == 0 ? 2 : 1;
            frame[0] = seq == 0 ? 0x10 | payload.length >> 8 : 0x20 | seq & 0xF;
            if (seq == 0) frame[1] = payload.length & 0xFF;
            int n = Math.min(8 - start, payload.length - i);
            System.arraycopy(payload, i, frame, start, n);
            i += n;
            text.append(headers ? header + hex(frame, 0) : (seq & 0xF) + ":" + (spaces ? " " : "") + hex(frame, start));
            if (i < payload.length) text.append('\r');
        }
        return text.toString();
    }

    private String hex(int[] data, int from) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < data.length; i++) {
            if (spaces && i > from) text.append(' ');
            text.append(String.format("%02X", data[i] & 0xFF));
        }
        return text.toString();
    }
}
