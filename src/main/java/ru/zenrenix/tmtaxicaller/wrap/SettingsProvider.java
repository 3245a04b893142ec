/*
 * Wraps the app's default SharedPreferences behind typed getters and setters, each bound to a
 * fixed key. JSON values are stored as their string form, dates as epoch milliseconds and the map
 * type as an enum ordinal. Reads go through getPreferences on every call. Each write opens an
 * editor and commits synchronously. Missing values come back as sentinels ("" for strings, -1 for
 * ints and longs, false for booleans), which the typed accessors then map to null or defaults.
 * Per-order data uses keys built by appending the order uid to a prefix, and the locale logic
 * combines the stored language, a from-system flag and the system locale held by the application
 * object.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Holds only a context, so any instances created for the same app read and write the same default
 * preferences file.
 */
public class SettingsProvider {
	
	/**
	 * These strings are the keys persisted on the device; changing a value leaves data saved under
	 * the old key unreachable.
	 */
	private final String AUTH_TOKEN_SETTING = "AuthToken";
	private final String USER_NAME_SETTING = "UserName";
	private final String PHONE_NUMBER_SETTING = "PhoneNumber";
	private final String ADDRESSES_HISTORY_SETTING = "AddressesHistory";
	private final String OFFICE_INFO_SETTING = "OfficeInfo";
	private final String CREW_GROUPS_SETTING = "CrewGroups";
	private final String CREW_SERVICES_SETTING = "CrewServices";
	private final String NEWS_SETTING = "News";
	private final String NEWS_VERSION_SETTING = "NewsVersion";
	private final String OPTIONS_SETTING = "Options";
	private final String IS_EXIT_SETTING = "ExitSetting";
	private final String RATED_ORDERS_SETTING = "RatedOrders";
	private final String ORDER_RATING_SETTING = "OrderRating";
	private final String APP_VERSION = "AppVersion";
	private final String PUSH_REGISTRATION_ID = "PushRegistrationId";
	private final String LAST_SMS_REQUEST_TIME = "LastSmsRequestTime";
	private final String LAST_PROGRAM_KEY = "LastProgramKey";
	private final String SELECTED_CITY = "selectedCity";
	private final String APP_ID = "AppId";
	private final String LAST_MAP_TYPE = "LastMapType";
	private final String CURRENT_ORDER_CACHE = "CurrentOrderCache";
	private final String USE_BONUS_SETTING = "UseBonuses";
	private final String USE_CASHLESS_SETTING = "UseCashless";
	private final String CURRENT_PAYMENT_SYSTEM = "CurrentPaymentSystem";
	private final String CURRENT_CARD_NUMBER = "CurrentCardNumber";
	private final String CURRENT_CARD_BRAND = "CurrentCardBrand";
	private final String ORDER_PAYMENTS_JSON = "OrderPaymentsJson";
	private final String BONUS_SWITCH_CLICKED_FLAG = "BonusSwitchClickedFlag";
	private final String PAYMENT_COMPLETE_FLAG = "PaymentCompleteFlag";
	private final String NUMBER_OF_CARDS = "NumberOfCards";
	private final String USE_YANDEX_METRICA = "UseYandexMetrica";
	private final String YANDEX_METRICA_API_KEY = "YandexMetricaApiKey";
	private final String YANDEX_SPRAV_DISABLE_TIME = "YandexSpravDisableTime";
	private static final String LAST_SERVICE_NAME = "LastServiceName";

	/**
	 * These keys are public, so code outside this class can pass them to the public generic
	 * getters and setters.
	 */
	public static final String LOCALE_SETTING = "LocaleSetting";
	public static final String IS_CURRENT_LANGUAGE_FROM_SYSTEM = "IsCurrentLanguageFromSystem";
	/**
	 * This value also serves as the fallback returned by getCurrentPaymentSystem when nothing is
	 * stored.
	 */
	public static final String PAYMENT_SYSTEM_CASH = "cashPaymentSystem";
	
	private Context mContext;
		
	public SettingsProvider(Context context) {
		mContext = context;
	}

	/**
	 * equals is called on the argument, so a null paymentSystem throws NullPointerException.
	 */
	public static boolean isCurrentPaymentInCash(String paymentSystem) {
		return paymentSystem.equals(PAYMENT_SYSTEM_CASH);
	}

	/**
	 * -1 is the absent sentinel from getLongSetting and is mapped to null, so a stored time of
	 * exactly -1 ms would also read back as null.
	 */
	public Date getLastSmsRequestTime() {
		long time = getLongSetting(LAST_SMS_REQUEST_TIME);
		return time != -1 ? new Date(time) : null;
	}
	
	/**
	 * dateTime must not be null.
	 */
	public void setLastSmsRequestTime(Date dateTime) {
			setLongSetting(LAST_SMS_REQUEST_TIME, dateTime.getTime());
	}
	
	/**
	 * True only when Customization supplies a non-empty key and either no disable time is stored
	 * or now is strictly after it. For example, with a disable time one hour ahead this returns
	 * false until that hour has passed.
	 */
	public boolean isYandexSpravAvailable() {
		String apiKey = Customization.getYandexSpravApiKey();
		
		Date dateDisabled = getYandexSpravDisabledTime();
		Date dateCurrent = new Date();
		
		return !StringUtils.isEmpty(apiKey) && (dateDisabled == null || dateCurrent.after(dateDisabled));
	}
	
	public Date getYandexSpravDisabledTime() {
		long time = getLongSetting(YANDEX_SPRAV_DISABLE_TIME);
		return time != -1 ? new Date(time) : null;
	}
	
	/**
	 * Like setLastSmsRequestTime, a null dateTime throws, because getTime is called on it.
	 */
	public void setYandexSpravDisabledTime(Date dateTime) {
			setLongSetting(YANDEX_SPRAV_DISABLE_TIME, dateTime.getTime());
	}

	public String getAuthToken() {
		return getStringSetting(AUTH_TOKEN_SETTING);
	}
	/**
	 * Every call also sets the BalanceProvider singleton's need-refresh flag, even when the token
	 * is unchanged.
	 */
	public void setAuthToken(String authToken) {
		setStringSetting(AUTH_TOKEN_SETTING, authToken);

		BalanceProvider.instance().setNeedRefresh(true);
	}
	
	public String getUserName() {
		return getStringSetting(USER_NAME_SETTING);
	}
	public void setUserName(String userName) {
		setStringSetting(USER_NAME_SETTING, userName);
	}
	
	public String getPhoneNumber() {
		return getStringSetting(PHONE_NUMBER_SETTING);
	}
	public void setPhoneNumber(String phoneNumber) {
		setStringSetting(PHONE_NUMBER_SETTING, phoneNumber);
	}
		
	/**
	 * Never returns null. An absent, empty or unparsable stored string yields a fresh empty array,
	 * and a parse error is only printed.
	 */
	public JSONArray getHistory() {
		JSONArray history;
		String historyString = getStringSetting(ADDRESSES_HISTORY_SETTING);
		try {
			if (historyString == null || historyString.length() == 0) {
				history = new JSONArray();
			} else {
				history = new JSONArray(historyString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			history = new JSONArray();
		}
		return history;
	}
	/**
	 * A null history is stored as "", which getHistory reads back as an empty array.
	 */
	public void setHistory(JSONArray lastHistory) {
		setStringSetting(ADDRESSES_HISTORY_SETTING, lastHistory == null ? "" : lastHistory.toString());
	}
	
	/**
	 * Unlike getHistory, this returns null both when nothing is stored and when parsing fails, so
	 * callers must check for null.
	 */
	private JSONObject getJsonObject(String settingName) {
		JSONObject root = null;
		
		String jsonString = getStringSetting(settingName);
		try {
			if (jsonString != null && jsonString.length() != 0) {
				root = new JSONObject(jsonString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}
	
	public JSONObject getOfficeInfo() {
		return getJsonObject(OFFICE_INFO_SETTING);
	}
	
	/**
	 * A null object is stored as "", which getJsonObject reads back as null.
	 */
	private void setJsonObject(String settingName, JSONObject root) {
		setStringSetting( settingName, root == null ? "" : root.toString());
	}
	
	public void setOfficeInfo(JSONObject officeInfo) {
		setJsonObject(OFFICE_INFO_SETTING, officeInfo);
	}

	public JSONArray getCrewGroups() {
		return getCrewData(CREW_GROUPS_SETTING);
	}
	
	public JSONArray getCrewServices() {
		return getCrewData(CREW_SERVICES_SETTING);
	}
	
	/**
	 * Follows the same contract as getJsonObject: null when the setting is absent, empty or
	 * unparsable.
	 */
	private JSONArray getCrewData(String settingName) {
		JSONArray data = null;
		
		String crewDataString = getStringSetting(settingName);
		try {
			if (crewDataString != null && crewDataString.length() != 0) {
				data = new JSONArray(crewDataString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}
	
	private void setCrewData(String settingName, JSONArray crewData) {
		setStringSetting(settingName, crewData == null ? "" : crewData.toString());
	}
	
	public void setCrewGroups(JSONArray crewData) {
		setCrewData(CREW_GROUPS_SETTING, crewData);
	}
	
	public void setCrewServices(JSONArray crewData) {
		setCrewData(CREW_SERVICES_SETTING, crewData);
	}
	
	/**
	 * Returns null when no news is stored or parsing fails, in the same way as getCrewData.
	 */
	public JSONArray getNews() {
		JSONArray data = null;
		
		String newsString = getStringSetting(NEWS_SETTING);
		try {
			if (newsString != null && newsString.length() != 0) {
				data = new JSONArray(newsString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}
	
	/**
	 * There is no null-to-empty mapping here, so a null value throws NullPointerException.
	 */
	public void setNews(JSONArray value) {
		setStringSetting(NEWS_SETTING, value.toString());
	}
	
	/**
	 * Returns -1 when no version has been stored.
	 */
	public int getNewsVersion() {
		return getIntSetting(NEWS_VERSION_SETTING);
	}
	
	public void setNewsVersion(int value) {
		setIntSetting(NEWS_VERSION_SETTING, value);
	}

	/**
	 * Returns "" when absent, so an unset key cannot be told apart from a stored empty string.
	 */
	public String getStringSetting(String name) {
		return getPreferences().getString(name, "");
	}
	
	/**
	 * Shared -1 default; callers such as getLastMapType and getOrderRating treat it as not set.
	 */
	private int getIntSetting(String name) {
		return getPreferences().getInt(name, -1);
	}
	
	private long getLongSetting(String name) {
		return getPreferences().getLong(name, -1);
	}
	
	/**
	 * The value is stored as a float, so doubles lose precision: 0.1 comes back as
	 * 0.10000000149011612.
	 */
	public double getDoubleSetting(String name, double defaultValue) {
		return getPreferences().getFloat(name, (float)defaultValue);
	}

	public boolean getBooleanSetting(String name) {
		return getPreferences().getBoolean(name, false);
	}

	public boolean getBooleanSetting(String name, boolean defaultValue) {
		return getPreferences().getBoolean(name, defaultValue);
	}

	/**
	 * commit writes to disk synchronously and blocks the calling thread. Each setter call is its
	 * own commit, so several settings are never saved together.
	 */
	private void setStringSetting(String name, String value) {
		Editor editor = getPreferences().edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	private void setIntSetting(String name, int value) {
		Editor editor = getPreferences().edit();
		editor.putInt(name, value);
		editor.commit();
	}
	
	private void setLongSetting(String name, long value) {
		Editor editor = getPreferences().edit();
		editor.putLong(name, value);
		editor.commit();
	}
	
	public void setFloatSetting(String name, float value) {
		Editor editor = getPreferences().edit();
		editor.putFloat(name, value);
		editor.commit();
	}
	
	public void setBooleanSetting(String name, boolean value) {
		Editor editor = getPreferences().edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	/**
	 * Not cached; the default preferences file for mContext is looked up on every read and write.
	 */
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public JSONObject getOptions() {
		return getJsonObject(OPTIONS_SETTING);
	}

	public void setOptions(JSONObject options) {
		setJsonObject(OPTIONS_SETTING, options);
	}
	
	public void setExitSetting(boolean isExit) {
		setBooleanSetting(IS_EXIT_SETTING, isExit);
	}
	
	public boolean getExitSetting() {
		return getBooleanSetting(IS_EXIT_SETTING);
	}

	/**
	 * The key is the prefix plus the uid: uid "42" gives "RatedOrders42", and a null uid gives
	 * "RatedOrdersnull". Orders never marked read as false.
	 */
	public boolean isOrderRated(String orderUid) {
		return getBooleanSetting(RATED_ORDERS_SETTING + orderUid);
	}

	public void setIsOrderRated(String orderUid, boolean isRated) {
		setBooleanSetting(RATED_ORDERS_SETTING + orderUid, isRated);
	}

	/**
	 * Returns -1 when no rating is stored for that order.
	 */
	public int getOrderRating(String orderUid) {
		return getIntSetting(ORDER_RATING_SETTING + orderUid);
	}
	
	public void setOrderRating(String orderUid, int value) {
		setIntSetting(ORDER_RATING_SETTING + orderUid, value);
	}
	
	public int getAppVersion() {
		return getIntSetting(APP_VERSION);
	}
	
	public void setAppVersion(int value) {
		setIntSetting(APP_VERSION, value);
	}
	
	public String getPushRegistrationId() {
		return getStringSetting(PUSH_REGISTRATION_ID);
	}
	
	public void setPushRegistrationId(String value) {
		setStringSetting(PUSH_REGISTRATION_ID, value);
	}

	public String getLastProgramKey() {
		return getStringSetting(LAST_PROGRAM_KEY);
	}

	public void setLastProgramKey(String value) {
		setStringSetting(LAST_PROGRAM_KEY, value);
	}

	public String getSelectedCity() {
		return getStringSetting(SELECTED_CITY);
	}

	public void setSelectedCity(String value) {
		setStringSetting(SELECTED_CITY, value);
	}

	public String getAppId() {
		return getStringSetting(APP_ID);
	}

	public void setAppId(String id) {
		setStringSetting(APP_ID, id);
	}

	public Customization.MapType getLastMapType() {
		// Reads the stored ordinal back as an index into MapType.values(); null when nothing is
		// stored (getIntSetting returns -1). Reordering or removing enum constants changes which
		// type a saved ordinal picks.
		int type = getIntSetting(LAST_MAP_TYPE);
		return type < 0 ? null : Customization.MapType.values()[type];
	}

	/**
	 * type must be non-null because ordinal() is called on it.
	 */
	public void setLastMapType(Customization.MapType type) {
		setIntSetting(LAST_MAP_TYPE, type.ordinal());
	}

	/**
	 * Picks the UI locale from the stored language code, the from-system flag and the system
	 * locale reported by TaxiCallerApplication.
	 */
	public Locale getCurrentLocale() {
		String sLang = getStringSetting(LOCALE_SETTING);
		Locale currSysLocale = ((TaxiCallerApplication)mContext.getApplicationContext()).getSystemLocale();
		Locale locale = null;
		// With no stored language, the first available locale matching the system language is used
		// and the flag is set to true. Otherwise the resource default is used. Neither path writes
		// LOCALE_SETTING.
		if ("".equals(sLang)) {
			List<Locale> accessLocales = getAvailableLocales();
			for (Locale l : accessLocales) {
				if (l.getLanguage().equals(currSysLocale.getLanguage())) {
					locale = l;
					setIsCurrentLanguageFromSystem(true);
					break;
				}
			}
			if (locale == null) {
				locale = getDefaultLocale();
			}
		} else {

			// A stored language is kept if it was not taken from the system or still equals the
			// system language. For example, stored "en" with the flag true and a system language
			// of "ru" falls back to getDefaultLocale.
			if(!getIsCurrentLanguageFromSystem() || sLang.equals(currSysLocale.getLanguage())) {
				locale = new Locale(sLang);
			} else {
				locale = getDefaultLocale();
			}
		}
		return locale;
	}

	/**
	 * Only the language code is saved, so country and variant are dropped, and the from-system
	 * flag is left unchanged.
	 */
	public void setCurrentLocale(Locale locale) {
		setStringSetting(LOCALE_SETTING, locale.getLanguage());
	}

	/**
	 * A fixed list of ru, en and uk in that order. A new list is built on each call, and
	 * getCurrentLocale takes the first language match.
	 */
	public List<Locale> getAvailableLocales() {
		List<Locale> result = new ArrayList<Locale>();

		result.add(new Locale("ru"));
		result.add(new Locale("en"));
		result.add(new Locale("uk"));

		return result;
	}

	/**
	 * The language code comes from the defaultLocale string resource, so it can differ by resource
	 * configuration.
	 */
	public Locale getDefaultLocale() {
		return new Locale(mContext.getString(R.string.defaultLocale));
	}

	/**
	 * True only when the system language equals one of the languages in getAvailableLocales.
	 */
	public boolean isSystemLanguageEnabled() {
		Locale currSysLocale = ((TaxiCallerApplication)mContext.getApplicationContext()).getSystemLocale();
		List<Locale> allAccessibleLocales = getAvailableLocales();
		for (Locale locale : allAccessibleLocales) {
			if (locale.getLanguage().equals(currSysLocale.getLanguage())) {
				return true;
			}
		}
		return false;
	}

	public boolean getIsCurrentLanguageFromSystem() {
		return getBooleanSetting(IS_CURRENT_LANGUAGE_FROM_SYSTEM);
	}

	public void setIsCurrentLanguageFromSystem(boolean value) {
		setBooleanSetting(IS_CURRENT_LANGUAGE_FROM_SYSTEM, value);
	}

	public boolean useBonus() {
		return getBooleanSetting(USE_BONUS_SETTING);
	}

	public void setUseBonus(boolean value) {
		setBooleanSetting(USE_BONUS_SETTING, value);
	}

	/**
	 * Until a value is stored, the result is BalanceCache.canUseCashless(), evaluated on each
	 * read. Once set, the stored value wins.
	 */
	public boolean useCashless() {
		return getBooleanSetting(USE_CASHLESS_SETTING, BalanceCache.canUseCashless());
	}

	public void setUseCashless(boolean value) {
		setBooleanSetting(USE_CASHLESS_SETTING, value);
	}

	/**
	 * An unset setting reads as "" and falls back to PAYMENT_SYSTEM_CASH, so an empty or absent
	 * value always means cash.
	 */
	public String getCurrentPaymentSystem() {
		String result = getStringSetting(CURRENT_PAYMENT_SYSTEM);
		if (StringUtils.isEmpty(result)) {
			result = PAYMENT_SYSTEM_CASH;
		}
		return result;
	}

	public void setCurrentPaymentSystem(String paymentSystem) {
		setStringSetting(CURRENT_PAYMENT_SYSTEM , paymentSystem);
	}

	/**
	 * Relies on getCurrentPaymentSystem never returning null, which keeps the static equals check
	 * from throwing.
	 */
	public boolean isCurrentPaymentInCash() {
		return isCurrentPaymentInCash(getCurrentPaymentSystem());
	}

	public String getCurrentCardNumber() {
		return getStringSetting(CURRENT_CARD_NUMBER);
	}

	public void setCurrentCardNumber(String cardNumber) {
		setStringSetting(CURRENT_CARD_NUMBER, cardNumber);
	}

    public String getCurrentCardBrand() {
        return getStringSetting(CURRENT_CARD_BRAND);
    }

    public void setCurrentCardBrand(String cardBrand) {
        setStringSetting(CURRENT_CARD_BRAND, cardBrand);
    }

	public String getOrderPaymentsJsonString() {
		return getStringSetting(ORDER_PAYMENTS_JSON);
	}

	public void setOrderPaymentsJsonString(String jsonString) {
		setStringSetting(ORDER_PAYMENTS_JSON, jsonString);
	}

	/**
	 * Reads first so that a commit happens only when the flag actually changes from false to true.
	 */
	public void setBonusSwitchClickedFlagIfNeeded() {
		boolean oldFlag = getBooleanSetting(BONUS_SWITCH_CLICKED_FLAG);
		if (!oldFlag) {
			setBooleanSetting(BONUS_SWITCH_CLICKED_FLAG, true);
		}
	}

	/**
	 * Mirror of the set method: writes false only when the flag is currently true.
	 */
	public void clearBonusSwitchClickedFlagIfNeeded() {
		boolean oldFlag = getBooleanSetting(BONUS_SWITCH_CLICKED_FLAG);
		if (oldFlag) {
			setBooleanSetting(BONUS_SWITCH_CLICKED_FLAG, false);
		}
	}

	public boolean getBonusSwitchClickedFlag() {
		return getBooleanSetting(BONUS_SWITCH_CLICKED_FLAG);
	}

	public void setPaymentCompleteFlag(boolean paymentCompleteFlag) {
		setBooleanSetting(PAYMENT_COMPLETE_FLAG, paymentCompleteFlag);
	}

	public boolean getPaymentCompleteFlag() {
		return getBooleanSetting(PAYMENT_COMPLETE_FLAG);
	}

	public void setCardsNumber(int numberOfCards) {
		setIntSetting(NUMBER_OF_CARDS, numberOfCards);
	}

	/**
	 * Returns -1 when setCardsNumber has never been called, which is distinct from a stored 0.
	 */
	public int getNumberOfCards() {
		return getIntSetting(NUMBER_OF_CARDS);
	}

	public void setUseYandexMetrica(boolean useYandexMetrica) {
		setBooleanSetting(USE_YANDEX_METRICA, useYandexMetrica);
	}

	public boolean getUseYandexMetrica() {
		return getBooleanSetting(USE_YANDEX_METRICA);
	}

	public void setYandexMetricaKey(String yandexMetricaKey) {
		setStringSetting(YANDEX_METRICA_API_KEY, yandexMetricaKey);
	}

	public String getYandexMetricaKey() {
		return getStringSetting(YANDEX_METRICA_API_KEY);
	}

	/**
	 * Uses the static LAST_SERVICE_NAME key with the same "" default as the other string settings.
	 */
	public void setLastServiceName(String serviceName) {
		setStringSetting(LAST_SERVICE_NAME, serviceName);
	}

	public String getLastServiceName() {
		return getStringSetting(LAST_SERVICE_NAME);
	}

}
