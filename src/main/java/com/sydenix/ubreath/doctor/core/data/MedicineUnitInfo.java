/*
 * Pairs a medicine unit label with an integer priority, both stored and returned exactly as set.
 */
package com.sydenix.ubreath.doctor.core.data;

public class MedicineUnitInfo {
	private String unit;
	private int priority;
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public String getUnit() {
		return this.unit;
	}
	
	public int getPriority() {
		return this.priority;
	}
}
