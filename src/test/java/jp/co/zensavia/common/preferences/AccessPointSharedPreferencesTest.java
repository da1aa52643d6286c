package jp.co.zensavia.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;

import jp.co.zensavia.common.ssg.SSGInfoItem;
import jp.co.zensavia.common.ssg.SSGPolicy;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.securebrowserpro.Application_SSB;

@RunWith(RobolectricTestRunner.class)
public class AccessPointSharedPreferencesTest {

    @Test
    public void theConnectionSavedByTheApplicationIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        AccessPoint ap = new AccessPoint(context, "office", "ssg.example", 45443);
        ap.getData().setUserId("alice");
        ap.getData().setNeedUserAuth(true);
        ap.getData().setCertSerial(new BigInteger("1234567890abcdef", 16));
        ap.getData().setSSGPolicy(new SSGPolicy("{\"common-policy\":{\"ssg\":{\"ssg-7\":3}}}"));
        ap.getData().setSSGInfoItem(new SSGInfoItem("ssg2.example", 443));
        ap.setSyncPersonalInfo(false);

        ((Application_SSB) context).setConnectedAccessPoint(ap);

        AccessPointSharedPreferences prefs = new AccessPointSharedPreferences(context);
        AccessPoint read = prefs.getConnectedAccessPoint();
        assertEquals(ap, read);
        assertEquals(ap.getUId(), prefs.getLastConnectedID());
        assertEquals("office", read.getName());
        assertEquals("ssg.example", read.getData().getServer());
        assertEquals(45443, read.getData().getPort());
        assertEquals("alice", read.getData().getUserId());
        assertTrue(read.getData().needUserAuth());
        assertEquals(new BigInteger("1234567890abcdef", 16), read.getData().getCertSerial());
        assertEquals(3, read.getData().getDefaultSSGPolicy().getPolicyInt(SSGPolicy.ITEM.SSG7));
        assertEquals(new SSGInfoItem("ssg2.example", 443), read.getData().getSSGInfoItem());
        assertEquals(Boolean.FALSE, read.isSyncedPersonalInfo());

        ((Application_SSB) context).resetConnectedAccessPoint();
        assertNull(prefs.getConnectedAccessPoint());
        assertEquals(ap.getUId(), prefs.getLastConnectedID());
        assertNull(prefs.findAccessPoint(ap.getUId()).isSyncedPersonalInfo());
    }
}
