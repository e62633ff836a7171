/*
 * Holds a single title, set once in the constructor and never changed.
 */
package com.peldebex.sviewcall.object;

/**
 * The group a ChildInfo belongs to, known by its title.
 */
public class GroupInfo {
	String title;
	public GroupInfo(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
}
