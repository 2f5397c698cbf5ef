/*
 * Runs the adapter start-up sequence off the UI thread: reset, set line options, confirm that a
 * mode 01 request is answered, then store the protocol, version and vehicle identifiers in
 * HexUtils and set the static protocol CommandWorker parses with. doInBackground returns the
 * protocol description on success and null otherwise. Failure statuses -1 and -2 are sent from the
 * background thread, while status 0 and onInitialized come from onPostExecute, and only for a
 * non-null result.
 */
package com.telsarix.obd.protocol;

import android.os.AsyncTask;

import com.telsarix.obd.HexUtils;
import com.telsarix.obd.connection.ObdConnection;

public class AdapterInitTask extends AsyncTask<Void, String, String> {

    private ObdConnection connection;
    private InitListener callback;

    public AdapterInitTask(ObdConnection connection, InitListener listener) {
        this.connection = connection;
        this.callback = listener;
    }

    /**
     * Sends mode 01 PID 00 twice and judges only the second reply, which must contain the positive
     * prefix 4100.
     */
    private boolean probeProtocol() {
        connection.sendCommand("0100\r");
        String res = connection.sendCommand("0100\r");  // get the data after the command

        return (res != null && res.contains("4100"));
    }

    @Override
    protected String doInBackground(Void... params) {
        String res = connection.sendCommand("ATZ\r");
        if (res != null && res.contains("ELM327")) {

            connection.sendCommand("ATE0\r");
            connection.sendCommand("ATS0\r");
            // Headers stay on in replies, which the parsers need because they take the ECU header
            // from the start of each line.
            connection.sendCommand("ATH1\r");
            connection.sendCommand("ATL0\r");
            connection.sendCommand("ATCAF1\r");     // CAN使用正常格式
            connection.sendCommand("ATAT0\r");

            // The protocol already set on the adapter is tried first; automatic search is selected
            // and the probe repeated only if that fails.
            boolean isConnected = probeProtocol();

            if (!isConnected) {
                connection.sendCommand("ATSP0\r"); // fall back to automatic protocol search
                isConnected = probeProtocol();
            }
            if (isConnected) {
                res = connection.sendCommand("ATDP\r");   // get protocol name
                String protocolRes = connection.sendCommand("ATDPN\r");         // get protocol number字符
                String model = connection.sendCommand("ATI\r"); // 读取ELM版本
                if (protocolRes != null) {
                    // The number is one hex digit, after an "A" when the search found it ("A6");
                    // protocols past the enum (J1939 and the user ones) keep the current one.
                    String number = protocolRes.trim();
                    // Example: a reply of A6 gives digit 6, which is ISO_15765_11B_500, the
                    // seventh constant; a last character that is not hex throws out of
                    // doInBackground.
                    int p = Integer.parseInt(number.substring(number.length() - 1), 16);
                    if (p < Protocol.values().length) {
                        CommandWorker.setProtocol(Protocol.values()[p]);   // 在这里设置协议
                    }
                }

                int[] supportedPIDs01 = DiagnosticReader.getSupportedPids(1);

                HexUtils.setElmVersion(model);      // 取出model信息中的版本值
                HexUtils.setSupportedPids(supportedPIDs01);    // 保存支持的PID
                String calId = DiagnosticReader.readCalibrationId();
                HexUtils.setCalibrationId(calId);      //保存标定ID

                String vin = DiagnosticReader.readVin();        //获取车辆识别码车型号
                HexUtils.setVin(vin);

                String calibrationValue = DiagnosticReader.readCalibrationVerification();        //标定验证ID
                HexUtils.setCalibrationVerification(calibrationValue);

                HexUtils.setProtocolName(res);    // get the Protocol value

                // The raw ATDP text, not the enum, is what onInitialized receives.
                return res;

            } else {
                if (callback != null) {
                    callback.onStatus(-2);
                }
            }
        } else {
            if (callback != null) {
                callback.onStatus(-1);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        handleProgress(values);
    }

    /**
     * Empty hook; nothing here calls publishProgress, so it runs only if a subclass does.
     */
    protected void handleProgress(String... values) {
    }

    protected void deliverResult(String protocol) {
        if (protocol != null && callback != null) {
            callback.onStatus(0);   // 表示OK
            callback.onInitialized(protocol);
        }
    }

    @Override
    protected void onPostExecute(String protocol) {
        deliverResult(protocol);
    }

    /**
     * Statuses sent here: 0 success, -1 reset reply without the expected identifier, -2 no
     * protocol answered.
     */
    public interface InitListener {
        void onStatus(int status);

        void onInitialized(String protocol);
    }
}
