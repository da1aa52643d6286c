/*
 * Parses a policy response made of a 12-byte header followed by policy data. The header holds the
 * signature, the total length and a 4-byte field that is read and discarded. The policy data is
 * total length minus 12 bytes long. getMaxSession reads exactly four bytes of that data as a
 * big-endian int.
 */
package jp.co.zensavia.common.ssg;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SP_AUTH_POLICY_INFO {

    // Signature         0-3
    public byte[] signature = new byte[4];

    // Total Length      4-7
    public int totalLength;

    // Policy data
    public byte[] policyData;

    public SP_AUTH_POLICY_INFO() {
        this.signature[0] = 'S';
        this.signature[1] = 'l';
        this.signature[2] = 'S';
        this.signature[3] = 'P';
        this.totalLength = 0xC;
    }

    public int getMaxSession() {
        // Any other length, including no data at all, gives 0.
        if (this.policyData == null || this.policyData.length != 4)
            return 0;

        ByteBuffer wrapped = ByteBuffer.wrap(policyData);
        return wrapped.getInt();
    }

    public byte[] getPolicy_data() {
        return this.policyData;
    }

    public void setBytes(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value);
        buffer.get(this.signature, 0, 4);
        this.totalLength = buffer.getInt();
        // Skips bytes 8 to 11 without storing them.
        buffer.getInt();

        // For example, a totalLength of 16 gives 4 bytes of policy data. A value of 12 or less
        // leaves policyData unchanged, which is null on a new object. A declared size larger than
        // the bytes left throws BufferUnderflowException.
        if (this.totalLength > 0xC) {
            int cbSize = this.totalLength - 0xC;
            if (cbSize > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] str = new byte[cbSize];
            buffer.get(str, 0, cbSize);
            this.policyData = str;
        }

    }
}
