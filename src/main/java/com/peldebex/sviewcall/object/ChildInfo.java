/*
 * Holds a piece of text content together with the GroupInfo it belongs to, with plain getters and
 * setters for both.
 */
package com.peldebex.sviewcall.object;

public class ChildInfo {
	String content;
	GroupInfo groupinfo;
	public ChildInfo(String content, GroupInfo groupinfo) {
		this.content = content;
		this.groupinfo = groupinfo;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public GroupInfo getGroupinfo() {
		return groupinfo;
	}
	public void setGroupinfo(GroupInfo groupinfo) {
		this.groupinfo = groupinfo;
	}
	
}
