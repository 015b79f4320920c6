/*
 * Plain serializable holder for one message: sender name, two text lines, user id, a timestamp
 * kept as text, an int type and free-form extra data. It has no JSON binding and no checks; values
 * go in through the constructor or setters and come out unchanged.
 */
package com.fenretec.mobile.data;

import java.io.Serializable;

public class WMMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String msg;
	private String msg2;
	private String userId;
	/**
	 * Kept as a String, unlike the Long timestamps of Rating, and never parsed here.
	 */
	private String timestamp;
	private int type;

    private String extraData;
	
	/**
	 * Leaves every string null and type at 0.
	 */
	public WMMessage() {
		super();
	}
	

    /**
     * The timeStamp argument comes fifth, between userId and type.
     */
    public WMMessage(String name, String msg, String msg2, String userId, String timeStamp,
            int type, String extraData) {
		super();
		this.name = name;
		this.msg = msg;
		this.msg2 = msg2;
		this.userId = userId;
		this.timestamp = timeStamp;
		this.type = type;
		this.extraData = extraData;
	}
	

	public String getExtraData() {
		return extraData;
	}
	

	public String getMsg() {
		return msg;
	}
	

	public String getMsg2() {
		return msg2;
	}
	

	public String getName() {
		return name;
	}
	

	public String getTimestamp() {
		return timestamp;
	}
	

	public int getType() {
		return type;
	}
	

	public String getUserId() {
		return userId;
	}
	

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}
	

	public void setMsg(String msg) {
		this.msg = msg;
	}
	

	public void setMsg2(String msg2) {
		this.msg2 = msg2;
	}
	

	public void setName(String name) {
		this.name = name;
	}
	

	public void setTimestamp(String timeStamp) {
		this.timestamp = timeStamp;
	}
	

	public void setType(int type) {
		this.type = type;
	}
	

	public void setUserId(String userId) {
		this.userId = userId;
	}


	@Override
    public String toString() {
        return "WMMessage [name=" + name + ", msg=" + msg + ", msg2=" + msg2 + ", userId=" + userId
                + ", timestamp=" + timestamp + ", type=" + type + ", extraData=" + extraData + "]";
    }
}
