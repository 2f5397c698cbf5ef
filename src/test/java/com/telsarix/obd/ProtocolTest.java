package com.telsarix.obd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import com.telsarix.obd.connection.ObdConnection;
import com.telsarix.obd.listener.ResultCallback;
import com.telsarix.obd.model.Command;
import com.telsarix.obd.protocol.CommandWorker;
import com.telsarix.obd.protocol.DiagnosticReader;
import com.telsarix.obd.protocol.Protocol;
import com.telsarix.obd.protocol.ResponseParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The rules that live data rests on: reply parsing per protocol, trouble-code letters,
 * supported-PID ranges and the worker's result status codes.
 */
public class ProtocolTest extends AppTest {

    @Test
    public void parsesCanAndLegacyRepliesAndDropsNegativeOnes() {
        // The same data byte, 0x32, must come out whether the frame carries an 11-bit or a 29-bit
        // CAN header.
        assertArrayEquals(new int[]{0x32}, data(Protocol.ISO_15765_11B_500, "7E803410D32", 0x0D, 1));
        assertArrayEquals(new int[]{0x32}, data(Protocol.ISO_15765_29B_500, "18DAF11003410D32", 0x0D, 1));
        // a multi-frame VIN: first frame with the length, then consecutive frames
        int[] vin = data(Protocol.ISO_15765_11B_500,
                "7E81014490201314847\r7E821434D3832363333\r7E82241303034333532", 2, 9);
        StringBuilder text = new StringBuilder();
        // Each data value is one character code. Joined, they must give the 17-character VIN.
        for (int c : vin) text.append((char) c);
        assertEquals("1HGCM82633A004352", text.toString());
        // The SEARCHING... line before the frame must not stop the parser from finding 0x32.
        assertArrayEquals(new int[]{0x32}, data(Protocol.ISO_9141_2, "SEARCHING...\r486B10410D32E0", 0x0D, 1));
        // A negative reply yields null, not an empty array.
        assertNull(ResponseParser.parseEcuResponses(Protocol.ISO_15765_11B_500, "7E8037F0112", 0x0D, 1));
        // a second ECU whose frame holds no data bytes adds no empty entry
        assertEquals(1, ResponseParser.parseEcuResponses(Protocol.ISO_15765_11B_500,
                "7E803410D32\r7E902410D", 0x0D, 1).length);
        // digits around a space or line feed stay together
        assertArrayEquals(new int[]{0xB, 0xE, 0x1, 0xF},
                ResponseParser.asciiHexToNibbles("BE 1F".getBytes(), 5));
    }

    @Test
    public void workerReportsDataNoDataCanErrorsAndUnreadableReplies() throws Exception {
        // Synchronized because the callback runs on the worker's thread while the test thread
        // polls the size.
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        CommandWorker worker = new CommandWorker(new ResultCallback() {
            @Override
            public void onResultReceived(int mode, int pid, int[] data, int origin, int status) {
                results.add(mode + " " + pid + " " + Arrays.toString(data) + " " + origin + " " + status);
            }

            @Override
            public void onMeasurement(Command command) {
            }
        });
        worker.start();
        // The replies are preset, so the four commands need no connection. The expected list shows
        // they are reported in queue order.
        worker.enqueue(reply("010D\r", "7E803410D32"));
        worker.enqueue(reply("010D\r", "NO DATA"));
        worker.enqueue(reply("0105\r", "CAN ERROR"));
        worker.enqueue(reply("010C\r", "STOPPED"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.size() == 4;
            }
        });
        worker.shutdown();
        // Each line is mode, pid, data, origin and status. Pid 13 is 0x0D, and data [50] is the
        // 0x32 of the first reply. Status 0 means data, while NO DATA, CAN ERROR and STOPPED give
        // -1, -2 and -3 with null data. Origin 2 is the value reply() hands to Command.
        assertEquals(Arrays.asList("1 13 [50] 2 0", "1 13 null 2 -1", "1 5 null 2 -2", "1 12 null 2 -3"),
                results);
    }

    @Test
    public void readsCodeLettersAndSupportedPidRanges() throws Exception {
        final ObdConnection link = ObdConnection.getInstance();
        link.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.ADDRESS));
        // Sending before the state is connected would reach no adapter, so the test waits first.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return link.getState() == ObdConnection.State.STATE_CONNECTED;
            }
        });
        // Turns echo and spaces off and headers on, so replies take the shape of the strings
        // parsed in the first test.
        link.send("ATE0\r");
        link.send("ATS0\r");
        link.send("ATH1\r");

        elm.storedCodes = Arrays.asList("P0133", "C0300", "B1000", "U0100");
        // Each of the four code letters must survive the round trip, while readDtcs(5) gets null.
        assertArrayEquals(new String[]{"P0133", "C0300", "B1000", "U0100"}, DiagnosticReader.readDtcs(3));
        assertNull(DiagnosticReader.readDtcs(5));

        elm.supported.retainAll(Arrays.asList(0x05, 0x0C, 0x0D, 0x2F, 0x46));
        // With support cut down to five PIDs, the answer also lists 0x20 and 0x40. These are the
        // range PIDs that must report further support before 0x2F and 0x46 can be found. The list
        // comes back in ascending order.
        assertArrayEquals(new int[]{0x05, 0x0C, 0x0D, 0x20, 0x2F, 0x40, 0x46}, DiagnosticReader.getSupportedPids(1));
    }

    private static int[] data(Protocol protocol, String reply, int pid, int mode) {
        // Takes the first ECU's data. Use it only for replies expected to parse, since a null
        // result throws here.
        return ResponseParser.parseEcuResponses(protocol, reply, pid, mode)[0].getData();
    }

    private static Command reply(String request, String response) {
        // The response is set at once, so the worker reports from it without any link.
        Command command = new Command(2, (byte) 0, request);
        command.setResponse(response);
        return command;
    }
}
