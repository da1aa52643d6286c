/*
 * SSGPolicy holds one policy document in two forms. policyData is the JSON text, and policyCache
 * is a JSONObject tree parsed from it on first use. Section getters read top-level keys of that
 * tree. Policy-item getters read category objects, which may be nested under "common-policy", and
 * use defaults declared in ITEM when a value is absent. The put and remove helpers edit the cached
 * tree and then write it back to policyData, so the text and the tree stay in step. Most parse and
 * lookup failures are logged and become null, 0, false or the item's default.
 */
package jp.co.zensavia.common.ssg;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.GsonUtils;
import jp.co.zensavia.common.utils.QuickAccessInitialItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only policyData crosses Gson serialization, parcelling and cloning; the parsed tree is always
 * rebuilt from it when needed.
 */
public class SSGPolicy implements Parcelable, Cloneable {
	@SerializedName(value = "policy_data")
	public String policyData = null;
	/**
	 * Built lazily by whichever accessor first needs it. If policyData is not valid JSON, parsing
	 * fails and this stays null, so the next call retries the parse. Objects returned by
	 * getSectionObject and getPolicyItemObject are live parts of this tree, so editing them
	 * changes the cache but not policyData until a put or remove rewrites the text.
	 */
	public transient JSONObject policyCache = null;

	public SSGPolicy(String in_data) {
		policyData = in_data;
	}

	/**
	 * Bytes are decoded with the platform default charset. A null array leaves policyData null;
	 * every getter then returns null or a default and every put or remove is ignored.
	 */
	public SSGPolicy(byte[] in_data) {
		if (in_data != null) {
			policyData = new String(in_data);
		}
	}

	/**
	 * Replaces the whole "mars" category object, using the same nesting rule as
	 * getPolicyItemObject. A null argument is ignored and invalid JSON is only logged, so the
	 * stored policy is left unchanged in both cases.
	 */
	public void setMarsInfo(String info) {
		if (info != null) {
			try {
				JSONObject items = new JSONObject(info);
				putPolicyCategory(ITEM.MARS1.category(), items);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
	}

	/**
	 * Returns the whole "mars" category object as text, not the single "mars-1" value.
	 */
	public String getMarsInfo() {
		JSONObject data = getPolicyItemObject(ITEM.MARS1);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	/**
	 * If the text does not parse, the exception is logged and the existing "common-bookmark"
	 * section is kept. If it parses, the section is replaced as a whole rather than merged.
	 */
	public void setBookmark(String info) {
		try {
			JSONObject items = new JSONObject(info);
			putSection(PolicySection.BOOKMARK, items);
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	public String getBookmark() {
		JSONObject data = getSectionObject(PolicySection.BOOKMARK);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	public void removeBookmark() {
		removeSection(PolicySection.BOOKMARK);
	}

	public void setPolicy(String info) {
		try {
			JSONObject items = new JSONObject(info);
			putSection(PolicySection.POLICY, items);
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	public String getPolicy() {
		JSONObject data = getSectionObject(PolicySection.POLICY);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	public void setPortalSite(String info) {
		try {
			JSONObject items = new JSONObject(info);
			putSection(PolicySection.PORTAL_SITE, items);
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	public String getPortalSite() {
		JSONObject data = getSectionObject(PolicySection.PORTAL_SITE);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	public void removePortalSite() {
		removeSection(PolicySection.PORTAL_SITE);
	}

	public void setApplication(String info) {
		try {
			JSONObject items = new JSONObject(info);
			putSection(PolicySection.APP, items);
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	public String getApplication() {
		JSONObject data = getSectionObject(PolicySection.APP);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	public void removeApplication() {
		removeSection(PolicySection.APP);
	}

	public void removeGeneral() {
		removeSection(PolicySection.GENERAL);
	}

	public boolean hasSection(PolicySection section) {
		return (getSectionObject(section) != null);
	}

	/**
	 * Reads general.lastupdate. The quoted 'Z' in the pattern is matched as literal text, so the
	 * time is interpreted in the formatter's default time zone. A missing, JSON-null or
	 * unparseable value yields null.
	 */
	public Date getLastUpdatePolicy() {
		Date lastUpdate = null;
		try {
			JSONObject lastUpdateObject = getSectionObject(PolicySection.GENERAL);
			if (lastUpdateObject != null && !lastUpdateObject.isNull(GeneralKey.LASTUPDATE.getValue())) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				lastUpdate = dateFormat.parse(lastUpdateObject.getString(GeneralKey.LASTUPDATE.getValue()));
			}
		} catch (JSONException | ParseException e) {
			SSBLog.d(e);
		}
		return lastUpdate;
	}

	/**
	 * Has effect only when a "general" section already exists. The put writes into the cached
	 * object, and putSection then refreshes policyData from the tree.
	 */
	public void setSSGHostName(String hostname) {
		JSONObject data = getSectionObject(PolicySection.GENERAL);
		if (data != null) {
			try {
				data.put(GeneralKey.HOSTNAME.getValue(), hostname);
				putSection(PolicySection.GENERAL, data);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
	}

	/**
	 * Out-of-range values fall back to 1. For example, a stored 0 or 7 returns 1 and a stored 3
	 * returns 3. When passcode-2 is missing, the ITEM default of 1 is used.
	 */
	public int getLockType() {
		int lock_type = getPolicyInt(ITEM.PASSCODE2);

		if (lock_type <= 0 || lock_type > 4) {
			lock_type = 1;
		}

		return lock_type;
	}

	/**
	 * Converts the "item" array of the "api-info" section to ApiInfoItem objects with Gson. A
	 * missing section or a missing array gives null rather than an empty list.
	 */
	public List<ApiInfoItem> getApiInfoList() {
		try {
			JSONObject data = getSectionObject(PolicySection.API_INFO);
			if (data != null) {
				return GsonUtils.getObjectFromJson(
						data.getJSONArray(ApiInfoKey.ITEM.getValue()).toString(),
						new TypeToken<List<ApiInfoItem>>() {}.getType()
				);
			}
		} catch (JSONException e) {
			SSBLog.d(e);
		}

		return null;
	}

	public void removeAPIInfo() {
		removeSection(PolicySection.API_INFO);
	}

	public void setProfileInfo(String info) {
		try {
			JSONObject items = new JSONObject(info);
			putSection(PolicySection.PROFILE_INFO, items);
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	public void removeProfileInfo() {
		removeSection(PolicySection.PROFILE_INFO);
	}

	/**
	 * Same pattern as the API list, applied to the "ssg-list" array in "ssg-info". The result is
	 * null when the section or the array is absent.
	 */
	public List<SSGInfoItem> getSSGInfoList() {
		List<SSGInfoItem> temp = null;
		JSONObject sec1 = getSectionObject(PolicySection.SSG_INFO);
		if (sec1 != null) {
			try {
				temp = GsonUtils.getObjectFromJson(
						sec1.getJSONArray(SsgInfoKey.SSG_LIST.getValue()).toString(),
						new TypeToken<List<SSGInfoItem>>() {}.getType()
				);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}

		return temp;
	}

	public void removeSSGInfo() {
		removeSection(PolicySection.SSG_INFO);
	}

	/**
	 * Returns 0 in three cases: the section is absent, "max-session" is absent, or "max-session"
	 * cannot be read as an int.
	 */
	public int getMaxSession() {
		JSONObject sec1 = getSectionObject(PolicySection.SSG_INFO);
		if (sec1 == null) {
			return 0;
		}
		try {
			return sec1.getInt(SsgInfoKey.MAX_SESSION.getValue());
		} catch (JSONException e) {
			SSBLog.d(e);
		}
		return 0;
	}

	public void setQuickAccess(String info) {
		try {
			JSONObject items = new JSONObject(info);
			putSection(PolicySection.QUICK_ACCESS, items);
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	public String getQuickAccess() {
		JSONObject data = getSectionObject(PolicySection.QUICK_ACCESS);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	/**
	 * Gson maps each element of quick-access.item to a QuickAccessInitialItem; a missing section
	 * or array yields null.
	 */
	public List<QuickAccessInitialItem> getQuickAccessItems() {
		List<QuickAccessInitialItem> temp = null;
		JSONObject sec1 = getSectionObject(PolicySection.QUICK_ACCESS);
		if (sec1 != null) {
			try {
				temp = GsonUtils.getObjectFromJson(
						sec1.getJSONArray(QuickAccessKey.ITEM.getValue()).toString(),
						new TypeToken<List<QuickAccessInitialItem>>() {}.getType()
				);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return temp;
	}

	public void removeQuickAccess() {
		removeSection(PolicySection.QUICK_ACCESS);
	}

	/**
	 * Gives 0 both when "general" is absent and when the key is missing or not an int, so 0 cannot
	 * be told apart from a stored 0.
	 */
	public int getKeyGeneralInt(GeneralKey key) {
		JSONObject data = getSectionObject(PolicySection.GENERAL);
		if (data != null) {
			return getIntValue(data, key);
		}
		return 0;
	}

	public String getHostname() {
		return getGeneralString(GeneralKey.HOSTNAME);
	}

	/**
	 * Prefers portal-site.portal and otherwise uses general.portal. For example, if portal-site
	 * exists but has no "portal" key, the general section is consulted instead.
	 */
	public String getPortalAddress() {
		String address = null;
		JSONObject data = getSectionObject(PolicySection.PORTAL_SITE);
		if (data == null || !data.has(GeneralKey.PORTAL.getValue())) {
			data = getSectionObject(PolicySection.GENERAL);
		}
		if (data != null && data.has(GeneralKey.PORTAL.getValue())) {
			try {
				address = data.getString(GeneralKey.PORTAL.getValue());
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return address;
	}

	/**
	 * Follows application → SecureDesktop → config → connection[0] → host and reads only the first
	 * connection entry. Any missing link in that chain throws JSONException, which is logged, and
	 * the method returns null.
	 */
	public String getSSDHost() {
		JSONObject data = getSectionObject(PolicySection.APP);
		if (data != null) {
			try {
				return data.getJSONObject(Application.SECURE_DESKTOP)
						.getJSONObject(Application.CONFIG)
						.getJSONArray(Application.CONNECTION)
						.getJSONObject(0)
						.getString(Application.HOST);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return null;
	}

	/**
	 * Uses the same path as getSSDHost and reads "port"; any missing link gives 0.
	 */
	public int getSSDPort() {
		JSONObject data = getSectionObject(PolicySection.APP);
		if (data != null) {
			try {
				return data.getJSONObject(Application.SECURE_DESKTOP)
						.getJSONObject(Application.CONFIG)
						.getJSONArray(Application.CONNECTION)
						.getJSONObject(0)
						.getInt(Application.PORT);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return 0;
	}

	/**
	 * Starts from the item's declared default and replaces it only when the category object exists
	 * and holds a boolean under the item's key. For example, SSG1 defaults to true:
	 * {"ssg":{"ssg-1":false}} gives false, and {"ssg":{}} keeps true.
	 */
	public boolean getPolicyBoolean(ITEM policy) {
		boolean data = ITEM.getDataBooleanOf(policy);
		try {
			JSONObject data_obj = getPolicyItemObject(policy);
			if (data_obj != null) {
				data = data_obj.getBoolean(ITEM.getKeyOf(policy));
			}
		} catch (JSONException e) {
			SSBLog.d(e);
		}
		return data;
	}

	/**
	 * Each ITEM constant declared here has a null dataJson, so a missing value returns null.
	 */
	public JSONObject getPolicyObject(ITEM policy) {
		JSONObject data = ITEM.getDataJsonOf(policy);
		try {
			JSONObject data_obj = getPolicyItemObject(policy);
			if (data_obj != null) {
				data = data_obj.getJSONObject(ITEM.getKeyOf(policy));
			}
		} catch (JSONException e) {
			SSBLog.d(e);
		}
		return data;
	}

	/**
	 * Example: PASSCODE2 defaults to 1. With {"passcode":{"passcode-2":3}} the method returns 3;
	 * if the key is absent, getInt throws, the exception is logged, and 1 is kept.
	 */
	public int getPolicyInt(ITEM policy) {
		int data = ITEM.getDataNumOf(policy);
		try {
			JSONObject data_obj = getPolicyItemObject(policy);
			if (data_obj != null) {
				data = data_obj.getInt(ITEM.getKeyOf(policy));
			}
		} catch (JSONException e) {
			SSBLog.d(e);
		}
		return data;
	}

	/**
	 * Always marks the params enabled. Button tag and id are used when sso-btn-enable is true.
	 * Form submit is set only when the button flag is false or missing, so the button takes
	 * precedence. Missing numeric fields become 0 through getIntValue.
	 */
	public final void fillSsoParams(SSOParams ssoParams, JSONObject jsonObject) {
		ssoParams.setEnable(true);
		ssoParams.setAccElements(getStringValue(jsonObject, GeneralKey.SSO_ACC));
		ssoParams.setPwdElements(getStringValue(jsonObject, GeneralKey.SSO_PWD));
		if (isSsoButtonEnabled(jsonObject)) {
			ssoParams.setBtnTag(getStringValue(jsonObject, GeneralKey.SSO_BTN_TAG));
			ssoParams.setBtnElements(getStringValue(jsonObject, GeneralKey.SSO_BTN_ID));
		} else if (isSsoFormSubmit(jsonObject)) {
			ssoParams.setFormSubmit(true);
		}
		ssoParams.setUrlCompType(getIntValue(jsonObject, GeneralKey.SSO_URL_COMP_TYPE));
		ssoParams.setWaitTime(getIntValue(jsonObject, GeneralKey.SSO_WAIT_TIME));
	}

	/**
	 * When a "portal-site" section exists, builds one entry per element of its "item" array, with
	 * the target taken from each element's "URL". These entries are not filtered by sso-enable. If
	 * that array is missing, the exception is logged and an empty list is returned without
	 * consulting "general". Without portal-site, at most one entry is built from "general", and
	 * only when its sso-enable is true.
	 */
	public List<SSOParams> getSsoParams() {
		JSONObject data = getSectionObject(PolicySection.PORTAL_SITE);
		if (data != null) {
			try {
				List<SSOParams> ssoParamsList = new ArrayList<>();
				JSONArray jsonArray = data.getJSONArray("item");
				if (jsonArray != null) {
					int len = jsonArray.length();
					for (int i = 0; i < len; ++i) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						SSOParams ssoParams = new SSOParams();
						ssoParams.setTargetURL(getStringValue(jsonObject, GeneralKey.SSO_URL));
						fillSsoParams(ssoParams, jsonObject);
						ssoParamsList.add(ssoParams);
					}
				}
				return ssoParamsList;
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		} else {
			data = getSectionObject(PolicySection.GENERAL);
			if (isSsoEnabled(data)) {
				SSOParams ssoParams = new SSOParams();
				ssoParams.setTargetURL(getStringValue(data, GeneralKey.PORTAL));
				fillSsoParams(ssoParams, data);
				// The singleton is copied into an ArrayList so callers get a modifiable list, as
				// on the other paths.
				List<SSOParams> ssoParamsList = new ArrayList<>(Collections.singletonList(ssoParams));
				return ssoParamsList;
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Same connection[0] path as getSSDHost, but under the application entry named by the caller.
	 * An unknown identifier returns null.
	 */
	public String getSsdHostFor(String identifier) {
		JSONObject data = getSectionObject(PolicySection.APP);
		if (data != null) {
			try {
				return data.getJSONObject(identifier)
						.getJSONObject(Application.CONFIG)
						.getJSONArray(Application.CONNECTION)
						.getJSONObject(0)
						.getString(Application.HOST);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return null;
	}

	/**
	 * Port under the caller's application entry, or 0 when any link in the path is missing.
	 */
	public int getSsdPortFor(String identifier) {
		JSONObject data = getSectionObject(PolicySection.APP);
		if (data != null) {
			try {
				return data.getJSONObject(identifier)
						.getJSONObject(Application.CONFIG)
						.getJSONArray(Application.CONNECTION)
						.getJSONObject(0)
						.getInt(Application.PORT);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return 0;
	}

	/**
	 * Protocol string under the caller's application entry, or null when any link in the path is
	 * missing.
	 */
	public String getSsdProtocolFor(String identifier) {
		JSONObject data = getSectionObject(PolicySection.APP);
		if (data != null) {
			try {
				return data.getJSONObject(identifier)
						.getJSONObject(Application.CONFIG)
						.getJSONArray(Application.CONNECTION)
						.getJSONObject(0)
						.getString(Application.PROTOCOL);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return null;
	}

	/**
	 * Returns false for a null object and for a missing or non-boolean flag, so an absent flag
	 * means disabled.
	 */
	public final boolean isSsoEnabled(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				return jsonObject.getBoolean(GeneralKey.SSO_ENABLE.getValue());
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return false;
	}

	/**
	 * Same pattern for sso-btn-enable, with false for a null object or a missing flag.
	 */
	public final boolean isSsoButtonEnabled(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				return jsonObject.getBoolean(GeneralKey.SSO_BTN_ENABLE.getValue());
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return false;
	}

	/**
	 * Same pattern for sso-form-submit, with false for a null object or a missing flag.
	 */
	public final boolean isSsoFormSubmit(JSONObject jsonObject) {
		if (jsonObject != null) {
			try {
				return jsonObject.getBoolean(GeneralKey.SSO_FORM_SUBMIT.getValue());
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return false;
	}

	public final String getGeneralString(GeneralKey key) {
		JSONObject data = getSectionObject(PolicySection.GENERAL);
		if (data != null) {
			return getStringValue(data, key);
		}
		return null;
	}

	/**
	 * Shared int reader; a null object or a missing or bad key gives 0 after logging.
	 */
	public final int getIntValue(JSONObject jsonObject, GeneralKey key) {
		if (jsonObject != null) {
			try {
				return jsonObject.getInt(key.getValue());
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return 0;
	}

	/**
	 * Shared string reader; a null object or a missing key gives null after logging.
	 */
	public final String getStringValue(JSONObject jsonObject, GeneralKey key) {
		if (jsonObject != null) {
			try {
				return jsonObject.getString(key.getValue());
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return null;
	}

	/**
	 * Items live in a category object under "common-policy" when that section exists, and
	 * otherwise at the root. A missing category is logged and returns null, which makes the typed
	 * getters fall back to ITEM defaults.
	 */
	public final JSONObject getPolicyItemObject(ITEM key) {
		JSONObject data = null;
		if (policyData == null) {
			return null;
		}
		try {
			if (policyCache == null) {
				policyCache = new JSONObject(policyData);
			}
			JSONObject section = policyCache;
			// policy items may be nested under the common-policy section
			if (section.has(PolicySection.getValueOf(PolicySection.POLICY))) {
				section = section.getJSONObject(PolicySection.getValueOf(PolicySection.POLICY));
			}
			data = section.getJSONObject(PolicyCategory.getValueOf(ITEM.getCategoryOf(key)));
		} catch (JSONException e) {
			SSBLog.d(e);
		}
		return data;
	}

	/**
	 * Reads only top-level keys. Unlike the other lookups, a failure is not logged, because
	 * absence is an expected case for callers such as hasSection. The returned object is part of
	 * the cache, not a copy.
	 */
	public final JSONObject getSectionObject(PolicySection section) {
		JSONObject data = null;
		if (policyData == null) {
			return null;
		}
		try {
			if (policyCache == null) {
				policyCache = new JSONObject(policyData);
			}
			data = policyCache;
			data = data.getJSONObject(section.getValue());

		} catch (JSONException e) {
			return null;
		}
		return data;
	}

	/**
	 * Whole "profile-info" section as text, or null when absent.
	 */
	public String getProfileInfo() {
		JSONObject data = getSectionObject(PolicySection.PROFILE_INFO);
		if (data != null) {
			return data.toString();
		}
		return null;
	}

	/**
	 * Same date handling as getLastUpdatePolicy, but reading profile-info.lastupdate.
	 */
	public Date getProfileLastUpdate() {
		Date lastUpdate = null;
		try {
			JSONObject profileInfoObject = getSectionObject(PolicySection.PROFILE_INFO);
			if (profileInfoObject != null && !profileInfoObject.isNull(ProfileKey.LAST_UPDATE.getValue())) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				lastUpdate = dateFormat.parse(profileInfoObject.getString(ProfileKey.LAST_UPDATE.getValue()));
			}
		} catch (JSONException | ParseException e) {
			SSBLog.d(e);
		}
		return lastUpdate;
	}

	/**
	 * Returns null when the section is absent, and also when "name" is missing (the exception is
	 * logged in that case).
	 */
	public String getProfileName() {
		try {
			JSONObject profileInfoObject = getSectionObject(PolicySection.PROFILE_INFO);
			if (profileInfoObject != null) {
				return profileInfoObject.getString(ProfileKey.NAME.getValue());
			}
		} catch (JSONException e) {
			SSBLog.d(e);
		}
		return null;
	}

	/**
	 * Uses the same nesting rule as getPolicyItemObject, so a category written here is found by
	 * the getters.
	 */
	public final void putPolicyCategory(PolicyCategory category, JSONObject item) {
		if (policyData == null) {
			return;
		}
		try {
			if (policyCache == null) {
				policyCache = new JSONObject(policyData);
			}
			JSONObject data = policyCache;
			// policy items may be nested under the common-policy section
			if (data.has(PolicySection.getValueOf(PolicySection.POLICY))) {
				data = data.getJSONObject(PolicySection.getValueOf(PolicySection.POLICY));
			}
			data.remove(category.getValue());
			data.put(category.getValue(), item);
			// Serializes the root cache, not the nested object, so policyData reflects the whole
			// updated tree.
			policyData = policyCache.toString();
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	/**
	 * Replaces a top-level section wholesale. When policyData is null nothing is created, so a
	 * policy with no text cannot be built up through these setters.
	 */
	public final void putSection(PolicySection category, JSONObject item) {
		if (policyData == null) {
			return;
		}
		try {
			if (policyCache == null) {
				policyCache = new JSONObject(policyData);
			}
			policyCache.remove(category.getValue());
			policyCache.put(category.getValue(), item);
			policyData = policyCache.toString();
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	/**
	 * Removing an absent section is harmless; policyData is still rewritten from the cache.
	 */
	public final void removeSection(PolicySection category) {
		if (policyData == null) {
			return;
		}
		try {
			if (policyCache == null) {
				policyCache = new JSONObject(policyData);
			}
			policyCache.remove(category.getValue());
			policyData = policyCache.toString();
		} catch (JSONException e) {
			SSBLog.d(e);
		}
	}

	/**
	 * Writes only inside an existing "common-policy" section. Unlike getPolicyItemObject, there is
	 * no fallback to a root-level category. If the category is missing, getJSONObject throws and
	 * the exception is logged, leaving the policy unchanged.
	 */
	public void setPolicyItemBoolean(ITEM policy, boolean value) {
		JSONObject data = getSectionObject(PolicySection.POLICY);
		if (data != null) {
			try {
				JSONObject data_obj = data.getJSONObject(ITEM.getCategoryOf(policy).getValue());
				if (data_obj != null) {
					if (!data_obj.isNull(ITEM.getKeyOf(policy))) {
						data_obj.remove(ITEM.getKeyOf(policy));
					}
					data_obj.put(ITEM.getKeyOf(policy), value);
					putSection(PolicySection.POLICY, data);
				}
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}

	}

	/**
	 * Returns the tree indented by two spaces for reading; policyData itself keeps its compact
	 * form.
	 */
	public String getJSONString() {
		if (policyData != null) {
			try {
				if (policyCache == null) {
					policyCache = new JSONObject(policyData);
				}
				return policyCache.toString(2);
			} catch (JSONException e) {
				SSBLog.d(e);
			}
		}
		return null;
	}

	/**
	 * The superclass clone copies the field references, so the clone shares the String. Resetting
	 * the cache gives the clone its own tree. A shared tree would let edits through one object
	 * appear in the other while that object's policyData stayed stale.
	 */
	@Override
	public SSGPolicy clone() throws CloneNotSupportedException {
		SSGPolicy obj = null;
		obj = (SSGPolicy)super.clone();
		obj.policyCache = null;
		return obj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the text is written; the receiving side rebuilds the cache lazily.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(policyData);
	}

	public static final Creator<SSGPolicy> CREATOR = new Creator<SSGPolicy>() {
		@Override
		public SSGPolicy createFromParcel(Parcel source) {
			return new SSGPolicy(source);
		}

		@Override
		public SSGPolicy[] newArray(int size) {
			return new SSGPolicy[size];
		}
	};

	/**
	 * Reads back the single string written by writeToParcel.
	 */
	public SSGPolicy(Parcel in) {
		policyData = in.readString();
	}

	/**
	 * Key names for the path application → app identifier → config → connection[0] → host, port or
	 * protocol.
	 */
	public interface Application {
		String SECURE_DESKTOP = "SecureDesktop";
		String CONFIG = "config";
		String CONNECTION = "connection";
		String HOST = "host";
		String PORT = "port";
		String PROTOCOL = "protocol";
	}

	public enum ApiInfoKey {
		ITEM("item"),
		NAME("name"),
		ENABLE("enable"),
		PORT("port");

		public String value;

		ApiInfoKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public class ApiInfoItem {
		@SerializedName(value = "name")
		public String name;
		@SerializedName(value = "enable")
		public boolean enable;
		@SerializedName(value = "port")
		public int port;

		public String getName2() {
			return name;
		}

		public boolean isEnable() {
			return enable;
		}

		public int getPort() {
			return port;
		}
	}

	/**
	 * Gson-mappable view of a profile-info object.
	 */
	public class ProfileInfo {
		@SerializedName(value = "name")
		public String name;
		@SerializedName(value = "desc")
		public String desc;
		@SerializedName(value = "lastupdate")
		public String lastupdate;

		public String getName() {
			return name;
		}

		public String getDescription() {
			return desc;
		}

		/**
		 * A null or empty string returns null without parsing; an unparseable value is logged and
		 * also gives null.
		 */
		public Date getLastUpdate() {
			if (lastupdate == null || lastupdate.isEmpty()) {
				return null;
			} else {
				try {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
					return dateFormat.parse(lastupdate);
				} catch (ParseException e) {
					SSBLog.d(e);
				}
			}
			return null;
		}

		public String getLastupdateToString() {
			return lastupdate;
		}
	}

	public enum ProfileKey {
		NAME("name"),
		DESC("desc"),
		LAST_UPDATE("lastupdate");

		public String value;

		ProfileKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Each constant binds a key to its category and to one default. The constructor is chosen by
	 * the type of the third argument and sets only that default, leaving the others at false, 0 or
	 * null. For example, SSG5 has dataNum 30 but dataBoolean false. The literal null for SSG9
	 * selects the JSONObject constructor, the only one with a reference-type parameter.
	 */
	public enum ITEM {
		SSG1(PolicyCategory.SSG, "ssg-1", true), //////SSG ////
		SSG2(PolicyCategory.SSG, "ssg-2", false),
		SSG3(PolicyCategory.SSG, "ssg-3", false),
		SSG4(PolicyCategory.SSG, "ssg-4", false),
		SSG5(PolicyCategory.SSG, "ssg-5", 30),
		SSG6(PolicyCategory.SSG, "ssg-6", false),
		SSG7(PolicyCategory.SSG, "ssg-7", 0),
		SSG8(PolicyCategory.SSG, "ssg-8", false),
		SSG9(PolicyCategory.SSG, "ssg-9", null),
		SSG10(PolicyCategory.SSG, "ssg-10", 15),

		BROWSER1(PolicyCategory.BROWSER, "browser-1", false), ////BROWSER////
		BROWSER2(PolicyCategory.BROWSER, "browser-2", false),
		BROWSER3(PolicyCategory.BROWSER, "browser-3", false),
		BROWSER4(PolicyCategory.BROWSER, "browser-4", false),
		BROWSER5(PolicyCategory.BROWSER, "browser-5", 10),
		BROWSER6(PolicyCategory.BROWSER, "browser-6", false),
		BROWSER7(PolicyCategory.BROWSER, "browser-7", false),
		BROWSER8(PolicyCategory.BROWSER, "browser-8", false),
		BROWSER9(PolicyCategory.BROWSER, "browser-9", false),
		BROWSER10(PolicyCategory.BROWSER, "browser-10", false),
		BROWSER11(PolicyCategory.BROWSER, "browser-11", 0),
		BROWSER12(PolicyCategory.BROWSER, "browser-12", 0),
		BROWSER13(PolicyCategory.BROWSER, "browser-13", false),
		BROWSER14(PolicyCategory.BROWSER, "browser-14", false),
		BROWSER15(PolicyCategory.BROWSER, "browser-15", false),
		BROWSER16(PolicyCategory.BROWSER, "browser-16", 1),
		BROWSER21(PolicyCategory.BROWSER, "browser-21", false),

		PASSCODE1(PolicyCategory.PASSCODE, "passcode-1", false), ////PASSCODE////
		PASSCODE2(PolicyCategory.PASSCODE, "passcode-2", 1),
		PASSCODE3(PolicyCategory.PASSCODE, "passcode-3", true),
		PASSCODE4(PolicyCategory.PASSCODE, "passcode-4", 10),
		PASSCODE5(PolicyCategory.PASSCODE, "passcode-5", false),
		PASSCODE6(PolicyCategory.PASSCODE, "passcode-6", 0),
		PASSCODE7(PolicyCategory.PASSCODE, "passcode-7", false),
		MARS1(PolicyCategory.MARS, "mars-1", false); ///MARS///

		public static PolicyCategory getCategoryOf(ITEM obj) {
			return obj.category();
		}

		public static String getKeyOf(ITEM obj) {
			return obj.key();
		}

		public static int getDataNumOf(ITEM obj) {
			return obj.data_num();
		}

		public static boolean getDataBooleanOf(ITEM obj) {
			return obj.data_boolean();
		}

		public static JSONObject getDataJsonOf(ITEM obj) {
			return obj.data_json();
		}

		ITEM(PolicyCategory category, String key, boolean data_boolean) {
			this.category = category;
			this.key = key;
			this.dataBoolean = data_boolean;
		}

		ITEM(PolicyCategory category, String key, JSONObject data_json) {
			this.category = category;
			this.key = key;
			this.dataJson = data_json;
		}

		ITEM(PolicyCategory category, String key, int data) {
			this.category = category;
			this.key = key;
			this.dataNum = data;
		}

		public PolicyCategory category;
		public String key;
		public boolean dataBoolean;
		public JSONObject dataJson;
		public int dataNum;
		public String dataStr;

		public PolicyCategory category() {
			return this.category;
		}

		public String key() {
			return this.key;
		}

		public boolean data_boolean() {
			return this.dataBoolean;
		}

		public JSONObject data_json() {
			return this.dataJson;
		}

		public int data_num() {
			return this.dataNum;
		}

		public String data_str() {
			return this.dataStr;
		}
	}

	public enum SsgInfoKey {
		MAX_SESSION("max-session"),
		SSG_LIST("ssg-list"),
		SSGLIST_HOST("host"),
		SSGLIST_PORT("port");

		public String value;

		SsgInfoKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum QuickAccessKey {
		ITEM("item");

		public String value;

		QuickAccessKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum ExpiryType {
		DAYS("days"),
		TIME_BEFORE("time-before"),
		TIME_AFTER("time-after");

		public String value;

		ExpiryType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Keys read from the "general" section and from portal-site "item" elements. "URL" is read
	 * only from the portal-site elements.
	 */
	public enum GeneralKey {
		LASTUPDATE("lastupdate"),
		HOSTNAME("hostname"),
		PORTAL("portal"),
		SSO_ENABLE("sso-enable"),
		SSO_ACC("sso-acc-id"),
		SSO_PWD("sso-pwd-id"),
		SSO_BTN_ENABLE("sso-btn-enable"),
		SSO_BTN_TAG("sso-btn-tag"),
		SSO_BTN_ID("sso-btn-id"),
		SSO_FORM_SUBMIT("sso-form-submit"),
		SSO_URL_COMP_TYPE("sso-url-comp-type"),
		SSO_URL("URL"),
		SSO_WAIT_TIME("sso-wait-time");

		public String value;

		GeneralKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Top-level keys of the policy document. "common-policy" also serves as the container in which
	 * policy categories are looked up.
	 */
	public enum PolicySection {
		GENERAL("general"),
		APP("application"),
		BOOKMARK("common-bookmark"),
		POLICY("common-policy"),
		SSG_INFO("ssg-info"),
		PORTAL_SITE("portal-site"),
		API_INFO("api-info"),
		QUICK_ACCESS("quick-access"),
		PROFILE_INFO("profile-info");

		public String value;

		PolicySection(String value) {
			this.value = value;
		}

		public static String getValueOf(PolicySection value) {
			return value.getValue();
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Category keys under "common-policy", or at the root when that section is absent; each holds
	 * the items of one ITEM group.
	 */
	public enum PolicyCategory {
		SSG("ssg"),
		BROWSER("browser"),
		FILE("file-manager"),
		PASSCODE("passcode"),
		MARS("mars"),
		OTHER("other");

		public String value;

		PolicyCategory(String value) {
			this.value = value;
		}

		public static String getValueOf(PolicyCategory value) {
			return value.getValue();
		}

		public String getValue() {
			return value;
		}

	}
}
