/*
 * Wraps a list of items of any type with an error string, a ClientResult and an optional user
 * message for return to a client.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClientMessage<T> implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String error;
	private ClientResult clientResult;
	
	/**
	 * Null after the no-arg constructor until setItemList is called; the two-argument constructor
	 * is the only one that creates a list itself.
	 */
	private List<T> itemList;
	private String userMessage;
	
	public ClientMessage() {
		
	}

	/**
	 * Stores the given list itself without copying, and leaves userMessage null.
	 */
	public ClientMessage(String error, ClientResult clientResult, List<T> itemList) {
		this.error = error; 
		this.clientResult = clientResult; 
		this.itemList = itemList;
		this.userMessage = null;
	}
	
	public ClientMessage(String error, ClientResult clientResult, List<T> itemList, String userMessage) {
		this.error = error; 
		this.clientResult = clientResult; 
		this.itemList = itemList;
		this.userMessage = userMessage;
	}
	
	/**
	 * Supplies a new empty ArrayList for itemList and leaves userMessage null.
	 */
	public ClientMessage(String error, ClientResult clientResult) {
		this.error = error; 
		this.clientResult = clientResult; 
		this.itemList = new ArrayList<T>();
		this.userMessage = null;
	}
	
	public ClientResult getClientResult() {
		return clientResult;
	}
	
	public String getError() {
		return error;
	}
	
	public List<T> getItemList() {
		return itemList;
	}
	
	public String getUserMessage() {
		return userMessage;
	}

	public void setClientResult(ClientResult clientResult) {
		this.clientResult = clientResult;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void setItemList(List<T> itemList) {
		this.itemList = itemList;
	}

	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}
}
