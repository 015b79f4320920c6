/*
 * Runnable whose run does nothing; it only carries one string, set through setParam and read
 * through getParam.
 */
package com.fenretec.mobile.util;

public class TBRunnable implements Runnable
{
	private String param;
	@Override
	public void run()
	{
	}
	public String getParam()
	{
		return param;
	}
	public void setParam(String param)
	{
		this.param = param;
	}
	
	
}
