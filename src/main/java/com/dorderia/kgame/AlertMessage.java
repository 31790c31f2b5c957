/*
 * Holds two strings carried in handler messages; besides an alert's title and text, it also
 * carries purchase and share arguments.
 */
package com.dorderia.kgame;

public class AlertMessage {
	///////////////////////////////////////
	// 弹出框中的文字标题
	///////////////////////////////////////
	public String m_strTitle;
	///////////////////////////////////////
	// 弹出框中的详细消息内容
	///////////////////////////////////////
	public String m_strContent;
	
	public AlertMessage(String title, String content){
		this.m_strTitle = title;
		this.m_strContent = content;
	}
}
