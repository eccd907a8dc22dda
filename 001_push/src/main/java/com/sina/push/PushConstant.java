/*
 * Holds the push endpoints and the socket address. Every HTTP URL is SERVER plus a path, so
 * changing SERVER moves the register, unregister, connection-type, activation, message and log
 * endpoints together.
 */
package com.sina.push;

public class PushConstant {

	public static final String PV = "1.0.0.0";
	public static final String SERVER = "http://api.push.example/2/push/";
	public static final String CONN_TYPTE_SERVER = SERVER ;
	/**
	 * Private alias of SERVER, used only to build the two log URLs below.
	 */
	private static final String LOG_SERVER = SERVER ;

	public static final String UNREGISTER_URL = SERVER + "unregister";
	public static final String REGISTER_URL = SERVER + "register";
	public static final String CONN_TYPE_URL = SERVER + "conn_type";
	public static final String ACTVICE_URL = SERVER + "active";
	/*连接的主机*/
	public static final String CONNECT_MAIN_DNS = "203.0.113.10";
	public static final String CONNECT_BACKUP_DNS = "203.0.113.10";
	
	public static final String CONNECT_IP = "203.0.113.20"; //备用链接ip地址
	/**
	 * Port paired with the socket hosts above.
	 */
	public static final int CONNECT_PORT = 4828;
	
	/*push日志*/
	public static final String LOG_SETTING_URL = LOG_SERVER + "log_get";
	public static final String LOG_UPLOAD_URL = LOG_SERVER + "log_upload";//push日志上传
	public static final String HTTPPUSH_URL = SERVER + "sc_get_msgs";//请求推送地址
	public static final String AID_REPORT_URL = SERVER + "update.php";//aid reprot地址
	
}
