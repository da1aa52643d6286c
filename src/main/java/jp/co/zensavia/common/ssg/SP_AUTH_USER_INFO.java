/*
 * Serializes a user's credentials as a big-endian packet. A 16-byte header holds the signature,
 * total length, auth type, reserved bytes and the two lengths as shorts, and the user id bytes and
 * password bytes follow it. If either string is null or empty, only the header is produced.
 */
package jp.co.zensavia.common.ssg;

import java.nio.ByteBuffer;

public class SP_AUTH_USER_INFO {

    // Signature:       0-3
    public byte[] signature = new byte[4];

    // totalLength:     4-7
    public int totalLength;

    // authType:        8
    public byte authType;

    // Reserved[3]:     9-11
    public byte[] reserved = new byte[3];

    // userIdLength:    12-13
    public short userIdLength;

    // passwordLength:  14-15
    public short passwordLength;

    // userID[n]:       16-(15+n)
    public String userId;

    // password[n]:     (16+n)-m
    public String password;

    public SP_AUTH_USER_INFO() {
        this.signature[0] = 'S';
        this.signature[1] = 'l';
        this.signature[2] = 'S';
        this.signature[3] = 'P';
        this.totalLength = 0x10;
    }

    public byte[] getBytes() {
        // Null チェック
        if (this.userId == null || this.userId.isEmpty() || this.password == null || this.password.isEmpty()) {
            // userIdLength and passwordLength are not reset here, so lengths left over from an
            // earlier call with credentials are still written into the header.
            this.totalLength = 0x10;
        } else {
            // Cast to short, so lengths above 32767 bytes wrap around.
            this.userIdLength = (short) this.userId.getBytes().length;
            this.passwordLength = (short) this.password.getBytes().length;
            // e.g. userId "abc" and password "pw12" give 16 + 3 + 4 = 23 bytes; lengths are
            // counted in encoded bytes.
            this.totalLength = 16 + this.userIdLength + this.passwordLength;
        }

        // The buffer is sized to totalLength, which must equal 16 plus the bytes written below.
        ByteBuffer buffer = ByteBuffer.allocate(this.totalLength);
        buffer.put(this.signature);
        buffer.putInt(this.totalLength);
        buffer.put(this.authType);
        buffer.put(this.reserved);
        buffer.putShort(this.userIdLength);
        buffer.putShort(this.passwordLength);
        // Null チェック
        if (this.userId == null || this.userId.isEmpty() || this.password == null || this.password.isEmpty()) {
            // nop
        } else {
            // Copies all encoded bytes of each string, using the platform default
            // charset.
            buffer.put(this.userId.getBytes());
            buffer.put(this.password.getBytes());
        }

        return buffer.array();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserid(String userid) {
        this.userId = userid;
    }
}
