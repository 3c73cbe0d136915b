/*
 * Renders a message type as one element named msgType wrapping the stored value, with no
 * namespace; the value is "chat" unless the one-argument constructor sets it.
 */
package com.privivia.channel.bean;

import org.a.a.c.g;

public class MsgTypeExtension implements g {
	private String msgType = "chat";
	
	public MsgTypeExtension(){};
	
	public MsgTypeExtension(String msgType){
		this.msgType = msgType;
	}
	
	@Override
	public String getElementName() {
		return "msgType";
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public String toXML() {
		return "<" + getElementName() + ">" + msgType + "</"+ getElementName()+ ">";
	}

}
