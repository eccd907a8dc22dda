/*
 * Declares what a push client can do: open or switch a channel, switch user, refresh the
 * connection, upload data, toggle logging, close, and read the gdid and gwid identifiers.
 */
package com.sina.push;

public interface IPushMethod {
	
	public void initPushChannel(String... params);
	
	public String getGdid();
	
	public void switchUser(String gsid, String uid);
	
	public void close();
	
	public void switchChannelTo(String... params);
	
	public void setPushLoggable(boolean loggable);
	
	public void sendUploadData(byte[] data);
	
	public void refreshConnection();
	
	public String getGwid();
	
}
