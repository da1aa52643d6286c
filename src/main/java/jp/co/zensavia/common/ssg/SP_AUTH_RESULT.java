/*
 * Holds an authentication result: a 28-byte big-endian header followed by optional extension data.
 * The header carries the signature, length, version, port, result code, an 8-byte session id and
 * the extension flags. setBytes fills the fields from a received array, getBytes writes the header
 * back out, and isAuthResult checks a raw array before it is parsed.
 */
package jp.co.zensavia.common.ssg;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class SP_AUTH_RESULT {

    /**
     * Bit 0 of extFlags, tested with CheckExtFlag.
     */
    public static final int EXTFLAG_MARSTLS = (1 << 0);
    public static final int RESULT_SUCCESS = 0x00000000;
    /**
     * 0xFFFFFFFF is -1 as an int, so this equals -1 - 0x7FFFFFFF = Integer.MIN_VALUE, or
     * 0x80000000. The next two constants are 0x80000001 and 0x80000002.
     */
    public static final int RESULT_FAIL_AUTH = 0xFFFFFFFF - 0x7FFFFFFF;
    public static final int RESULT_FAIL_MULTILOGIN = 0xFFFFFFFF - 0x7FFFFFFE;
    public static final int RESULT_FAIL_ATTR_CHECK = 0xFFFFFFFF - 0x7FFFFFFD;

    // Signature : 0 - 3
    public byte[] signature = new byte[4];

    // Total Length : 4 - 7
    public int totalLength;

    // Version : 8 - 9
    public byte versionMajor;
    public byte versionMinor;

    // MarsPort: 10-11
    public short marsPort;

    // Return: 12 - 15
    public int result;

    // sessionID: 16-23
    public byte[] sessionId = new byte[8];

    // flag: 24-27
    public int extFlags;

    // extend data: 28 - n
    public byte[] extData;

    public SP_AUTH_RESULT() {
        this.signature[0] = 'S';
        this.signature[1] = 'l';
        this.signature[2] = 'S';
        this.signature[3] = 'P';
        this.totalLength = 28;
    }

    public boolean CheckExtFlag(int value) {
        // True if any bit of value is set. For example, extFlags 3 with EXTFLAG_MARSTLS gives
        // true.
        if ((this.extFlags & value) != 0) {
            return true;
        }

        return false;
    }

    public byte[] getBytes() {
        // Writes only the 28-byte header, leaving out extData even when totalLength is larger.
        ByteBuffer buffer = ByteBuffer.allocate(28);
        buffer.put(this.signature);
        buffer.putInt(this.totalLength);
        buffer.put(this.versionMajor);
        buffer.put(this.versionMinor);
        buffer.putShort(this.marsPort);
        buffer.putInt(this.result);
        buffer.put(this.sessionId);
        buffer.putInt(this.extFlags);

        return buffer.array();
    }

    public byte[] getExt_data() {
        return this.extData;
    }

    public short getMars_port() {
        return this.marsPort;
    }

    public int get_result() {
        return this.result;
    }

    public byte[] get_session_id() {
        // Returns the internal array, so any change a caller makes alters this object.
        return this.sessionId;
    }

    public boolean isAuthResult(byte[] value) {
        ByteBuffer resBuffer = ByteBuffer.wrap(value);
        byte[] magic = new byte[4];
        resBuffer.get(magic, 0, 4);
        if (!Arrays.equals(new byte[]{'S', 'l', 'S', 'P'}, magic)) {
            return false;
        } else {
            resBuffer.rewind();
            // An absolute read of byte 9, where setBytes reads versionMinor; the value 1 marks an
            // auth result. An array shorter than 4 bytes throws BufferUnderflowException, and one
            // shorter than 10 throws IndexOutOfBoundsException.
            byte authType = resBuffer.get(9);
            if (authType == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void setBytes(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.get(this.signature, 0, 4);
        this.totalLength = buffer.getInt();
        this.versionMajor = buffer.get();
        this.versionMinor = buffer.get();
        marsPort = buffer.getShort();
        result = buffer.getInt();
        buffer.get(this.sessionId, 0, 8);
        this.extFlags = buffer.getInt();

        // For example, a totalLength of 40 gives 12 bytes of extData. A value of 28 or less leaves
        // extData unchanged.
        if (this.totalLength > 28) {
            int cbSize = this.totalLength - 28;
            if (cbSize > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            ByteBuffer byteBuffer = ByteBuffer.allocate(cbSize);
            buffer.get(byteBuffer.array(), 0, cbSize);
            this.extData = byteBuffer.array();
        }
    }
}
