package com.velledex.cacheengine.app.misc;

/**
 * Callbacks for the buttons and dismissal of the dialog built by SecurityDialogFactory.
 */
public interface SecurityDialogListener {
	
	/**
	 * The main button was clicked.
	 */
	public void onPrimaryButtonClicked();
	
	/**
	 * The decline link was clicked.
	 */
	public void onDeclineClicked();
	
	/**
	 * The dialog has been dismissed.
	 */
	public void onDismissed();
}
