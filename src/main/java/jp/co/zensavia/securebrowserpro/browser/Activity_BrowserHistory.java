package jp.co.zensavia.securebrowserpro.browser;

import android.os.Bundle;

import jp.co.zensavia.common.SSBLockActivity;
import jp.co.zensavia.securebrowserpro.SSBConst;
import jp.co.zensavia.securebrowserpro.browser.fragments.Fragment_BrowserHistoryDateList;

/**
 * Hosts the browser history: the date list first, then the entries of the picked date. A picked
 * entry finishes with result 4864 and its URL in SSBConst.EXTRA_URL (request code 19).
 */
public class Activity_BrowserHistory extends SSBLockActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. A recreated activity gets its fragments back from the fragment
        // manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new Fragment_BrowserHistoryDateList())
                    .commit();
        }
    }

    @Override
    public boolean logout() {
        setResult(SSBConst.RESULT_LOGOUT);
        return false;
    }

    /**
     * Back is left to the default, which returns from the entry list to the date list and
     * otherwise closes without a result.
     */
    @Override
    public boolean backPressed() {
        return false;
    }
}
