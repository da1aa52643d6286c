package jp.co.zensavia.common.ssg;

import java.nio.ByteBuffer;

public class SP_AUTH_SPECIFY {

    // Signature          0-3
    public byte[] signature = new byte[4];

    // totalLength        4-7
    public int totalLength;

    // Version            8-9
    public byte versionMajor;
    public byte versionMinor;

    // Reserved           10-11
    public byte[] reserved = new byte[2];

    // AuthType           12-15
    public int authType;

    public SP_AUTH_SPECIFY() {
        this.signature[0] = 'S';
        this.signature[1] = 'l';
        this.signature[2] = 'S';
        this.signature[3] = 'P';
        // 0x10 is 16: 4 + 4 + 1 + 1 + 2 + 4.
        this.totalLength = 0x10;
    }

    public byte[] getBytes() {
        // Always 16 bytes, whatever totalLength holds.
        ByteBuffer buffer = ByteBuffer.allocate(0x10);
        buffer.put(this.signature);
        buffer.putInt(this.totalLength);
        buffer.put(this.versionMajor);
        buffer.put(this.versionMinor);
        buffer.put(this.reserved);
        buffer.putInt(this.authType);

        return buffer.array();
    }

    public int get_auth_type() {
        return this.authType;
    }

    public boolean isAuthSpecify(byte[] value) {
        ByteBuffer resBuffer = ByteBuffer.wrap(value);
        // Checks only byte 9 and not the signature, accepting any array whose byte 9 is 0. An
        // array shorter than 10 bytes throws IndexOutOfBoundsException.
        byte authType = resBuffer.get(9);
        if (authType == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setBytes(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.get(this.signature, 0, 4);
        // totalLength is stored but not used to limit parsing, since exactly 16 bytes are read.
        this.totalLength = buffer.getInt();
        this.versionMajor = buffer.get();
        this.versionMinor = buffer.get();
        buffer.get(this.reserved, 0, 2);
        this.authType = buffer.getInt();
    }
}
