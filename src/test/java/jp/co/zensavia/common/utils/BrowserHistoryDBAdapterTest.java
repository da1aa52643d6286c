/*
 * Records two visits through BrowserHistoryDBAdapter on Robolectric's application context and
 * checks that they are grouped under today's date, newest first, that another date lists nothing
 * and that deleteDB leaves no dates.
 */
package jp.co.zensavia.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BrowserHistoryDBAdapterTest {

    @Test
    public void visitsAreListedUnderTheirDateLatestFirst() {
        BrowserHistoryDBAdapter adapter = new BrowserHistoryDBAdapter(RuntimeEnvironment.getApplication());
        adapter.addWebHistory("https://a.example/", "A");
        // The apostrophe checks that a quote in a URL is stored and read back unchanged.
        adapter.addWebHistory("https://b.example/it's", "B");

        // Locale.US keeps the digits ASCII, so this string can equal the date the adapter lists.
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        List<String> dates = adapter.getDateList();
        assertEquals(1, dates.size());
        assertEquals(today, dates.get(0));

        List<HistoryItem> items = adapter.getWebHistory(today);
        assertEquals(2, items.size());
        // B was added second, so it is listed first.
        assertEquals("https://b.example/it's", items.get(0).getUrl());
        assertEquals("B", items.get(0).getTitle());
        assertEquals("https://a.example/", items.get(1).getUrl());
        assertTrue(adapter.getWebHistory("2000/01/01").isEmpty());

        adapter.deleteDB();
        assertTrue(adapter.getDateList().isEmpty());
        adapter.closeDB();
    }
}
