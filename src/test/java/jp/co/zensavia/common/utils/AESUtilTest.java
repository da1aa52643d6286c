/*
 * Checks AESUtil's encrypt and decrypt: text comes back only under the key it was encrypted with,
 * and a wrong key or null, malformed, too short or altered input gives null rather than an
 * exception.
 */
package jp.co.zensavia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lock secrets and stored passwords go through AESUtil; nothing stored must read as null. */
@RunWith(RobolectricTestRunner.class)
public class AESUtilTest {

    @Test
    public void roundTripGivesTheTextBackUnderTheSameKeyOnly() {
        String encrypted = AESUtil.encrypt("alice", "1234 パス");
        assertNotNull(encrypted);
        assertNotEquals("1234 パス", encrypted);
        assertEquals("1234 パス", AESUtil.decrypt("alice", encrypted));
        // A different account name must not decrypt: the result is null, not wrong text.
        assertNull(AESUtil.decrypt("bob", encrypted));
        // no account: the same (empty) key both ways
        assertEquals("(0,0)(1,1)", AESUtil.decrypt(null, AESUtil.encrypt(null, "(0,0)(1,1)")));
    }

    @Test
    public void nullOrBadInputDecryptsToNull() {
        assertNull(AESUtil.decrypt("alice", null));
        assertNull(AESUtil.decrypt("alice", "not base64 !!"));
        assertNull(AESUtil.decrypt("alice", "AAAA"));
        String encrypted = AESUtil.encrypt("alice", "secret");
        // Picks a character sure to differ from the one at index 20, so the splice below changes
        // exactly one character of the ciphertext.
        String damaged = (encrypted.charAt(20) == 'A' ? "B" : "A");
        damaged = encrypted.substring(0, 20) + damaged + encrypted.substring(21);
        assertNull(AESUtil.decrypt("alice", damaged));
        assertNull(AESUtil.encrypt("alice", null));
    }
}
