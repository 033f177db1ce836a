/*
 * Describes one blacklist category sent to a client: its names, a short description, a
 * ClientResult and the list of blacklist file names, with toString giving a one-line dump.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

public class BlacklistCategoryRefreshForClient implements Serializable {

	private static final long serialVersionUID = 1L;

	private String categoryName;
	private String displayName;
	private String shortDescription;
	private ClientResult clientResult;
	/**
	 * The setter stores the caller's list itself, so later changes to that list show through the
	 * getter.
	 */
	private List<String> blacklistFilenames;

	public List<String> getBlacklistFilenames() {
		return blacklistFilenames;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public ClientResult getClientResult() {
		return clientResult;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setBlacklistFilenames(List<String> blacklistFilenames) {
		this.blacklistFilenames = blacklistFilenames;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setClientResult(ClientResult clientResult) {
		this.clientResult = clientResult;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/**
	 * A null clientResult prints as "NULL" while a null list prints as "null"; a filled list
	 * prints through its own toString, for example "[a.txt, b.txt]" for an ArrayList.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("categoryName: ").append(categoryName).append(" displayName: ").append(displayName)
				.append(" shortDescription: ").append(shortDescription).append(" clientResult: ").append(clientResult == null ? "NULL" : clientResult.toString())
				.append(" blacklistFilenames: ").append(blacklistFilenames);
		
		return sb.toString();
	}

}
