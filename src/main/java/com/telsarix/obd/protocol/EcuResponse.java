/*
 * Parsed reply from one ECU: the header text naming the sender and the data as byte values in
 * ints. Its setters are protected, so classes in this package, such as ResponseParser, fill it.
 * equals and hashCode compare the header and the array contents, so identical bytes from different
 * ECUs are unequal.
 */
package com.telsarix.obd.protocol;

import java.util.Arrays;

public class EcuResponse {
    private String header;
    private int[] data;

    protected void setHeader(String s) {
        this.header = s;
    }

    protected void setData(int[] s) {
        this.data = s;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in this object.
     */
    public int[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EcuResponse other = (EcuResponse) obj;
        if (!Arrays.equals(data, other.data))
            return false;
        if (header == null) {
            if (other.header != null)
                return false;
        } else if (!header.equals(other.header))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(data);
        result = prime * result + ((header == null) ? 0 : header.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "EcuResponse [responseHeader=" + header + ", responseData="
                + Arrays.toString(data) + "]";
    }
}
