/*
 * A connection state whose request runs its step and returns a switch result code.
 */
package com.sina.push.connection.state;

/**
 * 长连接状态，request返回切换结果码（见SocketPushTask.SWITCH_*）
 */
public interface IPushState {

	int request();
}
