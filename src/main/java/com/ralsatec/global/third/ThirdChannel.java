/*
 * Lists each login and payment platform as an enum constant carrying its numeric id, string tag,
 * implementing class and button resources, and builds the login-button list shown to users.
 * Lookups by tag, id, id plus platform kind, or class scan values() in declaration order and
 * return the first match or null. initAvailableLoginPlat reads Global flags to assemble an ordered
 * list and places the tourist entry. The result is cached in a static field shared by
 * findLoginPlat, availableLoginPlat and availableBindPlat until release drops it. Setters change
 * the shared constants for the whole process.
 */
package com.ralsatec.global.third;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.ralsatec.global.analyze.DataAnalyzeUtils;
import com.ralsatec.global.cache.ResourceHelper;
import com.ralsatec.global.global.Global;
import com.ralsatec.global.pc.PcModeChecker;
import com.ralsatec.global.reflect.AptoideUtil;
import com.ralsatec.global.reflect.BazaarUtil;
import com.ralsatec.global.reflect.FBUtil;
import com.ralsatec.global.reflect.GoogleUtil;
import com.ralsatec.global.reflect.HmsUtil;
import com.ralsatec.global.reflect.LineUtil;
import com.ralsatec.global.reflect.MtsUtil;
import com.ralsatec.global.reflect.OPPOUtil;
import com.ralsatec.global.reflect.OneStoreUtil;
import com.ralsatec.global.reflect.PlayGameUtil;
import com.ralsatec.global.reflect.RuStoreUtil;
import com.ralsatec.global.reflect.SamsungUtil;
import com.ralsatec.global.reflect.TapTapUtil;
import com.ralsatec.global.reflect.TikTokUtil;
import com.ralsatec.global.reflect.VKIDUtil;
import com.ralsatec.global.reflect.VivoUtil;
import com.ralsatec.global.utils.ConfigUtil;
import com.ralsatec.global.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方支持列表
 */
public enum ThirdChannel {
	/**
	 * Full-constructor entries are login platforms: they carry icon, rectangle icon and big icon
	 * resource names, short and long label names, the button background colour and the label
	 * colour.
	 */
	TOURIST(0, "tourist", ThirdTourist.class, "hg_sdk_icon_tourist", "hg_sdk_icon_tourist", "hg_sdk_icon_tourist_big",
			"hg_str_tourist", "hg_str_login_long_guest", Color.parseColor("#33B39F"), Color.WHITE, true),
	FB(1, "facebook", FBUtil.getThirdFB(), "hg_sdk_icon_facebook", "hg_sdk_icon_facebook", "hg_sdk_icon_facebook_big",
			"hg_str_facebook", "hg_str_login_long_facebook", Color.parseColor("#3B5999"), Color.WHITE, true),
	GOOGLE(2, "google", GoogleUtil.getThirdGoogle(), "hg_sdk_icon_google", "hg_sdk_icon_google_rectangle", "hg_sdk_icon_google_big",
			"hg_str_google", "hg_str_login_long_google", Color.WHITE, Color.BLACK, true),
    TWITTER(5, "twitter", ThirdX.class, "hg_sdk_icon_twitter", "hg_sdk_icon_twitter", "hg_sdk_icon_twitter_big",
			"hg_str_twitter", "hg_str_login_long_twitter", Color.parseColor("#00ACED"), Color.WHITE, true),
	//HW用这个id走支付的
    HMS(6, "hms", HmsUtil.getThirdHms(), true),
    VIVO(7, "vivo", VivoUtil.getThirdVivo(), true),
	LINE(8, "line", LineUtil.getThirdLine(), "hg_sdk_icon_line", "hg_sdk_icon_line", "hg_sdk_icon_line_big",
			"hg_str_line", "hg_str_login_long_line", Color.parseColor("#00B900"), Color.WHITE, true),
	TIKTOK(31, "tiktok", TikTokUtil.getThirdTikTok(), "hg_sdk_icon_tiktok", "hg_sdk_icon_tiktok", "hg_sdk_icon_tiktok",
			"hg_str_tiktok", "hg_str_login_long_tiktok", Color.parseColor("#0077FF"), Color.WHITE, true),
    /**
     * H:ONE STORE 支付
     */
    ONE_STORE(9, "onestore", OneStoreUtil.getThirdOneStore(), true),
    /**
     * H:华为应用登录
     */
    HMS_LOGIN(10, "hms", HmsUtil.getThirdHms(), "hg_sdk_icon_login_hms", "hg_sdk_icon_login_hms", "hg_sdk_icon_login_hms_big",
            "hg_str_hms", "hg_str_login_long_hms", Color.parseColor("#DB0000"), Color.WHITE, true),
    /**
     * O:OPPO应用登录
     */
    OPPO_LOGIN(11, "oppo", OPPOUtil.getThirdOPPO(), "hg_sdk_icon_login_oppo", "hg_sdk_icon_login_oppo_rectangle", "hg_sdk_icon_login_oppo_big",
            "hg_str_oppo", "hg_str_login_long_oppo", Color.WHITE, Color.BLACK, true),
    /**
     * (O)[OPPO应用支付]
     */
    OPPO(14, "oppo", OPPOUtil.getThirdOPPO(), true),
    /**
     * H:BAZAAR(iran)支付
     */
    BAZAAR(15, "bazaar", BazaarUtil.getThirdBazaar(), true),
    /**
     * gamewith登录
     */
    GAMEWITH(12, "gamewith", ThirdGameWith.class, "hg_sdk_icon_gamewith", "hg_sdk_icon_gamewith", "hg_sdk_icon_gamewith",
            "hg_str_gamewith", "hg_str_login_long_gamewith", Color.parseColor("#35B793"), Color.WHITE, true),
    DISCORD(32, "discord", ThirdDiscord.class, "hg_sdk_icon_discord", "hg_sdk_icon_discord", "hg_sdk_icon_discord",
            "hg_str_discord", "hg_str_login_long_discord", Color.parseColor("#0077FF"), Color.WHITE, true),
	/**
	 * 邮箱账号登录
	 */
	EMAIL_LOGIN(16, "email", ThirdEmail.class, "hg_sdk_icon_email_login", "hg_sdk_icon_email_login", "hg_sdk_icon_email_login",
			"hg_str_email", "hg_str_login_long_email", Color.parseColor("#5F69E5"), Color.WHITE, true),
    /**
     * Gp(非游戏中心)登录Play Game登录
     */
	PLAY_GAME(21, "Play Game", PlayGameUtil.getThirdPlayGame(), "hg_sdk_icon_play_game", "hg_sdk_icon_play_game", "hg_sdk_icon_play_game_big",
			"hg_str_play_game", "hg_str_login_long_play_game", Color.WHITE, Color.BLACK, true),
	VKID(30, "vkid", VKIDUtil.getThirdVKID(), "hg_sdk_icon_vkid", "hg_sdk_icon_vkid", "hg_sdk_icon_vkid",
			"hg_str_vkid", "hg_str_login_long_vkid", Color.parseColor("#0077FF"), Color.WHITE, true),
	/**
	 * Payment entries are reached through create(int) or create(Class); initAvailableLoginPlat
	 * never adds them to the login list.
	 */
	MTS_PAY(33, "mts", MtsUtil.getThirdMts(), true),
	TAPTAP_PAY(34, "taptap", TapTapUtil.getThirdTapTap(), true),
	RUSTORE_PAY(35, "rustore", RuStoreUtil.getThirdRuStore(), true),
	SAMSUNG_PAY(36, "samsung", SamsungUtil.getThirdSamsung(), true),
	APTOIDE_PAY(38, "aptoide", AptoideUtil.getThirdAptoide(), true),

    /**
     * Id 9 is also used by the earlier ONE_STORE, so create(9) returns ONE_STORE, while create(9,
     * LOGIN_PLAT) returns this entry. Its null class makes isSupport() false.
     */
    ACCOUNT_PSD_LOGIN(9, "account", null, "hg_sdk_icon_account", "hg_sdk_icon_account", "hg_sdk_icon_account_big",
            "hg_str_account", "hg_str_login_long_account", Color.parseColor("#585C6A"), Color.WHITE, true),

    /**
     * Id 6 is shared with HMS: create(6) yields HMS, but create(6, LOGIN_PLAT) yields this entry
     * because HMS has no loginName. The null class makes isSupport() false, yet
     * initAvailableLoginPlat adds it on isShowUname alone.
     */
    SUID_PSD_LOGIN(6, "suid", null, "hg_sdk_icon_suid", "hg_sdk_icon_suid", "hg_sdk_icon_suid",
            "hg_str_relation_suid_login", "hg_str_login_long_suid", Color.parseColor("#4BABEC"), Color.WHITE, true);

	/**
	 * Values for the plat argument of create(int, int); only LOGIN_PLAT changes the match, and any
	 * other number behaves like a plain id lookup.
	 */
	public static final int LOGIN_PLAT = 1;
	public static final int PAY_PLAT = 2;

	private int valueInt; // 平台对应的值
	private String tag;
	/**
	 * Every constant passes true for the isSupport flag, so in practice support depends only on
	 * this reference being non-null.
	 */
	private Class<? extends BaseThird> thirdClass;
	/**
	 * Drawable and string resource names are kept as strings; a non-null loginName is what
	 * create(int, int) uses to recognise a login platform.
	 */
	private String drawableIdName;
	private String rectangleDrawableIdName;
	private String bigDrawableIdName;
	private String loginName;
	private String longLoginName;
	private int bgColor;
	//按钮文本的颜色
	private int txtColor;
	private boolean isSupport;

	ThirdChannel(int valueInt, String tag, Class<? extends BaseThird> thirdClass, String drawableId, String rectangleDrawableId,
				 String bigDrawableId, String loginName, String longLoginName, int bgColor, int txtColor, boolean isSupport) {
		this.valueInt = valueInt;
		this.tag = tag;
		this.thirdClass = thirdClass;
		drawableIdName = drawableId;
		this.rectangleDrawableIdName = rectangleDrawableId;
		bigDrawableIdName = bigDrawableId;
		this.loginName = loginName;
		this.longLoginName = longLoginName;
		this.bgColor = bgColor;
		this.txtColor = txtColor;
		this.isSupport = isSupport;
	}

	/**
	 * Leaves every resource name, including loginName, null and both colours 0, which is why
	 * LOGIN_PLAT lookups skip these entries.
	 */
	ThirdChannel(int valueInt, String tag, Class<? extends BaseThird> thirdClass, boolean isSupport) {
		this.valueInt = valueInt;
		this.tag = tag;
		this.thirdClass = thirdClass;
        this.isSupport = isSupport;
	}

	/**
	 * Matches the tag with equals, and tags are not unique. "hms" returns HMS rather than
	 * HMS_LOGIN, and "oppo" returns OPPO_LOGIN rather than OPPO, because the first declared
	 * constant wins.
	 */
	public static ThirdChannel create(String tag) {
		for(ThirdChannel channel : ThirdChannel.values()) {
			if(channel.tag.equals(tag)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Returns the first constant with this id, so the duplicated ids 6 and 9 resolve to HMS and
	 * ONE_STORE.
	 */
	public static ThirdChannel create(int value) {
		for(ThirdChannel channel : ThirdChannel.values()) {
			if(channel.valueInt == value) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * With LOGIN_PLAT, constants lacking a loginName are skipped; for any other plat the condition
	 * holds and this matches create(int). Example: create(6, LOGIN_PLAT) passes over HMS and
	 * returns SUID_PSD_LOGIN.
	 */
	public static ThirdChannel create(int value, int plat) {
		for(ThirdChannel channel : ThirdChannel.values()) {
			if(channel.valueInt == value && (plat != LOGIN_PLAT || channel.loginName != null)) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Reads the field directly rather than through getThirdClass() and compares by identity. When
	 * two constants hold the same class, the earlier one wins.
	 */
	public static ThirdChannel create(Class<? extends BaseThird> clazz) {
		for(ThirdChannel channel : ThirdChannel.values()) {
			if(channel.thirdClass == clazz) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * Cached login list: null until first built and again after release().
	 */
	private static List<ThirdChannel> mLoginPlats;

	public int getValueInt() {
		return valueInt;
	}

	/**
	 * Setters change the single enum constant, so every later caller and lookup by id or tag sees
	 * the new value for the rest of the process.
	 */
	public void setValueInt(int valueInt) {
		this.valueInt = valueInt;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns null whenever the isSupport flag is false, so only create(Class) sees the class in
	 * that case.
	 */
	public Class<? extends BaseThird> getThirdClass() {
		if (isSupport == false){
			return null;
		}
		return thirdClass;
	}

	public void setThirdClass(Class<? extends BaseThird> thirdClass) {
		this.thirdClass = thirdClass;
	}

	public String getDrawableIdName() {
		return drawableIdName;
	}

	public void setDrawableIdName(String drawableIdName) {
		this.drawableIdName = drawableIdName;
	}

	public String getRectangleDrawableIdName() {
		// Falls back to the square icon when no rectangle icon is set; payment-only entries have
		// neither, so null comes back.
		if (TextUtils.isEmpty(rectangleDrawableIdName)) {
			return getDrawableIdName();
		}
		return rectangleDrawableIdName;
	}

	public void setRectangleDrawableIdName(String rectangleDrawableIdName) {
		this.rectangleDrawableIdName = rectangleDrawableIdName;
	}

	public String getBigDrawableIdName() {
		return bigDrawableIdName;
	}

	public void setBigDrawableIdName(String drawableIdName) {
		this.bigDrawableIdName = drawableIdName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLongLoginName() {
		return longLoginName;
	}

	public void setLongLoginName(String longLoginName) {
		this.longLoginName = longLoginName;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getTxtColor() {
		return txtColor;
	}

	public void setTxtColor(int txtColor) {
		this.txtColor = txtColor;
	}

	/**
	 * 根据登录平台的 int 值返回对应的 tag, 找不到时返回空字符串
	 */
	public static String  getLoginType(int id) {
		// Login platforms only: id 6 yields "suid" and id 9 yields "account".
		ThirdChannel channel = create(id, LOGIN_PLAT);
		if(channel != null) {
			return channel.getTag();
		}
		return "";
	}

	/**
	 * Searches only the cached list. An id is therefore found only if that platform passed the
	 * Global flags; an empty list or no match returns null.
	 */
	public static ThirdChannel findLoginPlat(Context context, int id) {
		// 第一次需要初始化
		if (mLoginPlats == null) {
			mLoginPlats = initAvailableLoginPlat(context);
		}
		if (mLoginPlats.isEmpty()) {
			return null;
		}
		for (ThirdChannel plat : mLoginPlats) {
			if (plat.valueInt == id) {
				return plat;
			}
		}
		return null;
	}

	/**
	 * 可用的登录平台
	 */
	public static List<ThirdChannel> availableLoginPlat(Context context) {
		// 第一次需要初始化
		if (mLoginPlats == null) {
			// Returns the cached list itself, not a copy, so a later release() also empties any
			// list a caller still holds.
			mLoginPlats = initAvailableLoginPlat(context);
		}
		return mLoginPlats;
	}
	/**
	 * 可用的绑定渠道列表, 不包含游客、账号密码和邮箱登录
	 */
	public static List<ThirdChannel> availableBindPlat(Context context) {
		// 第一次需要初始化
		if (mLoginPlats == null) {
			mLoginPlats = initAvailableLoginPlat(context);
		}
		// A fresh list is built on each call, so callers may change it without touching the cache;
		// the remaining entries keep the cached order.
		List<ThirdChannel> channels = new ArrayList<>();
		if(!mLoginPlats.isEmpty()) {
			for(ThirdChannel channel : mLoginPlats) {
				if(channel == TOURIST || channel == ACCOUNT_PSD_LOGIN || channel == EMAIL_LOGIN) {
					continue;
				}
				channels.add(channel);
			}
		}
		return channels;
	}

	/**
	 * Clears the list and drops the reference, so the next lazy check rebuilds it.
	 */
	public static void release() {
		// Calls after the field is already null do nothing.
		if (mLoginPlats != null) {
			mLoginPlats.clear();
			mLoginPlats = null;
		}
	}

	/**
	 * 获取可用登录平台列表
	 */
	public static List<ThirdChannel> initAvailableLoginPlat(Context context) {
		// The order of the checks below sets the button order before the tourist entry is placed.
		// EMAIL_LOGIN, SUID_PSD_LOGIN, GAMEWITH, ACCOUNT_PSD_LOGIN and DISCORD depend on their
		// Global flag alone; the rest also need isSupport().
		List<ThirdChannel> plates = new ArrayList<>();
		// 1. 初始化 google
		if (Global.getInstance().isShowGp() && GOOGLE.isSupport()) {
			plates.add(ThirdChannel.GOOGLE);
		}
		if (Global.getInstance().isShowPlayGame() && PLAY_GAME.isSupport()) {
			ThirdChannel tpm = ThirdChannel.PLAY_GAME;
			// When a config key is present, PLAY_GAME's longLoginName is overwritten with the
			// formatted hg_str_login_with text. The field then holds display text instead of a
			// resource name, and the change stays on the shared constant after release().
			String keyName = PcModeChecker.getInstance().getConfigKey();
			if(!TextUtils.isEmpty(keyName)) {
				tpm.setLongLoginName(String.format(ResourceHelper.getStringValue(context, "hg_str_login_with"), keyName));
			}
			plates.add(tpm);
		}
		// 2. 初始化 fb
		if (Global.getInstance().isShowFb() && FB.isSupport()) {
			plates.add(ThirdChannel.FB);
		}

		// 3. 初始化 twitter
		if (Global.getInstance().isShowTwitter() && TWITTER.isSupport()) {
			plates.add(ThirdChannel.TWITTER);
		}

		// 4. 初始化 邮箱账号
		if (Global.getInstance().isShowEmailLogin()) {
			plates.add(ThirdChannel.EMAIL_LOGIN);
		}

		// 5. 初始化 suid
		if (Global.getInstance().isShowUname()) {
			plates.add(ThirdChannel.SUID_PSD_LOGIN);
		}

		//初始化 line
		if (Global.getInstance().isShowLine() && LINE.isSupport()) {
			plates.add(ThirdChannel.LINE);
		}

		//初始化 gamewith
		if (Global.getInstance().isShowGameWith()) {
			plates.add(ThirdChannel.GAMEWITH);
		}

		//初始化 华为登录
		if (Global.getInstance().isShowHmsLogin() && HMS_LOGIN.isSupport()) {
			plates.add(ThirdChannel.HMS_LOGIN);
		}
		//初始化 oppo登录
		if (Global.getInstance().isShowOPPOLogin() && OPPO_LOGIN.isSupport()) {
			plates.add(ThirdChannel.OPPO_LOGIN);
		}

		//初始化 账号密码登录
		if (Global.getInstance().isShowAccount()) {
			plates.add(ThirdChannel.ACCOUNT_PSD_LOGIN);
		}
		//初始化 VKID登录
		if (Global.getInstance().isShowVKID() && VKID.isSupport()) {
			plates.add(ThirdChannel.VKID);
		}
		if (Global.getInstance().isShowTikTok() && TIKTOK.isSupport()) {
			plates.add(ThirdChannel.TIKTOK);
		}
		//初始化 Discord登录
		if (Global.getInstance().isShowDiscord()) {
			plates.add(ThirdChannel.DISCORD);
		}

		// 6. 添加游客登录
		handleTouristPosition(context, plates);

		// Reports the button count in the event name, including the tourist entry when it was
		// added; for example, four entries give g_l_view_l_size_4.
		DataAnalyzeUtils.track(context, "g_l_view_l_size_" + plates.size());
		return plates;
	}

	private static void handleTouristPosition(Context context, List<ThirdChannel> plates) {
		// The tourist button shows by default. The saved hgIsShowTourist value is read only when
		// Global hides the tourist button, and only a stored 0 hides it; the default -1 or any
		// other value keeps it.
		boolean spIsShow = true;
		if (!Global.getInstance().isShowTouristButton()) {
			int value = ConfigUtil.readConfigFromSharedPreferences(context, "hgIsShowTourist", -1);
			Log.d("hgsdk", "spIsShow:" + value);
			if (value == 0) {
				spIsShow = false;
			}
		}
		// 7. 添加游客登录
		if (Global.getInstance().isShowQk() && spIsShow) {
			// 游客默认显示在最后, 若已有超过三个按钮则显示在第4个
			if (plates.size() <= 3) {
				// Needs isShowQk as well. Example: with three entries the tourist becomes the
				// fourth and last; with [a, b, c, d, e] it is inserted at index 3, giving [a, b,
				// c, tourist, d, e].
				plates.add(ThirdChannel.TOURIST);
			} else {
				Logger.d("put tourist : index = 3");
				plates.add(3, ThirdChannel.TOURIST);
			}
		} else {
			Logger.d("do not show tourist login ...");
		}
	}

	/**
	 * Derived through getThirdClass(), so false when either the flag is false or the class is
	 * null; ACCOUNT_PSD_LOGIN and SUID_PSD_LOGIN report false unless setThirdClass gives them a
	 * class.
	 */
	public boolean isSupport() {
		return getThirdClass() != null;
	}
}
