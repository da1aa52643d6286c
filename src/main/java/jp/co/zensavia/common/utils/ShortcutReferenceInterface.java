/*
 * Describes one launcher shortcut's id, URL, labels, icon, edition and locale dependence;
 * Configure.findById scans an enum's constants for an exact id match and returns null when none
 * matches.
 */
package jp.co.zensavia.common.utils;

import android.content.Context;
import android.graphics.drawable.Icon;

public interface ShortcutReferenceInterface {
	String getId();
	String url();
	String getShortLabel(final Context app);
	String getLongLabel(final Context app);
	Icon getIcon(final Context app);
	int getEdition();
	boolean isLocaleDependent();
	class Configure {
		public static <T extends Enum<T> & ShortcutReferenceInterface>
		T findById(T[] array, final String id) {
			for (final T item : array) {
				if (item.getId().equals(id)) {
					return item;
				}
			}
			return null;
		}
	}
}
