/*
 * Appends push-client event records to a per-user text file on external storage and forwards
 * network URLs to a content provider. Callers use one shared instance and pass a type code
 * followed by detail strings to writeLog or writeLogHB. When logging is enabled, the write runs on
 * the push thread pool. prepareLogFile decides whether and where to write, formatContentStyle
 * builds the record, and recordLog appends it. A shared monitor and an exclusive file lock make
 * concurrent writers take turns, so records do not interleave.
 */
package com.sina.push.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sina.push.concurrent.PushThreadPool;
import com.sina.push.net.http.NetworkState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushLogMgr {

    /**
     * Monitor held by every queued write task, so writes from this process reach the file one at a
     * time, in whatever order the pool runs them.
     */
    private Object lock = new Object();
	public static final int LOG_TYPE_REGISTER_GDID_SUCCESS = 1; 
	public static final int LOG_TYPE_CONN = 3;

	public static final int LOG_TYPE_MPS_INIT = 4;
	public static final int LOG_TYPE_LOGIN = 5;

	public static final int LOG_TYPE_STATUS_DATASTATE = 6;
	public static final int LOG_TYPE_RECV_PUSH = 7;
	public static final int LOG_TYPE_CALL_HTTPMSG = 8;


	public static final int LOG_TYPE_IO_EX = 9;	// ioexcepting -》 level/ip
	public static final int LOG_TYPE_API_ERR = 10;
	public static final int LOG_TYPE_SERVICE_START = 12;
	public static final int LOG_TYPE_SERVICE_STOP = 13;
	public static final int LOG_TYPE_LOCAL_ERR = 14;
	public static final int LOG_TYPE_SOCKET_TIME = 15;

	public static final int LOG_TYPE_NET_TRAFFIC = 16;
	public static final int LOG_TYPE_HEARTBEAT = 17;
	public static final int LOG_TYPE_DISCONNECT_PACKET = 18;
	public static final int LOG_TYPE_SERVICE_TIME = 19;
	
    /**
     * Separates the type, gdid, content, time and trailing fields inside one record;
     * LOG_CONTENT_SEPRATOR joins detail values and also separates whole records in the file.
     */
    private static final String LOG_SEPRATOR = "|";
    private static final String LOG_CONTENT_SEPRATOR = ",";
    private static final String LOG_FILENAME = "mps_push_log.txt";

    private static final String TAG = "mpskey";
    /**
     * 日志的文件夹和日志文件的限定的总大小 if exceed this limit ,then don't record message
     */
    private static final long MAX_FILE_LENGTH = 3 * 1024 * 1024;

    private Context mContext;
    private static PushLogMgr instance = null;
	private PreferenceUtil mPref;
    /**
     * Static gate checked by writeLog, writeLogHB and writeIOExLog before any work is queued;
     * while false, those calls do nothing.
     */
    private static boolean isLoggable = false;

	private PushLogMgr(Context context){
		 mContext  = context;
		 mPref = PreferenceUtil.getInstance(mContext);
	}

	/**
	 * Creates the instance on the first call only; the Context passed to that call is the one
	 * kept, and later arguments are ignored.
	 */
	public synchronized static PushLogMgr getInstance(Context context){
		if(instance == null){
			instance = new PushLogMgr(context);
		}
		return instance;
	}

    /**
     * Returns null when the stored uid is zero or negative; otherwise returns a relative path
     * ending in "/" under a folder named by the uid's MD5 hex digest.
     */
    private String getLogPath() {
        String logPath = null;
        if (mPref.getUid() > 0) {
            /**
             * 在同一台手机上登陆不一样的两个微博用户的情况下，各个用户数据进行隔离产生的文件夹
             */
            logPath = "/sina/weibo/.log/" + MD5.hexdigest(String.valueOf(mPref.getUid()))+"/";
        }
        return logPath;
    }

    /**
     * Prefixes the external storage root to getLogPath, so the result is null whenever getLogPath
     * is null.
     */
    private String getLogDir(){
    	String mLogdir = null;
        String tempPath = getLogPath();
        if (tempPath != null) {
            mLogdir = Environment.getExternalStorageDirectory().toString()+tempPath;
        }
        return mLogdir;
    }

    /**
     * 初始一次写log的线程操作
     */
    public void writeLog(final String... args) {
        	if(isLoggable){
        		 PushThreadPool.getInstance().executeRunnable(new Runnable() {
                     public void run() {
                         // The lock object is shared by both writer methods, so tasks from
                         // writeLog and writeLogHB also wait for each other.
                         synchronized (lock) {
                             // Stays null when prepareLogFile declines, so the finally block has
                             // nothing to release.
                             FileLock fileLock = null;
                             try {
                                 File logFile = prepareLogFile();
                                 if (logFile != null) {
                                     // Blocks until an exclusive lock on the whole file is
                                     // granted, which also keeps other processes from appending at
                                     // the same time. recordLog then writes through its own
                                     // separate stream.
                                     fileLock = new FileOutputStream(logFile, true).getChannel().lock();
                                     recordLog(logFile, args);
                                 }
                             } catch (final Exception ex) {
                                 ex.printStackTrace();
                             } finally {
                                 if (fileLock != null) {
                                     try {
                                         fileLock.release();
                                         // closes the stream opened for the lock as well
                                         fileLock.channel().close();
                                     } catch (Exception e2) {
                                         e2.printStackTrace();
                                     }
                                 }
                             }
                         }
                     }
                 });
        	}
    }

    /**
     * Takes the same path as writeLog: the same checks, the same lock and the same record format.
     */
    public void writeLogHB(final String... args) {
        	if(isLoggable){
        		 PushThreadPool.getInstance().executeRunnable(new Runnable() {
                     public void run() {
                         synchronized (lock) {
                             FileLock fileLock = null;
                             try {
                                 File logFile = prepareLogFile();
                                 if (logFile != null) {
                                     fileLock = new FileOutputStream(logFile, true).getChannel().lock();
                                     recordLog(logFile, args);
                                 }
                             } catch (final Exception ex) {
                                 ex.printStackTrace();
                             } finally {
                                 if (fileLock != null) {
                                     try {
                                         fileLock.release();
                                         // closes the stream opened for the lock as well
                                         fileLock.channel().close();
                                     } catch (Exception e2) {
                                         e2.printStackTrace();
                                     }
                                 }
                             }
                         }
                     }
                 });
        	}
    }

    
    /**
     * 写一条IO异常的log，当网络为正常网络链接，才记录
     * @param ioException
     */
    public void writeIOExLog(IOException ioException,String name) {
    		if(isLoggable){
    			// Skips the record while the network state is UNKNOW. The record has type 9, and
    			// its content is the exception message, the state name, the local IP and the
    			// caller's name, joined by commas.
    			if(NetworkState.netStatus != NetworkState.NetStatus.UNKNOW){
	    			if (mContext != null) {
	    				writeLog(String.valueOf(LOG_TYPE_IO_EX), ioException.getMessage(), NetworkState.netStatus
	                            .name(), SinaPushUtil.getLocalIp(mContext),name);
	    			}
    			}
    		}
    	
    }

    /**
     * 分析出log文件的文件对象；当出现异常时返回null
     * 
     * @return
     */
    private File prepareLogFile() {
        try {
            // Any failure in the steps below, such as a null directory path or a failed mkdirs,
            // ends in the catch block and returns null, so the write is skipped quietly.
            if (!mPref.isClientLoggable() || !SinaPushUtil.isSDCardExist()) {
                return null;
            }
            File logDir = new File(getLogDir());
            if (!logDir.exists()) {
            	boolean result =  logDir.mkdirs(); 
            	LogUtil.warning( "logDir 不存在 ，新建 result =  "+result);
            }
            // The whole per-user directory is measured, not only the log file. Once it passes 3 *
            // 1024 * 1024 = 3,145,728 bytes, every later write is dropped.
            if (SinaPushUtil.getDirectoryFileSize(logDir) > MAX_FILE_LENGTH) {
                // reach the max length
                LogUtil.warning("logFile overload!");
                return null;
            }
            // 不是要求的用户log则不写log
            if (mPref.getAppid() == null || TextUtils.isEmpty(mPref.getGdid()) || mPref.getUid() == 0) {
                LogUtil.warning("Parameter missing, can't write log!");
                return null;
            }
            // All records for one user go into this single file inside that user's directory.
            File logFile = new File(logDir, LOG_FILENAME);
            LogUtil.verbose("Prepare logFile: "+logFile.getAbsolutePath() + File.separator + logFile.getName());
            return logFile;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * @param logFile 需要写的文件
     * @param data  content
     */
     private void recordLog(File logFile, String... data) {
        // Opened in append mode, so existing records are kept and the length check below sees the
        // current size.
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(logFile, true);
            String lineSep = LOG_CONTENT_SEPRATOR;
            // Puts a comma before each record except the first. For example, writing two records
            // leaves {...},{...} in the file.
            if (logFile.length() > 0) {
				output.write(lineSep.getBytes());
				output.write(getLogContentStr(data).getBytes("UTF-8"));
            } else {
            	output.write(getLogContentStr(data).getBytes("UTF-8"));
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        
        } catch (NumberFormatException formatNumEx) {
            formatNumEx.printStackTrace();
       
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private String getLogContentStr(String... data) {
        // An empty call produces an empty string, so recordLog writes only a separator, or nothing
        // at all if the file is empty.
        if (data == null || data.length == 0) {
            return "";
        }
        return formatContentStyle(data);
    }

	/**
	 * The first argument becomes the type, and the rest are joined with commas as the content. For
	 * example, ("7","a","b") gives {"mpskey":"7|<gdid>|a,b|<time>|260"}. A single argument leaves
	 * the content empty.
	 */
	private String formatContentStyle(String... contentDatas) {
		StringBuffer result = new StringBuffer();
		String type = "";// big type
		String gdid = mPref.getGdid();
		StringBuffer content = new StringBuffer();
		// {"mpskey":"type|gdid|content|time|260"}
		if (contentDatas != null && contentDatas.length > 0) {

			int length = contentDatas.length;
			// Placing the last element without a trailing comma keeps the content free of a
			// dangling separator.
			for (int i = 0; i < length; i++) {
				if (i == 0) {
					type = contentDatas[0];
				} else if (i == length - 1) {

					content.append(contentDatas[length - 1]);
				} else {
					content.append(contentDatas[i]).append(
							LOG_CONTENT_SEPRATOR);
				}
			}
		}
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		String datetime = tempDate.format(new Date());
		// The record is written as a one-key JSON-like object whose value holds the pipe-joined
		// fields. The time uses the device's default locale and time zone.
		result.append("{\"").append(TAG).append("\":").append("\"")
				.append(type).append(LOG_SEPRATOR).append(gdid)
				.append(LOG_SEPRATOR).append(content.toString())
				.append(LOG_SEPRATOR).append(datetime).append(LOG_SEPRATOR)
				.append("260").append("\"}");
		LogUtil.verbose("writeLog: " + result.toString());
		return result.toString();
	}

    public void recordNetUrL(String url){
	    	// Inserts only when SinaPushUtil.isWeiboVersion accepts the context; otherwise the URL
	    	// is dropped.
	    	if(SinaPushUtil.isWeiboVersion(mContext)){
				ContentValues cv = new ContentValues();
				cv.put("type", "mps");
				cv.put("url", url);
				// The insert goes to the userlog provider's netlog table with type "mps". Its
				// result is not checked.
				mContext.getContentResolver().insert(Uri.parse("content://com.sina.weibo.userlog/netlog"), cv);
    		
    	}
    }
}
