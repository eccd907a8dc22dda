/*
 * Keeps the push client's settings in one process-wide singleton that caches each value in a
 * Configration object and backs it with a multi-process SharedPreferences file, content providers
 * (appid, gdid) or device lookups. The constructor fills the cache through initialize. Most
 * getters reload a value only while the cached field is still null or -1, and most setters skip
 * empty or unchanged input before updating the cache and committing the store. The network status
 * instead goes through a one-byte file under the app's files directory, written under a file lock
 * and reread on every get.
 */
package com.sina.push.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.datacenter.Configration;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.net.http.NetworkState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

@SuppressLint("WorldWriteableFiles")
public final class PreferenceUtil {
    public static final String PREFERENCES_NAME = "sina_push_pref";
    /**
     * Created on the first getInstance call and then returned to every caller, so the Context
     * passed first is the one kept in mContext for the life of the process.
     */
    private static PreferenceUtil instance = null;

    private ProviderUtil mProviderUtil;
    private Context mContext;
    private SharedPreferences mPref;
    private Configration config;

    private PreferenceUtil(Context context) {
        mContext = context;
        // With Context.MODE_MULTI_PROCESS, the preference file is checked for writes from other
        // processes when it is fetched.
        mPref = context.getSharedPreferences(PreferenceUtil.PREFERENCES_NAME,
                Context.MODE_MULTI_PROCESS);
        // Both helpers must exist before initialize runs, because initialize writes into config
        // and reads appid and gdid through mProviderUtil.
        mProviderUtil = new ProviderUtil(context);
        config = new Configration();
        initialize();
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances; later calls
     * ignore their context argument.
     */
    public static synchronized PreferenceUtil getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceUtil(context);
        }
        return instance;
    }

    /*
     * Loads the initial configuration from the device, preferences and providers.
     */
    public void initialize() {
        // Reads every value eagerly, so later getters usually find a non-null field and skip their
        // lazy reload.
        config.setPackageName(mContext.getPackageName());
        config.setClientua(SinaPushUtil.createMpsUA(mContext));
        config.setLang(SinaPushUtil.getLangue(mContext));
        config.setMac(SinaPushUtil.getDeviceMac(mContext));
        config.setDeviceSerial(SinaPushUtil.getDeviceSerial(mContext));
        // -1: not yet loaded, so getCanPushFlag reads the stored flag.
        config.setCanPushFlag(-1);
        config.setChannelid(mPref.getString("key.channnelid", ""));
        config.setChannelType(Configration.parseChannelCode(config
                .getChannelid()));
        config.setCommandLoggable(mPref.getInt("key.command.loggable",
                Configration.COMMAND_LOGGABLE_IGNORE));
        config.setFrom(mPref.getString("key.from", ""));
        config.setNormalLoggable(mPref.getInt("key.normal.loggable",
                Configration.NORMAL_LOGGABLE_CLOSE));
        config.setPushEnable(mPref.getBoolean("key.push.enable", true));
        config.setServiceAction("sina.push.action.service." + config.getAppid());
        config.setWm(mPref.getString("key.wm", ""));
        config.setGsid(mPref.getString("key.gsid", ""));
        config.setGwid(mPref.getString("key.gwid", ""));
        // The stored uid is a long defaulting to 0, so a user never saved appears in config as the
        // string "0".
        try {
            config.setUid(Long.toString(mPref.getLong("key.uid.new", 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        config.setAid(mPref.getString("key.aid", ""));
        config.setAppid(mProviderUtil.getProviderValue(Const
                .get_URI_APPID(mContext)));
        config.setGdid(mProviderUtil.getProviderValue(Const
                .get_URI_GDID(mContext)));
        // Because this method runs again on every call, it reloads all values from their sources
        // and overwrites any cached ones.
        config.setAppVersion(mPref.getString("key.app.version", ""));

    }

    public void setPushServiceEnabled(boolean enable) {

        LogUtil.verbose("PreferenceUtil.isPushServiceEnabled=" + enable);
        config.setPushEnable(enable);
        // commit() writes synchronously, so the flag is on disk before the method returns.
        mPref.edit().putBoolean("key.push.enable", enable).commit();
    }

    /**
     * The result comes from preferences rather than config, so a change committed by another
     * process is seen here; the cached flag appears only in the log line.
     */
    public boolean isPushServiceEnabled() {
        LogUtil.verbose("PreferenceUtil.isPushServiceEnabled="
                + config.isPushEnable());
        return mPref.getBoolean("key.push.enable", true);
    }

    /**
     * The provider used depends on the channel type: MPS and GEXIN each have their own gdid URI.
     * The provider is queried only while the cached gdid is null.
     */
    public String getGdid() {
        if (config.getGdid() == null) {
            Uri dstUri = null;
            switch (config.getChannelType()) {
            case Configration.CHANNEL_CODE_MPS:
                dstUri = Const.get_URI_GDID(mContext);
                break;
            case Configration.CHANNEL_CODE_GEXIN:
                dstUri = Const.get_URI_GX_GDID(mContext);
                break;
            }

            config.setGdid(mProviderUtil.getProviderValue(dstUri));
        }
        return config.getGdid();

    }

    public void setGdid(String value) {
        // Empty input and a value equal to the cache are skipped, so a repeat call does no
        // provider write.
        if (!TextUtils.isEmpty(value) && !value.equals(config.getGdid())) {
            config.setGdid(value);
            Uri dstUri = null;
            switch (config.getChannelType()) {
            case Configration.CHANNEL_CODE_MPS:
                dstUri = Const.get_URI_GDID(mContext);
                break;
            case Configration.CHANNEL_CODE_GEXIN:
                dstUri = Const.get_URI_GX_GDID(mContext);
                break;
            }

            mProviderUtil.setProviderValue(dstUri, value);
        }
    }

    /**
     * Reloads gdid from the token provider of the given channel and updates
     * the cached value when it differs.
     */
    public void refreshGdid(int mChannel) {
        LogUtil.debug("PreferenceUtil.refreshGdid: channel=" + mChannel);
        Uri dstUri = null;
        try {
            switch (mChannel) {
            case Configration.CHANNEL_CODE_MPS:
                dstUri = Const.get_URI_GDID(mContext);
                break;
            case Configration.CHANNEL_CODE_GEXIN:
                dstUri = Const.get_URI_GX_GDID(mContext);
                break;
            }
            if (null != dstUri) {
                String token_gdid = mProviderUtil.getProviderValue(dstUri);
                if (!token_gdid.equals(config.getGdid()))
                    config.setGdid(token_gdid);
            }
        } catch (Exception e) {
        }
    }

    public void setAppid(String appid) {
        // The appid goes to its provider URI, not to preferences, so it is shared through the same
        // source initialize reads.
        if (!TextUtils.isEmpty(appid) && !appid.equals(config.getAppid())) {
            config.setAppid(appid);
            mProviderUtil.setProviderValue(Const.get_URI_APPID(mContext), appid);
        }

    }

    public String getAppid() {
        if (config.getAppid() == null) {
            config.setAppid(mProviderUtil.getProviderValue(Const
                    .get_URI_APPID(mContext)));
        }

        return config.getAppid();
    }

    public void setChannelId(String value) {
        // The key spelled "key.channnelid" must match the one in initialize and getChannelId. The
        // cached channel type is not recomputed here; it follows only through setPushChannelType
        // or initialize.
        if (!TextUtils.isEmpty(value)
                && !value.equals(config.getChannelid())) {
            config.setChannelid(value);
            mPref.edit().putString("key.channnelid", value).commit();
        }

    }

    public String getChannelId() {
        if (config.getChannelid() == null) {

            config.setChannelid(mPref.getString("key.channnelid", ""));
        }

        return config.getChannelid();
    }

    public void setGsid(String value) {

        if (!TextUtils.isEmpty(value) && !value.equals(config.getGsid())) {
            config.setGsid(value);
            mPref.edit().putString("key.gsid", value).commit();
        }

    }

    public String getGwid() {
        if (config.getGwid() == null) {
            config.setGwid(mPref.getString("key.gwid", ""));
        }
        return config.getGwid();
    }

    public void setGwid(String value) {

        if (!TextUtils.isEmpty(value) && !value.equals(config.getGwid())) {
            config.setGwid(value);
            mPref.edit().putString("key.gwid", value).commit();
        }
    }

    public String getGsid() {
        if (config.getGsid() == null) {
            config.setGsid(mPref.getString("key.gsid", ""));
        }
        return config.getGsid();
    }



    /**
     * Only the MPS channel has a token, the aid; every other channel type yields null.
     */
    public String getToken() {
        switch (getPushChannelType()) {
            case Configration.CHANNEL_CODE_MPS:
                return getAid();
        }

        return null;
    }

    /**
     * Stores the user id; empty values are ignored.
     * 
     * @param value
     */
    public void setUid(String value) {
        // The value must parse as a long, because it is stored with putLong; a non-numeric string
        // throws after config already holds it.
        if (!TextUtils.isEmpty(value) && !value.equals(config.getUid())) {
            config.setUid(value);
            mPref.edit().putLong("key.uid.new", Long.parseLong(value)).commit();
        }

    }

    /**
     * Returns 0 when nothing is stored or the cached string cannot be parsed. For example, a
     * cached "12345" returns 12345, while "abc" is logged and gives 0.
     */
    public long getUid() {
        long uid_long = 0;
        try {
            if (TextUtils.isEmpty(config.getUid())) {

                config.setUid(Long.toString(mPref
                        .getLong("key.uid.new", 0)));
            }
            if (!TextUtils.isEmpty(config.getUid())) {
                uid_long = Long.parseLong(config.getUid());
            }

        } catch (NumberFormatException e) {
            LogUtil.error("parse uid error" + e.getMessage());
            uid_long = 0;
        }

        return uid_long;
    }

    public boolean isUserExisted() {

        boolean flag = false;

        // A user counts as existing only with a non-empty gsid and a uid above 0. Reading through
        // the static instance reaches the same object as this one once getInstance has run.
        if (!TextUtils.isEmpty(instance.getGsid())
                && instance.getUid() > 0) {
            flag = true;
        }

        return flag;
    }

    public String getPackageName() {
        if (config.getPackageName() == null) {
            config.setPackageName(mContext.getPackageName());
        }
        return config.getPackageName();
    }

    public String getClient_ua() {
        if (config.getClientua() == null) {
            config.setClientua(SinaPushUtil.createMpsUA(mContext));
        }
        return config.getClientua();
    }

    /**
     * Phone language code.
     * 
     * @param value
     */
    public void setLang(String value) {
        if (!TextUtils.isEmpty(value) && !value.equals(config.getLang())) {

            config.setLang(value);
            // Persisted under "key.lang", but initialize and getLang reload the language from the
            // device, not from this key.
            mPref.edit().putString("key.lang", value).commit();
        }
    }

    public String getLang() {
        if (config.getLang() == null) {
            config.setLang(SinaPushUtil.getLangue(mContext));
        }
        return config.getLang();
    }

    public String getDeviceSerial() {
        if (config.getDeviceSerial() == null) {
            config.setDeviceSerial(SinaPushUtil.getDeviceSerial(mContext));
        }

        return config.getDeviceSerial();
    }

    /**
     * Device id shortened to at most 20 characters.
     * 
     * @return
     */
    public String getShortDeviceID() {
        String strDeviceID = "";
        String strTempID = getDeviceIdFormWeibo(mContext);
        if (!TextUtils.isEmpty(strTempID)) {
            try {

                int nLen = strTempID.length();
                if (nLen > 19) {
                    strDeviceID = strTempID.substring(0, 20);
                } else {
                    strDeviceID = strTempID.substring(0, nLen);
                }

            } catch (Exception e) {
                LogUtil.error("getShortDeviceID: " + e.getMessage());
            }
        }

        return strDeviceID;
    }

    /**
     * When no gateway id is stored, the short device id becomes the gateway id and is persisted,
     * so later calls return the saved value. If the short id is also empty, setGwid ignores it and
     * the next call repeats the lookup.
     */
    public String getGateWay_ID() {
        String str_gatewayid = "";
        str_gatewayid = getGwid();
        if (TextUtils.isEmpty(str_gatewayid)) {
            str_gatewayid = getShortDeviceID();
            setGwid(str_gatewayid);
        }
        return str_gatewayid;
    }

    public String getDevice_Mac() {
        if (config.getMac() == null) {
            config.setMac(SinaPushUtil.getDeviceMac(mContext));
        }
        return config.getMac();
    }

    public void setServiceAction(String value) {
        // Only the cache changes; the action is never persisted, so initialize and
        // getServiceAction rebuild it from the appid.
        if (!TextUtils.isEmpty(value)
                && !value.equals(config.getServiceAction())) {
            config.setServiceAction(value);
        }
    }

    public String getServiceAction() {
        String serviceActionString = config.getServiceAction();

        // The endsWith("null") test catches an action built while appid was still null, e.g.
        // "sina.push.action.service.null", and rebuilds it from the current appid.
        if (serviceActionString == null
                || (serviceActionString != null && serviceActionString
                        .endsWith("null"))) {
            serviceActionString = "sina.push.action.service."
                    + config.getAppid();
            config.setServiceAction(serviceActionString);
        }
        return config.getServiceAction();
    }

    /**
     * Has an empty body: the mapping is not stored, and getAppIDByPackage and getRunningAppID
     * return the single configured appid for every package.
     */
    public void putPackageAppID(String packageName, int AppID) {
    }

    public String getAppIDByPackage(String packageName) {

        return config.getAppid();

    }

    public String getRunningAppID(Context context) {

        return config.getAppid();
    }

    public boolean isClientLoggable() {
        // judge whether log output is allowed
        boolean isConfingLog = false;

        int commandLoggableFlag = getCommandLoggableFlag();

        boolean normalLoggableFlag = isNormalFlagLoggable();
        // The command flag takes precedence: CLOSE and OPEN force the result, IGNORE defers to the
        // normal flag, and any other value leaves the result false.
        switch (commandLoggableFlag) {
        case Configration.COMMAND_LOGGABLE_CLOSE:
            isConfingLog = false;
            break;
        case Configration.COMMAND_LOGGABLE_OPEN:
            isConfingLog = true;
            break;
        case Configration.COMMAND_LOGGABLE_IGNORE:
            isConfingLog = normalLoggableFlag;
            break;

        default:
            break;
        }

        return isConfingLog;
    }

    /**
     * setNormalLoggableFlag only 0, 1
     * 
     * @param loggable
     */
    public void setNormalLoggableFlag(boolean loggable) {

        // Only the two NORMAL_LOGGABLE constants are ever stored, so a boolean maps one-to-one to
        // a stored int.
        int loggableFlag = loggable ? Configration.NORMAL_LOGGABLE_OPEN : Configration.NORMAL_LOGGABLE_CLOSE;

        if (config.getNormalLoggable() != loggableFlag) {
            config.setNormalLoggable(loggableFlag);

            mPref.edit()
                    .putInt("key.normal.loggable", loggableFlag)
                    .commit();
        }
    }

    private boolean isNormalFlagLoggable() {
        // -1 marks the flag as not loaded; the stored value defaults to closed.
        if (config.getNormalLoggable() == -1) {

            config.setNormalLoggable(mPref.getInt(
                    "key.normal.loggable", Configration.NORMAL_LOGGABLE_CLOSE));
        }

        return config.getNormalLoggable() == Configration.NORMAL_LOGGABLE_OPEN;
    }

    public void setCommandLoggableFlag(int value) {
        // only accept valid values, then store them in config and sp
        if (value == Configration.COMMAND_LOGGABLE_CLOSE
                || value == Configration.COMMAND_LOGGABLE_OPEN
                || value == Configration.COMMAND_LOGGABLE_IGNORE) {
            if (config.getCommandLoggable() != value) {
                config.setCommandLoggable(value);
                mPref.edit().putInt("key.command.loggable", value).commit();
            }

        }

    }

    public int getCommandLoggableFlag() {
        // Here -1 means not loaded; an absent preference falls back to IGNORE, which lets the
        // normal flag decide.
        if (config.getCommandLoggable() == -1) {
            config.setCommandLoggable(mPref.getInt(
                    "key.command.loggable",
                    Configration.COMMAND_LOGGABLE_IGNORE));
        }
        return config.getCommandLoggable();
    }

    public String getWM() {
        if (config.getWm() == null) {
            config.setWm(mPref.getString("key.wm", ""));
        }

        return config.getWm();
    }

    public void setWM(String value) {

        if (!TextUtils.isEmpty(value) && !value.equals(config.getWm())) {
            config.setWm(value);
            mPref.edit().putString("key.wm", value).commit();
        }

    }

    public String getFrom() {

        if (config.getFrom() == null) {
            config.setFrom(mPref.getString("key.from", ""));
        }

        return config.getFrom();
    }

    public void setFrom(String value) {

        if (!TextUtils.isEmpty(value) && !value.equals(config.getFrom())) {
            config.setFrom(value);
            mPref.edit().putString("key.from", value).commit();
        }

    }

    public void setAid(String value) {

        if (!TextUtils.isEmpty(value) && !value.equals(config.getAid())) {
            config.setAid(value);
            mPref.edit().putString("key.aid", value).commit();
        }

    }

    public String getAid() {

        if (config.getAid() == null) {
            config.setAid(mPref.getString("key.aid", ""));
        }

        return config.getAid();
    }

    public int getCanPushFlag() {

        // -1, set by initialize, means not loaded; a missing preference yields 0.
        if (config.getCanPushFlag() == -1) {
            config.setCanPushFlag( mPref.getInt("key.can_push",
                    0));
        }

        return config.getCanPushFlag();
    }

    public void setCanPushFlag(int value) {

        // Storing -1 through this setter would make the next getCanPushFlag call reread
        // preferences.
        if (config.getCanPushFlag() != value) {
            config.setCanPushFlag(value);
            mPref.edit().putInt("key.can_push", value).commit();
        }

    }

    /**
     * Has an empty body, and isNeedReportAid always returns false whatever was passed here.
     */
    @Deprecated
    public void setNeedReportAid(String value) {
    }

    @Deprecated
    public boolean isNeedReportAid() {

        return false;
    }

    /**
     * The channel type lives only in config and is not persisted; after a restart it is derived
     * again from the stored channel id.
     */
    public void setPushChannelType(int value) {
        if (config.getChannelType() != value) {
            config.setChannelType(value);
        }
    }

    public int getPushChannelType() {
        // -1 means not derived yet; the code is then computed from the stored channel id.
        if (config.getChannelType() == -1) {
            config.setChannelType(Configration
                    .parseChannelCode(config.getChannelid()));
        }
        return config.getChannelType();
    }

    public boolean isPushTypeValid(int value) {
        return Configration.isPushTypeValid(value);
    }

    public void setVersion(String value) {
        if (!TextUtils.isEmpty(value) && !value.equals(config.getAppVersion())) {
            config.setAppVersion(value);
            mPref.edit().putString("key.app.version", value).commit();
        }
    }

    public String getVersion() {
        if (config.getAppVersion() == null) {
            config.setAppVersion(mPref.getString("key.app.version", ""));
        }
        return config.getAppVersion();
    }

    /**
     * Socks5 user name from the Weibo client, or "test" outside of it.
     *
     * @return
     */
    public String getFreeUserName() {

        if (!SinaPushUtil.isWeiboVersion(mContext)) {
            return "test";
        }

        String value = null;

        try {

            Class<?> unicom_cls = Class
                    .forName("com.sina.weibo.business.UnicomCenter");
            Method socks5_method = unicom_cls.getMethod("getSocks5Username");
            value = (String) socks5_method.invoke(unicom_cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Outside the matching host app this falls back to the device serial. Inside it, the id comes
     * by reflection from a static getDeviceId(Context). It is static and goes through getInstance,
     * so it works from any Context but uses the singleton's cached serial.
     */
    public static String getDeviceIdFormWeibo(Context mContext) {
        if (!SinaPushUtil.isWeiboVersion(mContext)) {
            return PreferenceUtil.getInstance(mContext).getDeviceSerial();
        }

        String value = null;

        try {

            Class<?> deviceid_cls = Class
                    .forName("com.sina.deviceidjnisdk.DeviceId");
            Method deviceid_method = deviceid_cls.getMethod("getDeviceId", Context.class);
            value = (String) deviceid_method.invoke(deviceid_cls, mContext);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;
    }

    public void setIsProxy(boolean flag) {
        config.setProxy(flag);
        mPref.edit().putBoolean("key.isproxy", flag).commit();
    }

    public boolean getIsProxy() {
        // Reloads from preferences on every call, overwriting the cached flag, so a value
        // committed by another process is picked up.
        config.setProxy(mPref.getBoolean("key.isproxy", false));
        return config.getIsProxy();
    }


    /**
     * The file is truncated (append false) and then an exclusive lock is taken; channel.lock()
     * blocks until no other process holds it. write(int) keeps only the low 8 bits, so the file
     * holds exactly one byte.
     */
    private void save(Context context,int netStatus) {
        FileOutputStream outstr = null;
        FileChannel channel = null;
        FileLock flock = null;
        try {
            // This is the same path that getNetStatusInFile reads.
            String filePath = context.getFilesDir() + File.separator + "filelock";
            File desFile= new File(filePath);
            if (!desFile.exists()){
                desFile.createNewFile();
            }
            outstr = new FileOutputStream(desFile, false);
            channel = outstr.getChannel();
            flock = channel.lock();
            if (flock != null) {
                outstr.write(netStatus);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }finally{
            // The lock is released before the channel and stream are closed, and each close is
            // guarded so a failure to open leaves nothing to release.
            try{
                if(flock != null){
                    flock.release();
                    flock = null;
                }
                if(channel != null){
                    channel.close();
                }
                if(outstr != null){
                    outstr.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when the file is missing, cannot be read, or is empty, because read() returns -1
     * at end of stream. The read takes no lock.
     */
    private int getNetStatusInFile(Context context){
        File dir = context.getFilesDir();
        if (!dir.exists()){
            dir.mkdirs();
        }
        File f =  new File(context.getFilesDir() + File.separator+ "filelock");
        int netStatus = -1;
        FileInputStream instr = null;
        try {
            instr = new FileInputStream(f);
            netStatus =  instr.read();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }finally{
            try {
                if(instr != null){
                    instr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return netStatus;
    }

    /**
     * netStatus must not be null. The ordinal is kept in config and also written to the file that
     * getNetStatus reads.
     */
    public void setNetStatus(NetworkState.NetStatus netStatus) {
        // The ordinal is written to the file as well as to config, so another process calling
        // getNetStatus sees it.
        config.setNetStatus(netStatus.ordinal());
        save(mContext, netStatus.ordinal());
    }

    public NetworkState.NetStatus getNetStatus() {
        // The status is always reread from the file, so the cached value set by setNetStatus is
        // replaced on each call.
        config.setNetStatus(getNetStatusInFile(mContext));
        NetworkState.NetStatus status;
        // Only 0 and 1 map to a known state; -1 from a missing or empty file, or any other byte,
        // gives UNKNOW.
        switch (config.getNetStatus()){
            case 0 :
                status = NetworkState.NetStatus.MOBILE;
                break;
            case 1 :
                status = NetworkState.NetStatus.WIFI;
                break;
            default:
                status = NetworkState.NetStatus.UNKNOW;

        }
        return status;
    }




}
