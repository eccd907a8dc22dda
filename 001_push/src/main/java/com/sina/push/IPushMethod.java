package com.sina.push;

public interface IPushMethod {
	
	public void openChannel(String... params);
	
	public void close();
	
	public void refreshConnection();
	
}
