package jp.co.zensavia.securebrowserpro.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.zensavia.securebrowserpro.R;

@RunWith(RobolectricTestRunner.class)
public class Activity_MenuTest {

    @Test
    public void pickedItemIsReturnedAsItsResultCode() {
        Activity_Menu activity = Robolectric.buildActivity(Activity_Menu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.menuFindInPage).performClick();

        assertEquals(103, shadowOf(activity).getResultCode());
    }

    @Test
    public void itemsNeedingAnEditableAddressAreDisabled() {
        android.content.Intent intent = new android.content.Intent()
                .putExtra(Activity_Menu.ARG_KEY_EDITABLE_ADDRESS, false);
        Activity_Menu activity = Robolectric.buildActivity(Activity_Menu.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.findViewById(R.id.menuFullScreen).isEnabled());
        assertFalse(activity.findViewById(R.id.menuFindInPage).isEnabled());
    }
}
