/*
 * Collects the arguments for Fragment_QuickAccessCustom and shows it as the whole content view.
 * Mode, item list and access point id come from the launch Intent when it has extras. A missing id
 * falls back to the connected access point, and a missing list is loaded through QuickAccess: the
 * full list for mode 1, the selectable list otherwise. Disabled items are dropped before the
 * fragment is created. A lock sets SSBConst.RESULT_LOGOUT for the caller.
 */
package jp.co.zensavia.securebrowserpro.browser;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.List;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.common.utils.QuickAccess;
import jp.co.zensavia.common.utils.QuickAccessItem;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_QuickAccessCustom;

/**
 * クイックアクセス表示のカスタマイズActivity
 */
public class Activity_QuickAccessCustom extends SSBLockActivity
{
    @Override
    public boolean backPressed() {
        return false;
    }

    @Override
    public boolean logout() {
        setResult(SSBConst.RESULT_LOGOUT); //ロックされたことを呼び出し元に知らせる
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            List<QuickAccessItem> list = null;
            int mode = 0;
            String accessPointUID = null;
            // Without extras all three keep their defaults: mode 0, and a null list and id to be
            // filled below.
            if(getIntent().getExtras() != null)
            {
                mode = getIntent().getIntExtra(Fragment_QuickAccessCustom.ARG_KEY_MODE, 0);
                list = getIntent().getParcelableArrayListExtra(Fragment_QuickAccessCustom.ARG_KEY_LIST);
                accessPointUID = getIntent().getStringExtra(SSBConst.ARG_KEY_ACCESS_POINT_UID);
            }
            if(accessPointUID == null && getApplication() instanceof Application_SSB)
            {
                accessPointUID = ((Application_SSB)getApplication()).getConnectedAccessPointUID();
            }
            if(list == null && getApplication() instanceof Application_SSB)
            {
                // The list is read for the connected access point, not for an accessPointUID taken
                // from the Intent.
                QuickAccess quickAccess = new QuickAccess(this, ((Application_SSB)getApplication()).getConnectedAccessPointUID());
                // Example: mode 1 gives getQuickAccessList(false); mode 0 or any other value gives
                // the selectable list.
                if(mode == 1)
                {
                    list = quickAccess.getQuickAccessList(false);
                }
                else
                {
                    list = quickAccess.getSelectableQuickAccessList();
                }
            }

            //無効な項目を取り除く
            if (list != null) {
                // An explicit Iterator allows removal during traversal, where removing inside a
                // for-each loop would throw ConcurrentModificationException; a list from the
                // Intent is edited in place.
                Iterator<QuickAccessItem> iterator = list.iterator();
                while (iterator.hasNext()) {
                    QuickAccessItem item = iterator.next();
                    if (!item.isEnable()) {
                        iterator.remove();
                    }
                }
            }

            // The list can still be null here when the Intent had none and the application is not
            // Application_SSB.
            Fragment fragment = Fragment_QuickAccessCustom.newInstance(mode, list);

            if(accessPointUID != null)
            {
                // newInstance may or may not have set arguments, so the id is merged into the
                // existing Bundle or a new one.
                Bundle args = fragment.getArguments();
                if(args == null)
                {
                    args = new Bundle();
                }
                args.putString(SSBConst.ARG_KEY_ACCESS_POINT_UID, accessPointUID);
                fragment.setArguments(args);
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(android.R.id.content, fragment);
            transaction.commit();
        }
    }
}
