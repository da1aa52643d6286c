package jp.co.zensavia.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.PersistableBundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.ssg.SSGPolicyUtil;
import jp.co.zensavia.securebrowserpro.R;
import jp.co.zensavia.securebrowserpro.login.Activity_Login;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutHelper {

	/**
	 * Each id is also the shortcut's URL and intent data, and ShortcutSpec uses the same literals,
	 * so lookups by id and by URL agree.
	 */
	public static final String HOME_ID  = "ssbpsc://home/";
	public static final String SSF_ID   = "ssbpsc://SSF/";
	public static final String SSM_ID   = "ssbpsc://SSM/";
	public static final String SSD_ID   = "ssbpsc://SSD/";
	public static final String QA_ID    = "ssbpsc://qa/";
	public static final String INIT_URL = "ssbpsc://init/";

	//For Invalid data check
	public static final String SHORTCUT_URL_PATTERN =
					new String("^(ssbpsc://qa/|ssbpsc://home/|ssbpsc://SSD/|ssbpsc://SSF/|ssbpsc://SSM/|ssbpsc://init/)$")
				.replaceAll(Pattern.quote("+"), Matcher.quoteReplacement("\\+"))
				.replaceAll(Pattern.quote("/"), Matcher.quoteReplacement("\\/"));

	public final Activity activity;
	public final ShortcutManager shortcutManager;
	//ssbpsc://qa/
	//ssbpsc://home/
	//ssbpsc://SSD/
	//ssbpsc://SSF/
	//ssbpsc://SSM/
	public final Set<String> enabledUrls = new HashSet<>();

	/**
	 * Created by the first registerLocaleChange call and reused afterwards, so repeated calls
	 * register only one receiver.
	 */
	public BroadcastReceiver localeReceiver;

	public enum ShortcutUrlStatus {
		DISABLE_SHORTCUT,
		ENABLE_SHORTCUT,
		NOT_SHORTCUT
	}

	/**
	 * Value view of a shortcut's extras used by getUpdatedShortcut to tell whether edition or
	 * language changed; a null bundle reads as edition 0 and language "*", the same as missing
	 * keys.
	 */
	public static class ShortcutExtras {
		public final int edition;
		public final String language;

		public ShortcutExtras(PersistableBundle extras) {
			if (extras == null) {
				edition = 0;
				language ="*";
			} else {
				edition  = extras.getInt("edition", 0);
				language = extras.getString("language", "*");
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ShortcutExtras)) {
				return false;
			}

			if (obj == null) {
				return false;
			}

			ShortcutExtras extras = (ShortcutExtras) obj;
			return extras.edition == edition && extras.language.equals(language);
		}

		@Override
		public int hashCode() {
			// Example: edition 0 and language "*" give (0 + 14) * 14 + 42 = 238.
			return (edition + 14) * 14 + language.hashCode();
		}
	}

	/**
	 * Wraps an intent so getUpdatedShortcut can compare only component, data and action, ignoring
	 * flags and extras.
	 */
	public static class ShortcutIntent {
		public final Intent intent;

		public ShortcutIntent(Intent intent) {
			this.intent = intent;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ShortcutIntent)) {
				return false;
			}

			if (intent == null || obj == null) {
				return false;
			}
			if (intent.getComponent() == null) {
				return false;
			}
			ShortcutIntent tmp = (ShortcutIntent)obj;
			if (tmp.intent.getComponent() == null) {
				return false;
			}
			// Equality needs both components, data values and actions to be non-null and equal; an
			// intent lacking data or action equals nothing, so getUpdatedShortcut always rebuilds
			// such a shortcut.
			return tmp.intent.getComponent().equals(intent.getComponent()) &&
					intent.getData() != null && tmp.intent.getData() != null &&
					tmp.intent.getData().equals(intent.getData()) &&
					intent.getAction() != null && tmp.intent.getAction() != null &&
					tmp.intent.getAction().equals(intent.getAction());
		}

		@Override
		public int hashCode() {
			// Combines component, data and action with factor 27, counting a null part as 0, so
			// equal intents hash alike.
			return (((intent == null || intent.getComponent() == null ?
					0 : intent.getComponent().hashCode()) + 27) * 27 +
					(intent == null || intent.getData() == null ?
							0 : intent.getData().hashCode())) * 27 +
					(intent == null || intent.getAction() == null ?
							0 : intent.getAction().hashCode());
		}
	}

	/**
	 * Throws IllegalArgumentException for a null activity and NullPointerException when the system
	 * offers no ShortcutManager.
	 */
	public ShortcutHelper(Activity a) {
		activity = a;
		if (null == activity) {
			throw new IllegalArgumentException("internal contradiction");
		}

		shortcutManager = activity.getSystemService(ShortcutManager.class);
		Objects.requireNonNull(shortcutManager, "not supported ShortcutManager");
	}

	public void registerLocaleChange() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		if (localeReceiver == null) {
			// On a locale change, dynamic shortcuts whose id is unknown to ShortcutSpec are
			// removed and locale-dependent ones are rebuilt with the new first system locale;
			// nothing happens when no dynamic shortcuts exist.
			localeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (!listDynamicShortcuts(ShortcutHelper.this).isEmpty()) {
						LocaleList ll = Resources.getSystem().getConfiguration().getLocales();
						Locale locale = ll.get(0);

						for (ShortcutInfo shortcut : listDynamicShortcuts(ShortcutHelper.this)) {
							ShortcutReferenceInterface reference = ShortcutSpec.findById(shortcut.getId());
							if (reference == null) {
								//remove対象
								SSBLog.d("remove : %s", shortcut.getId());
								removeShortcutFrom(ShortcutHelper.this, shortcut);
								continue;
							}
							if (reference.isLocaleDependent()) {
								SSBLog.d("update : %s", reference.getId());
								updateShortcutFrom(ShortcutHelper.this, buildShortcut(ShortcutHelper.this, reference, locale));
							}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
			activity.registerReceiver(localeReceiver, filter);
		}
	}

	/**
	 * These static wrappers let the anonymous receiver reach the instance methods through an
	 * explicit helper reference; each only delegates.
	 */
	public static List<ShortcutInfo> listDynamicShortcuts(final ShortcutHelper self) {
		return self.getDynamicShortcuts();
	}

	public static ShortcutInfo buildShortcut(final ShortcutHelper self, final ShortcutReferenceInterface spec, final Locale locale) {
		return self.buildShortcutInfo(spec, locale);
	}

	public static void removeShortcutFrom(final ShortcutHelper self, final ShortcutInfo info) {
		self.removeDynamicShortcut(info);
	}

	public static boolean updateShortcutFrom(final ShortcutHelper self, final ShortcutInfo info) {
		return self.updateShortcut(info);
	}

	/**
	 * Unregisters only when registerLocaleChange has created a receiver.
	 */
	public void unregisterLocaleChange() throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		if (localeReceiver != null) {
			activity.unregisterReceiver(localeReceiver);
		}//throw Exception
	}

	public void removeAll() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		shortcutManager.removeAllDynamicShortcuts();
	}

	/**
	 * Reports only ids that the last generate call marked enabled; any other url, even one
	 * matching the shortcut pattern, is ignored.
	 */
	public void reportShortcutUsed(String url) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		if (isEnabledUrl(url)) {
			shortcutManager.reportShortcutUsed(url);
			SSBLog.d("report %s", url);
		}
	}

	public void generate(final boolean forceReload) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}

		// The first system locale is used rather than the app's, so labels and the recorded
		// language follow the device setting.
		final LocaleList ll = Resources.getSystem().getConfiguration().getLocales();
		final Locale locale = ll.get(0);

		// Pinned shortcuts cannot be removed here, so unknown mutable ones are disabled instead;
		// immutable ones are left alone.
		if (!getPinnedShortcuts().isEmpty()) {
			for (ShortcutInfo shortcut: getPinnedShortcuts()) {
				if (ShortcutSpec.findById(shortcut.getId()) == null) {
					//now support only this ShortcutSpec
					if (!shortcut.isImmutable()) {
						SSBLog.d("disable : %s", shortcut.getId());
						disableShortcut(shortcut);
					}
				}
			}
		}

		// allow is true only when the policy value is 1; isShortcutEnabled then enables QA and
		// disables HOME, and the reverse when it is false.
		boolean allow = (SSGPolicyUtil.getPage_onNewTab(activity) == 1);
		MenuApps menuApps = new MenuApps(activity);

		//already generated
		if (!getDynamicShortcuts().isEmpty()) {
			for (ShortcutInfo shortcut : getDynamicShortcuts()) {
				ShortcutReferenceInterface reference = ShortcutSpec.findById(shortcut.getId());
				if (reference == null) {
					//remove対象
					SSBLog.d("remove#1 : %s", shortcut.getId());
					removeDynamicShortcut(shortcut);
					continue;
				}
				if (isShortcutEnabled(allow, menuApps, reference.getId())) {
					// Null means nothing that getUpdatedShortcut compares has changed, so no
					// update call is made; forceReload rebuilds regardless.
					ShortcutInfo update = getUpdatedShortcut(shortcut, locale, forceReload);
					if (update != null) {
						SSBLog.d("update : %s", update.getId());
						// A false result means the call was rate-limited; the shortcut stays as it
						// was until a later generate.
						if (!updateShortcut(update)) {
							SSBLog.d("update shortcut rate-limited : %s", update.getId());
						}
					}
				} else {
					//remove対象
					SSBLog.d("remove#2 : %s", shortcut.getId());
					removeDynamicShortcut(shortcut);
				}
			}
		}
		//list up new(try to update) shortcuts
		enabledUrls.clear();
		// Ranks follow enum order among enabled specs only; with allow true and SSD and SSF
		// enabled but SSM not, QA gets 0, SSD 1 and SSF 2. cnt also grows for shortcuts that
		// already exist, so a newly added one keeps its position.
		int cnt = 0;
		for (ShortcutSpec reference : ShortcutSpec.values()) {
			if (isShortcutEnabled(allow, menuApps, reference.getId())) {
				ShortcutInfo addShortcut;

				enabledUrls.add(reference.getId());
				// Existing shortcuts were already refreshed above, so only missing ids are built
				// and added here.
				if (null == findDynamicShortcut(reference.getId())) {
					//新しく登録
					SSBLog.d("add : %s", reference.getId());
					addShortcut =
							buildRankedShortcut(reference, locale, cnt);
					if(!addDynamicShortcut(addShortcut)) {
						SSBLog.d("add shortcut rate-limited : %s", reference.getId());
					}
				}
				cnt++;
			}
		}
	}

	/**
	 * Clears the map, then fills it from enabledUrls: HOME maps to the portal address, SSF and SSM
	 * to their application URLs, and QA and SSD get no entry. Before generate has run the map is
	 * left empty.
	 */
	public void convertEnableShortcutUrl(final Map<String, String> shortcuts) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return ;
		}

		if (null == shortcuts) {
			return ;
		}
		shortcuts.clear();
		for (String shortcutId : enabledUrls) {
			switch (shortcutId) {
				case HOME_ID:
					String portal = SSGPolicyUtil.getPortalAddress(activity);
					// A missing portal address is stored as an empty string so HOME still gets an
					// entry.
					if (portal == null) {
						portal = "";
					}
					shortcuts.put(HOME_ID, portal);
					break;
				case SSF_ID:
					shortcuts.put(SSF_ID, MenuApps.getApplicationUrl(activity, MenuApps.APP.SSF));
					break;
				case SSM_ID:
					shortcuts.put(SSM_ID, MenuApps.getApplicationUrl(activity, MenuApps.APP.SSM));
					break;
				default:
					break;//QA/SSD
			}
		}
	}

	/**
	 * Declaration order sets the rank order used by generate; every constant has edition 0.
	 */
	public enum ShortcutSpec implements ShortcutReferenceInterface {
		QA_SC (
				"ssbpsc://qa/", R.string.scQAsl, R.string.scQA, R.mipmap.qa_default_bm, 0
		),
		HOME_SC (
				"ssbpsc://home/", R.string.scHOMEsl, R.string.scHOME, R.mipmap.home, 0
		),
		SSD_SC (
				"ssbpsc://SSD/",R.string.scSSDsl, R.string.scSSD, R.mipmap.ssd, 0
		),
		SSF_SC (
				"ssbpsc://SSF/", R.string.scSSFsl, R.string.scSSF, R.mipmap.ssf, 0
		),
		SSM_SC (
				"ssbpsc://SSM/", R.string.scSSMsl, R.string.scSSM, R.mipmap.ssm, 0
		);

		public final String id;
		public final String url;
		public final String label;
		public final int shortLabelRes;
		public final String longLabel;
		public final int longLabelRes;
		public final int iconRes;
		public final int edition;

		/**
		 * url is the id itself and both labels stay null, so labels always come from the string
		 * resources and isLocaleDependent is true for every constant.
		 */
		ShortcutSpec(
				final String id,
				final int shortLabelRes,
				final int longLabelRes,
				final int iconRes,
				int edition) {
			this.id = id;
			this.url = id;
			this.label = null;
			this.shortLabelRes = shortLabelRes;
			this.longLabel = null;
			this.longLabelRes = longLabelRes;
			this.iconRes = iconRes;
			this.edition = edition;
		}

		/**
		 * Returns null for any id not listed here, including INIT_URL; callers treat null as a
		 * shortcut to remove or disable.
		 */
		public static ShortcutReferenceInterface findById(String id) {
			return ShortcutReferenceInterface.Configure.findById(ShortcutSpec.values(), id);
		}

		@Override
		public String getId() { return id;	}

		@Override
		public String url() {
			return url;
		}

		@Override
		public String getShortLabel(Context app) {
			return label != null ? label : app.getString(shortLabelRes);
		}

		@Override
		public String getLongLabel(Context app) {
			return longLabel != null ? longLabel : app.getString(longLabelRes);
		}

		@Override
		public Icon getIcon(Context app) {
			return Icon.createWithResource(app, iconRes);
		}

		@Override
		public int getEdition() {
			return edition;
		}

		@Override
		public boolean isLocaleDependent() {
			return this.label == null || this.longLabel == null;
		}

	}

	/**
	 * Built without a rank; generate and the locale receiver use this for refreshes, while new
	 * shortcuts go through buildRankedShortcut.
	 */
	public final ShortcutInfo buildShortcutInfo(final ShortcutReferenceInterface spec, final Locale locale) {
		return createBuilder(spec, locale).build();
	}

	public final ShortcutInfo buildRankedShortcut(final ShortcutReferenceInterface spec, final Locale locale, final int rank) {
		return createBuilder(spec, locale).setRank(rank).build();
	}

	/**
	 * Shared by both build methods so refreshed and newly added shortcuts carry the same labels,
	 * icon, intent and extras.
	 */
	public final ShortcutInfo.Builder createBuilder(final ShortcutReferenceInterface spec, final Locale locale) {
		return new ShortcutInfo.Builder(activity, spec.getId())
				.setShortLabel(spec.getShortLabel(activity))
				.setLongLabel(spec.getLongLabel(activity))
				.setIcon(spec.getIcon(activity))
				.setIntent(buildIntent(spec))
				.setExtras(buildExtras(spec, locale));
	}

	public final void disableShortcut(ShortcutInfo info) {
		SSBLog.d(" " + info.getId());
		shortcutManager.disableShortcuts(Arrays.asList(info.getId()));
	}

	public static boolean isShortcutUrl(String url) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return false;
		}

		return !(url == null || !url.matches(SHORTCUT_URL_PATTERN));
	}

	public final boolean isEnabledUrl(String url) {
		if (isShortcutUrl(url)) {
			return enabledUrls.contains(url);
		}
		return false;
	}

	/**
	 * Example: INIT_URL matches the pattern but has no case in isShortcutEnabled, so it yields
	 * DISABLE_SHORTCUT; a non-matching url, or an API level below 25, yields NOT_SHORTCUT.
	 */
	public static ShortcutUrlStatus isEnableShortcutUrl(final Context app, final String url) {
		ShortcutUrlStatus result = ShortcutUrlStatus.NOT_SHORTCUT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && isShortcutUrl(url)) {
			SSBLog.d("match : %s", url);
			result = isShortcutEnabled((SSGPolicyUtil.getPage_onNewTab(app) == 1), new MenuApps(app), url) ?
							ShortcutUrlStatus.ENABLE_SHORTCUT : ShortcutUrlStatus.DISABLE_SHORTCUT;
		}
		SSBLog.d("result : %s", result.toString());
		return result;
	}

	/**
	 * Decides from the current policy and menu state, not from enabledUrls; a null id or null
	 * menuApps, or any id outside the five specs, gives false.
	 */
	public static boolean isShortcutEnabled(final boolean allow, final MenuApps menuApps, final String shortcutId) {
		if (null != shortcutId && null != menuApps) {
			switch (shortcutId) {
				case HOME_ID:
					return !allow;
				case SSF_ID:
					return menuApps.isEnabled(MenuApps.APP.SSF);
				case SSM_ID:
					return menuApps.isEnabled(MenuApps.APP.SSM);
				case SSD_ID:
					return  menuApps.isEnabled(MenuApps.APP.SSD);
				default:
					break;
			}
			if (shortcutId.equals(QA_ID)) {
				return allow;
			}
		}
		return false;
	}

	/**
	 * Returns the long label for a known id; an empty string covers old API levels, null arguments
	 * and unknown ids.
	 */
	public static String getShortcutDescription(final Context context, String url) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return "";
		}
		if (context != null && url != null) {
			ShortcutReferenceInterface spec = ShortcutSpec.findById(url);
			if(null != spec) {
				return spec.getLongLabel(context);
			}
		}
		return "";
	}

	public final PersistableBundle buildExtras(final ShortcutReferenceInterface spec, final Locale locale) {
		PersistableBundle extras = new PersistableBundle();
		extras.putInt("edition", spec.getEdition());
		// Locale-dependent specs record locale.getLanguage(), such as "ja", so a later language
		// change alters the extras and makes getUpdatedShortcut rebuild the shortcut.
		extras.putString("language", spec.isLocaleDependent() ? locale.getLanguage() : "*");
		return extras;
	}

	public final Intent buildIntent(final ShortcutReferenceInterface spec) {
		Uri uri = Uri.parse(spec.url());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, activity, Activity_Login.class);
		// setFlags replaces any existing flags before the two additions, giving exactly CLEAR_TOP,
		// NEW_TASK and NO_ANIMATION.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	public final boolean updateShortcut(final ShortcutInfo info) {
		//return false : is Rate Limited
		return shortcutManager.updateShortcuts(Arrays.asList(info));
	}

	public final boolean addDynamicShortcut(final ShortcutInfo info) {
		return shortcutManager.addDynamicShortcuts(Arrays.asList(info));
	}

	/**
	 * Checks short label, long label, intent and extras in that order and returns the fresh build
	 * at the first difference or missing value, or null when all match.
	 */
	public final ShortcutInfo getUpdatedShortcut(final ShortcutInfo info, final Locale locale, final boolean force) {
		ShortcutReferenceInterface reference = ShortcutSpec.findById(info.getId());
		if(null == reference) {
			return null;
		}

		ShortcutInfo newInfo = buildShortcutInfo(reference, locale);
		if (force) {
			return newInfo;
		}
		SSBLog.d("%s rank : %d", info.getId(), info.getRank());

		if ( info.getShortLabel() == null ||
				!newInfo.getShortLabel().equals(info.getShortLabel())) {
			return newInfo;
		}

		if ( info.getLongLabel() == null ||
				!newInfo.getLongLabel().equals(info.getLongLabel())) {
			return newInfo;
		}

		if ( info.getIntent() == null ||
				!new ShortcutIntent(newInfo.getIntent()).equals(new ShortcutIntent(info.getIntent()))) {
			return newInfo;
		}

		if ( info.getExtras() == null ||
				!new ShortcutExtras(newInfo.getExtras()).equals(new ShortcutExtras(info.getExtras()))) {
			return newInfo;
		}

		return null;
	}

	public final void removeDynamicShortcut(final ShortcutInfo info) {
		shortcutManager.removeDynamicShortcuts(Arrays.asList(info.getId()));
	}

	/**
	 * Linear scan over the current dynamic shortcuts; a null or unknown id gives null.
	 */
	public final ShortcutInfo findDynamicShortcut(String id) {
		if (null != id) {
			for (ShortcutInfo si : getDynamicShortcuts()) {
				if (id.equals(si.getId())) {
					return si;
				}
			}
		}
		return null;
	}

	public final List<ShortcutInfo> getDynamicShortcuts() {
		return shortcutManager.getDynamicShortcuts();
	}

	public final List<ShortcutInfo> getPinnedShortcuts() {
		return shortcutManager.getPinnedShortcuts();
	}

	/**
	 * Acts only when the context is an Activity_Login, and skips the removal call when no dynamic
	 * shortcuts exist.
	 */
	public static void removeAll(final Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		if (context == null ||
			!(context instanceof  Activity_Login)) {
			return;
		}

		ShortcutManager mgr = context.getSystemService(ShortcutManager.class);
		if (null != mgr && !mgr.getDynamicShortcuts().isEmpty()) {
			mgr.removeAllDynamicShortcuts();
		}
	}
}
