/*
 * Builds SlSP auth-result frames by hand and checks that SP_AUTH_RESULT recognises them, reads
 * each header field and treats the bytes after the 28-byte header as extension data. It also
 * checks that a changed type byte or magic is refused, that a declared length past the frame's end
 * throws, and that SP_AUTH_SPECIFY round-trips a 16-byte frame.
 */
package jp.co.zensavia.common.ssg;

import static org.junit.Assert.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import org.junit.Test;

/** The gateway's SlSP frames that login rests on: the auth-result header with its extension data. */
public class SlspFrameTest {

    /**
     * Offsets: magic 0, total length 4, single bytes 8 and 9, port 10, result 12, session id 16,
     * flags 24; bodyLength bytes 'a', 'b', ... follow from 28, and totalLength is written as
     * given, unchecked.
     */
    private static byte[] authResult(int totalLength, int bodyLength, int result) {
        ByteBuffer b = ByteBuffer.allocate(28 + bodyLength);
        b.put(new byte[]{'S', 'l', 'S', 'P'}).putInt(totalLength).put((byte) 1).put((byte) 1)
                .putShort((short) 8443).putInt(result).put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8})
                .putInt(SP_AUTH_RESULT.EXTFLAG_MARSTLS);
        for (int i = 0; i < bodyLength; i++) b.put((byte) ('a' + i));
        return b.array();
    }

    @Test
    public void authResultCarriesSessionPortFlagsAndExtData() {
        SP_AUTH_RESULT r = new SP_AUTH_RESULT();
        byte[] frame = authResult(31, 3, SP_AUTH_RESULT.RESULT_SUCCESS);
        assertTrue(r.isAuthResult(frame));
        r.setBytes(frame);
        assertEquals(SP_AUTH_RESULT.RESULT_SUCCESS, r.get_result());
        assertEquals(8443, r.getMars_port());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, r.get_session_id());
        assertTrue(r.CheckExtFlag(SP_AUTH_RESULT.EXTFLAG_MARSTLS));
        // Extension data is the total length minus the 28-byte header: 31 - 28 = 3 bytes, "abc".
        assertEquals("abc", new String(r.getExt_data()));
    }

    @Test
    public void authResultRejectsOtherFramesAndShortBodies() {
        byte[] frame = authResult(28, 0, SP_AUTH_RESULT.RESULT_FAIL_AUTH);
        // Byte 9 set to 0 makes a frame that SP_AUTH_SPECIFY accepts and SP_AUTH_RESULT refuses.
        frame[9] = 0;
        assertFalse(new SP_AUTH_RESULT().isAuthResult(frame));
        assertTrue(new SP_AUTH_SPECIFY().isAuthSpecify(frame));
        frame[0] = 'X';
        frame[9] = 1;
        assertFalse(new SP_AUTH_RESULT().isAuthResult(frame));
        try {
            // Declares 40 bytes over a 31-byte array, so reading 12 bytes of extension data runs
            // past the end.
            new SP_AUTH_RESULT().setBytes(authResult(40, 3, 0));
            fail("a declared length past the frame must not be read");
        } catch (BufferUnderflowException expected) {
        }
    }

    @Test
    public void authSpecifyRoundTrip() {
        SP_AUTH_SPECIFY s = new SP_AUTH_SPECIFY();
        s.authType = 3;
        byte[] bytes = s.getBytes();
        assertEquals(16, bytes.length);
        SP_AUTH_SPECIFY back = new SP_AUTH_SPECIFY();
        back.setBytes(bytes);
        assertEquals(3, back.get_auth_type());
        assertEquals(16, back.totalLength);
    }
}
