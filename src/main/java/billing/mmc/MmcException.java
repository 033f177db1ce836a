/*
 * Checked exception carrying only a message, with no cause.
 */
package billing.mmc;

public class MmcException extends Exception{

	public MmcException(String msg) {
		super(msg);
	}
}
