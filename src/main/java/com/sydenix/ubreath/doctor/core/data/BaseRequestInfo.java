/*
 * Abstract base for requests that carry an id fixed at construction, a time, and a RequestState
 * that stays null until one of the setState overloads runs.
 */
package com.sydenix.ubreath.doctor.core.data;

public abstract class BaseRequestInfo {
	public static enum RequestState {
		WAITTING(0),
		SUCCESS(1),
		REFUSED(2);
		
		private int code;
		
		RequestState(int code) {
			this.code = code;
		}
	}
	
	private String id;
	private RequestState state;
	private long time;
	
	public BaseRequestInfo(String id) {
		this.id = id;
	}
	
	public void setState(RequestState state) {
		this.state = state;
	}
	
	/**
	 * Maps 0, 1 and 2 onto the matching constants; any other number, such as 5 or -1, falls back
	 * to WAITTING.
	 */
	public void setState(int state) {
		switch(state) {
		case 0:
			this.state = RequestState.WAITTING;
			break;
		case 1:
			this.state = RequestState.SUCCESS;
			break;
		case 2:
			this.state = RequestState.REFUSED;
			break;
		default:
			this.state = RequestState.WAITTING;
			break;
		}
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public String getId() {
		return this.id;
	}
	
	public RequestState getState() {
		return this.state;
	}
	
	public long getTime() {
		return this.time;
	}
}
