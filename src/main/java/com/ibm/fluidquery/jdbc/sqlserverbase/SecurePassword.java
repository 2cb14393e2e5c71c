/*
 * Keeps a private copy of the given characters, so clearing the caller's array or a returned copy
 * leaves the stored password intact.
 */
package com.ibm.fluidquery.jdbc.sqlserverbase;

/**
 * Holds a password; each getChars call returns a fresh copy that the caller may clear.
 */
public final class SecurePassword {

	private final char[] chars;

	public SecurePassword(char[] chars) {
		this.chars = chars == null ? null : chars.clone();
	}

	public char[] getChars() {
		return chars == null ? null : chars.clone();
	}
}
