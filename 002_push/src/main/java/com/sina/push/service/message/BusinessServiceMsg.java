/*
 * Wraps a BusinessMessage in a ServiceMsg of TYPE 1005. It inherits getParams and
 * parserFromBundle, so a Bundle made from it holds only the type and the appId.
 */
package com.sina.push.service.message;

import com.sina.push.message.BusinessMessage;

/**
 * 待发送的业务透传数据
 */
public class BusinessServiceMsg extends ServiceMsg {

	public static final int TYPE = 1005;

	private BusinessMessage businessMessage;

	public BusinessServiceMsg() {
		super(TYPE);
	}

	public BusinessMessage getBusinessMessage() {
		return businessMessage;
	}

	public void setBusinessMessage(BusinessMessage businessMessage) {
		this.businessMessage = businessMessage;
	}
}
