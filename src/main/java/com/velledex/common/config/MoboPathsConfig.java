/*
 * Holds five path strings as a mutable value object with no checks on any of them. Equality,
 * hashing and the text form all cover the same five fields, so two instances whose strings match,
 * nulls included, compare equal and hash alike. Getters and setters read and replace one field
 * each, and validation accepts every combination, even all nulls.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.Objects;

import app.cache3.ValueObject;

public class MoboPathsConfig implements MoboConfigBase, ValueObject {
	private String sharedPrefsDir;
	private String userDir;
	private String cacheDir;
	private String databaseDir;
	private String binDir;

	public MoboPathsConfig() {
	}

	public MoboPathsConfig(String sharedPrefsDir, String userDir, String cacheDir, String databaseDir, String binDir) {
		this.sharedPrefsDir = sharedPrefsDir;
		this.userDir = userDir;
		this.cacheDir = cacheDir;
		this.databaseDir = databaseDir;
		this.binDir = binDir;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		// The exact class comparison means a subclass instance never equals a plain
		// MoboPathsConfig, even when every field matches.
		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		MoboPathsConfig paths = (MoboPathsConfig) object;

		// Objects.equals treats two nulls as equal, so two no-arg instances compare equal.
		return Objects.equals(paths.sharedPrefsDir, sharedPrefsDir) &&
				Objects.equals(paths.userDir, userDir) &&
				Objects.equals(paths.cacheDir, cacheDir) &&
				Objects.equals(paths.databaseDir, databaseDir) &&
				Objects.equals(paths.binDir, binDir);
	}

	public String getBinDir() {
		return binDir;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public String getDatabaseDir() {
		return databaseDir;
	}

	public String getSharedPrefsDir() {
		return sharedPrefsDir;
	}

	public String getUserDir() {
		return userDir;
	}

	/**
	 * This must append exactly the fields compared in equals, or equal objects could hash
	 * differently and be missed in hash-based collections.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(sharedPrefsDir)
				.append(userDir)
				.append(cacheDir)
				.append(databaseDir)
				.append(binDir)
				.toHashCode();
	}

	public void setBinDir(String binDir) {
		this.binDir = binDir;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public void setDatabaseDir(String databaseDir) {
		this.databaseDir = databaseDir;
	}

	public void setSharedPrefsDir(String sharedPrefsDir) {
		this.sharedPrefsDir = sharedPrefsDir;
	}

	public void setUserDir(String userDir) {
		this.userDir = userDir;
	}

	@Override
	public String toString() {
		return "MoboPathsConfig{" +
				"sharedPrefsDir=" + sharedPrefsDir +
				", userDir=" + userDir +
				", cacheDir=" + cacheDir +
				", databaseDir=" + databaseDir +
				", binDir=" + binDir +
				'}';
	}

	/**
	 * Empty on purpose in effect: any values pass, null paths too.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
	}
}
