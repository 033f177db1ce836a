/*
 * Three proxy states; getStates returns a new array of all three on each call.
 */
package app.dns2;

public enum ProxyState {
	INITIALIZING, BAD, GOOD;

	public static ProxyState[] getStates() {
		return new ProxyState[]{INITIALIZING, BAD, GOOD};
	}
}
