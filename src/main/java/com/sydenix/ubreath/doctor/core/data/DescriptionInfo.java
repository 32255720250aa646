/*
 * Pairs a title with an ordered, growable list of text items appended through addItem.
 */
package com.sydenix.ubreath.doctor.core.data;

import java.util.ArrayList;
import java.util.List;

public class DescriptionInfo {
	private String title;
	private List<String> contents = new ArrayList<String>();
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void addItem(String item) {
		this.contents.add(item);
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public int getItemCount() {
		return this.contents.size();
	}
	
	/**
	 * Out-of-range positions such as -1 or getItemCount() yield null instead of throwing.
	 */
	public String getItem(int position) {
		if (position >= 0 && position < this.contents.size()) {
			return this.contents.get(position);
		}
		else {
			return null;
		}
	}
}
