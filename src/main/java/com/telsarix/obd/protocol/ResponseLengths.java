package com.telsarix.obd.protocol;

public class ResponseLengths {

    // data length in bytes for a mode 01 pid, or -1 when the pid is not listed
    public static int getDataLength(final int pid) {
        // The legacy parser cuts mode 01 data of these pids to this size, at two hex characters
        // per byte. E.g. 0x7F keeps 26 characters.
        switch (pid) {

            case 0x68:
            case 0x69:
            case 0x75:
            case 0x76:
            case 0x7A:
            case 0x7B:
                return 7;

            case 0x6D:
                return 6;

            case 0x70:
            case 0x78:
            case 0x79:
            case 0x7C:
                return 9;

            case 0x7F:
                return 13;

            case 0x81:
            case 0x82:
                return 21;

            case 0x85:
                return 10;

        }

        return -1;
    }
}
