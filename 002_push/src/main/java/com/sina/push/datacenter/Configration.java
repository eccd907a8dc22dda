/*
 * Holds the shared constants of the push code (preference key names, channel codes, logging switch
 * values, an action prefix) plus a mutable bean of per-client settings read and written through
 * plain getters and setters. The two static helpers both work on channel codes. parseChannelCode
 * turns a channel id string into one of the two CHANNEL_CODE values, and isPushTypeValid checks a
 * code against that same pair. Instance fields start at null, -1, false or true to mark them as
 * not yet set. No setter validates or synchronizes anything, so callers own both the values and
 * any cross-thread access.
 */
package com.sina.push.datacenter;

public class Configration {
	
	public static final String SDK_VERSION = "260";
	public static final long STAT_TIME_MIN = 1000;
	public static final long STAT_TIME_MAX = 3600000;
	
	public static final boolean IS_ADAPTER_VERSION = false;
	
	public static final String SERVICE_ACTION_PREFIX = "sina.push.action.service.";
	
	/**
	 * Channel id strings that parseChannelCode recognizes; they are private, so outside code
	 * reaches them only through that method.
	 */
	private static final String CHANNELID_MPS = "1004";
	private static final String CHANNELID_GEXIN = "1104";
	
	/**
	 * The only two codes isPushTypeValid accepts, and the only values parseChannelCode can return.
	 */
	public static final int CHANNEL_CODE_MPS = 0;
	public static final int CHANNEL_CODE_GEXIN = 1;
	
	/**
	 * Only the key text is defined here; no method in this class uses these constants, so their
	 * meaning lies with the code that reads and writes values under them.
	 */
	public static final String KEY_WM = "key.wm";
	public static final String KEY_FROM = "key.from";
	public static final String KEY_LANG = "key.lang";
	public static final String KEY_AID = "key.aid";
	public static final String KEY_GSID = "key.gsid";
	public static final String KEY_UID = "key.uid";
	public static final String KEY_UID_NEW = "key.uid.new";
	public static final String KEY_GWID = "key.gwid";
	public static final String KEY_GDID = "key.gdid";
	public static final String KEY_CHANNELID = "key.channnelid";
	public static final String KEY_PUSH_ENABLE = "key.push.enable";
	public static final String KEY_CAN_PUSH = "key.can_push";
	public static final String KEY_COMMAND_LOGGABLE = "key.command.loggable";
	public static final String KEY_NORMAL_LOGGABLE = "key.normal.loggable";
	public static final String KEY_PACKAGE_NAME = "key.package.name";
	public static final String KEY_APP_VERSION = "key.app.version";
	public static final String KEY_ISPROXY = "key.isproxy";
	public static final String KEY_NETSTATUS = "key.netstatus";
	
	/**
	 * Command logging has three states: open, closed, and IGNORE as a third value. commandLoggable
	 * starts at -1, which matches none of them.
	 */
	public static final int COMMAND_LOGGABLE_OPEN = 1;
	public static final int COMMAND_LOGGABLE_CLOSE = 0;
	public static final int COMMAND_LOGGABLE_IGNORE = 2;
	
	/**
	 * Normal logging has only the open and closed states; normalLoggable starts at -1, matching
	 * neither.
	 */
	public static final int NORMAL_LOGGABLE_OPEN = 1;
	public static final int NORMAL_LOGGABLE_CLOSE = 0;
	
	private String wm = null;
	private String from = null;
	private String lang = null;
	private String aid = null;
	private String gsid = null;
	private String gwid = null;
	private String uid = null;
	private String appid = null;
	private String gdid = null;
	private String channelid = null;
	
	/**
	 * Both start at -1, outside every CHANNEL_CODE, so isPushTypeValid(getChannelType()) is false
	 * until a setter stores 0 or 1.
	 */
	private int channelType = -1;
	private int connType = -1;
	
	/**
	 * Push starts enabled; only setPushEnable(false) turns it off.
	 */
	private boolean pushEnable = true;
	
	private String packageName = null;
	private String clientua = null;
	private String serviceAction = null;
	private String recvAction = null;
	private String deviceSerial = null;
	private String mac = null;
	
	/**
	 * -1 marks the flag as unset; setCanPushFlag stores any int without a range check.
	 */
	private int canPushFlag = -1;
	
	private int normalLoggable = -1;
	private int commandLoggable = -1;
	
	/**
	 * Unlike the other string fields, cid starts non-null, so getCid returns null only after
	 * setCid(null).
	 */
	private String cid = "";
	
	private String appVersion = null;
	private boolean isProxy = false;
	/**
	 * Stays -1 until setNetStatus stores a value; no constant here defines the valid range.
	 */
	private int netStatus = -1;
	
	public int getNetStatus() {
		return netStatus;
	}

	public void setNetStatus(int netStatus) {
		this.netStatus = netStatus;
	}

	/**
	 * Reads the flag stored by setProxy; the getter and setter names differ but share the isProxy
	 * field.
	 */
	public boolean getIsProxy() {
		return isProxy;
	}

	public void setProxy(boolean isProxy) {
		this.isProxy = isProxy;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Accepts exactly 0 and 1; for example, the default channelType of -1 or a code of 2 returns
	 * false.
	 */
	public static boolean isPushTypeValid(int type) {
		if (type == CHANNEL_CODE_MPS || type == CHANNEL_CODE_GEXIN) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Calls equals on the constants, so a null channelid never dereferences null and falls to the
	 * default. Unknown ids also map to CHANNEL_CODE_MPS: "1104" gives 1, while null or "9999" give
	 * 0, so the result always passes isPushTypeValid.
	 */
	public static int parseChannelCode(String channelid) {
		if (CHANNELID_MPS.equals(channelid)) {
			return CHANNEL_CODE_MPS;
		} else if (CHANNELID_GEXIN.equals(channelid)) {
			return CHANNEL_CODE_GEXIN;
		} else {
			return CHANNEL_CODE_MPS;
		}
	}

	public String getGdid() {
		return gdid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	public String getWm() {
		return wm;
	}

	public void setWm(String wm) {
		this.wm = wm;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getGwid() {
		return gwid;
	}

	public void setGwid(String gwid) {
		this.gwid = gwid;
	}

	public String getGsid() {
		return gsid;
	}

	public void setGsid(String gsid) {
		this.gsid = gsid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getChannelid() {
		return channelid;
	}

	public void setChannelid(String channelid) {
		this.channelid = channelid;
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public int getConnType() {
		return connType;
	}

	public void setConnType(int connType) {
		this.connType = connType;
	}

	public boolean isPushEnable() {
		return pushEnable;
	}

	public void setPushEnable(boolean pushEnable) {
		this.pushEnable = pushEnable;
	}
	public int getNormalLoggable() {
		return normalLoggable;
	}

	public void setNormalLoggable(int normalLoggable) {
		this.normalLoggable = normalLoggable;
	}

	public int getCommandLoggable() {
		return commandLoggable;
	}

	public void setCommandLoggable(int commandLoggable) {
		this.commandLoggable = commandLoggable;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClientua() {
		return clientua;
	}

	public void setClientua(String clientua) {
		this.clientua = clientua;
	}

	public String getServiceAction() {
		return serviceAction;
	}

	public void setServiceAction(String serviceAction) {
		this.serviceAction = serviceAction;
	}

	public String getRecvAction() {
		return recvAction;
	}

	public void setRecvAction(String recvAction) {
		this.recvAction = recvAction;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	public int getCanPushFlag() {
		return canPushFlag;
	}

	public void setCanPushFlag(int canPushFlag) {
		this.canPushFlag = canPushFlag;
	}

}
