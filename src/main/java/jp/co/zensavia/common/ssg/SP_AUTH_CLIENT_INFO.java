/*
 * Builds a client request as a big-endian byte array: a 28-byte header followed by optional extra
 * data. The constructor sets the signature, default version and size bytes, and a local IPv4
 * address if one is found. A setCmd_ method then sets the two-byte command type and subtype, and
 * for the session commands also the extra data. getBytes recomputes totalLength and writes the
 * fields in the order declared. setSSBInfo switches the version-related bytes between two fixed
 * presets.
 */
package jp.co.zensavia.common.ssg;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SP_AUTH_CLIENT_INFO {

    // Signature
    public byte[] signature = new byte[4];

    // TotalLength
    public int totalLength;

    // Version
    public byte versionMajor;
    public byte versionMinor;

    // Reserved(2byte)
    public byte reserved0;
    public byte reserved1;

    public byte flagA;

    public byte sizeParam;
    public byte sizeParam2;

    // Reserved2
    public byte reserved2;

    // SSB Client Type
    public int clientType;

    // Command Type
    public byte[] cmdType = new byte[2];

    // Command Sub Type
    public byte[] cmdSubType = new byte[2];

    // Client IP Address
    public byte[] clientAddress = new byte[4];

    // extra data
    public byte[] extraData;

    public SP_AUTH_CLIENT_INFO() {
        this.signature[0] = 'S';
        this.signature[1] = 'l';
        this.signature[2] = 'S';
        this.signature[3] = 'P';
        this.clientType = 0x1F;
        // 0x1C is 28, the header size: 4 + 4 + eight single bytes + 4 + 2 + 2 + 4.
        this.totalLength = 0x1C;
        this.versionMajor = 1;
        this.versionMinor = 1;
        this.flagA = 1;
        this.sizeParam = (byte) 0x08;
        this.sizeParam2 = (byte) 14;

        try {
            // clientAddress stays all zeros when the lookup throws or finds nothing.
            byte[] address = this.findLocalAddress(true);
            if (address != null) {
                this.clientAddress = address;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every interface and address, skipping loopback addresses, and overwrites result on
     * each match, so the last match wins. It returns 4 bytes for IPv4, 16 bytes for IPv6, or null
     * when nothing matches or the enumeration throws.
     */
    public final byte[] findLocalAddress(boolean ipv4) {
        byte[] result = null;
        try {
            List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : list) {
                List<InetAddress> addresses = Collections.list(ni.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        boolean isIPv4 = address instanceof Inet4Address;
                        if (ipv4) {
                            if (isIPv4) {
                                result = address.getAddress();
                            }
                        } else {
                            if (!isIPv4) {
                                result = address.getAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] getBytes() {
        if (this.extraData != null) {
            // For example, an 8-byte session ID gives a total of 28 + 8 = 36 bytes.
            this.totalLength = 0x1C + this.extraData.length;
        } else {
            this.totalLength = 0x1C;
        }

        // The buffer is sized exactly, so array() returns the whole packet with no trailing bytes.
        ByteBuffer buffer = ByteBuffer.allocate(this.totalLength);
        buffer.put(this.signature);
        buffer.putInt(this.totalLength);
        buffer.put(this.versionMajor);
        buffer.put(this.versionMinor);
        buffer.put(this.reserved0);
        buffer.put(this.reserved1);
        buffer.put(this.flagA);
        buffer.put(this.sizeParam);
        buffer.put(this.sizeParam2);
        buffer.put(this.reserved2);
        // Written as four big-endian bytes, so 0x1F becomes 00 00 00 1F.
        buffer.putInt(this.clientType);
        buffer.put(this.cmdType);
        buffer.put(this.cmdSubType);
        // clientAddress must stay 4 bytes, because the buffer is sized for a 28-byte header plus
        // the extra data.
        buffer.put(this.clientAddress);
        if (this.extraData != null) {
            buffer.put(this.extraData);
        }

        return buffer.array();
    }

    public void setCmd_Auth() {
        // extraData is not reset here or in the other commands without data, so reusing an
        // instance after a session command still appends that session data.
        cmdType[0] = 0;
        cmdType[1] = 0;
        cmdSubType[0] = 0;
        cmdSubType[1] = 0;
    }

    public void setCmd_CheckSessionID(byte[] sessionID, int cbSize) {
        cmdType[0] = 0;
        cmdType[1] = 3;
        cmdSubType[0] = 0;
        cmdSubType[1] = 1;
        // copyOf truncates to cbSize or pads with zeros. A negative cbSize throws
        // NegativeArraySizeException.
        extraData = Arrays.copyOf(sessionID, cbSize);
    }

    public void setCmd_GetMaxSession() {
        cmdType[0] = 0;
        cmdType[1] = 3;
        cmdSubType[0] = 0;
        cmdSubType[1] = 0;
    }

    public void setCmd_GetPolicy() {
        cmdType[0] = 0;
        cmdType[1] = 2;
        cmdSubType[0] = 0;
        cmdSubType[1] = 0;
    }

    /**
     * Same extra-data handling as setCmd_CheckSessionID, with command type 1 instead of 3.
     */
    public void setCmd_Logout(byte[] sessionID, int cbSize) {
        cmdType[0] = 0;
        cmdType[1] = 1;
        cmdSubType[0] = 0;
        cmdSubType[1] = 0;
        extraData = Arrays.copyOf(sessionID, cbSize);
    }

    public void setSSBInfo(int type) {
        // Only 1 and 0 are handled, and any other value leaves the fields unchanged. Type 1
        // restores the constructor's defaults, while type 0 sets all five fields to zero.
        if (type == 1) {
            this.versionMajor = (byte) type; //ver=1.1
            this.versionMinor = (byte) 1;
            this.flagA = (byte) 1;
            this.sizeParam = (byte) 0x08;
            this.sizeParam2 = (byte) 14;
        } else if (type == 0) {
            this.versionMajor = (byte) 0; //ver=0.0
            this.versionMinor = (byte) 0;
            this.flagA = (byte) 0;
            this.sizeParam = (byte) 0x00;
            this.sizeParam2 = (byte) 0;
        }
    }

}
