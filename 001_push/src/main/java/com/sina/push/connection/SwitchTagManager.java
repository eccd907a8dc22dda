/*
 * Process-wide singleton over the connection-type flag stored in PreferenceUtil, used to decide
 * whether the socket transport, the HTTP transport or both are enabled.
 */
package com.sina.push.connection;

import com.sina.push.utils.PreferenceUtil;

public class SwitchTagManager {
	private static SwitchTagManager obj;
	private PreferenceUtil mPref;

	//连接类型，允许socket和http双开
	public class ConnectionType {
		public static final int HTTPCONNECTION_OPEN = 0x00;
		public static final int SOCKETCONNECTION_OPEN = 0x01;
		public static final int HTTP_AND_SOCKET_CONNECTION_OPEN = 0x02;
	}


	private SwitchTagManager(PreferenceUtil mPref) {
		this.mPref = mPref;
	}

	/**
	 * The first call fixes the PreferenceUtil used; arguments passed on later calls are ignored.
	 */
	public static synchronized SwitchTagManager getInstance(PreferenceUtil mPref) {
		if (obj == null) {
			obj = new SwitchTagManager(mPref);
		}
		return obj;
	}

	/**
	 * 设置连接类型
	 * 
	 * @param flag
	 */

	public void setConnectType(Integer flag) {
		mPref.setConnectionType(flag);
	}

	public int getConnectTypeFlag() {
		return mPref.getConnectionType();
	}

	/**
	 * For example, flag 2 makes both checks true and flag 0 makes only HTTP open. Any other value
	 * makes both false.
	 */
	public boolean isSocketConnectionOpen() {
		int temp = getConnectTypeFlag();
		return (temp == ConnectionType.SOCKETCONNECTION_OPEN || temp == ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN) ? true : false;
	}

	public boolean isHttpConnectionOpen() {
		int temp = getConnectTypeFlag();
		return (temp == ConnectionType.HTTPCONNECTION_OPEN || temp == ConnectionType.HTTP_AND_SOCKET_CONNECTION_OPEN) ? true : false;
	}

}
