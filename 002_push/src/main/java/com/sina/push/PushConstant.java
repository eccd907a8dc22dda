/*
 * Holds the push endpoints as constants. HTTP URLs are built by appending paths to a public server
 * base or a private log base. The socket gateway has main and backup hostnames, a literal IP and a
 * port.
 */
package com.sina.push;

public class PushConstant {

	public static final String PV = "1.0.0.0";
	public static final String SERVER = "http://api.push.example/2/push/";
	public static final String CONN_TYPTE_SERVER = "http://api.push.example/2/push/";

	private static final String LOG_SERVER = "http://api.push.example/2/push/";

	/**
	 * Each URL is its base plus a path, so SERVER plus "register" gives the register endpoint
	 * under /2/push/.
	 */
	public static final String UNREGISTER_URL = SERVER + "unregister";
	public static final String REGISTER_URL = SERVER + "register";
	// 获取连接类型
	public static final String CONN_TYPE_URL = SERVER + "conn_type";
	public static final String ACTVICE_URL = SERVER + "active";

	public static final String CONNECT_MAIN_DNS = "gw5.push.example";
	public static final String CONNECT_BACKUP_DNS = "gw6.push.example";
	public static final String CONNECT_IP = "203.0.113.241";
	public static final int CONNECT_PORT = 4828;

	// 获得设置
	public static final String LOG_SETTING_URL = LOG_SERVER + "log_get";
	// 日志上报
	public static final String LOG_UPLOAD_URL = LOG_SERVER + "log_upload";

	// HTTP请求消息
	public static final String HTTPPUSH_URL = LOG_SERVER + "sc_get_msgs";

	// aid上报
	public static final String AID_REPORT_URL = LOG_SERVER + "update.php";

}
