/*
 * Callback with two no-argument notifications: one asks for a retry, one reports a dismissal.
 */
package com.fenveria.lovequiz.callback;

public interface ActionListener {

	void onRetry();

	void onDismiss();

}
