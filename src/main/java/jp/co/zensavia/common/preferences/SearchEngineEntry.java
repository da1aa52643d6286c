/*
 * Supplies the search-engine choices as index-aligned arrays of display names and domains. When
 * the default locale's language is Japanese, it returns the domain list that uses the Japanese
 * Yahoo domain instead.
 */
package jp.co.zensavia.common.preferences;

import java.util.Locale;

/**
 * 検索エンジンのエントリー定義クラス
 */
public class SearchEngineEntry {

    /**
     * The three arrays must keep the same order and length, since the name at each index is paired
     * with the domain at the same index.
     */
    public static final CharSequence[] engineNames = {"Google", "Yahoo!", "Bing"};
    public static final CharSequence[] engineDomains = {"google.com", "yahoo.com", "bing.com"};
    public static final CharSequence[] engineDomainsJapan = {"google.com", "yahoo.co.jp", "bing.com"};

    /**
     * 表示エントリーを取得する
     *
     * @return {{"Google","Yahoo!","Bing"}}
     */
    public static CharSequence[] getEntries() {
        // Returns the shared static array itself, so any change a caller makes affects every later
        // caller.
        return engineNames;
    }

    /**
     * エントリー値を取得する
     *
     * @return 検索文字列の後ろに付加するドメイン
     */
    public static CharSequence[] getEntryValues() {
        CharSequence[] entries = engineDomains;
        Locale current = Locale.getDefault();
        // Only the language is compared, so "ja" with any country or none selects the Japanese
        // domains.
        if (current.getLanguage().equals(Locale.JAPAN.getLanguage())) {
            entries = engineDomainsJapan;
        }
        return entries;
    }
}
