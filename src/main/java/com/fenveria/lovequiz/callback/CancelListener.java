/*
 * Single no-argument callback through which an implementer is told of a cancellation.
 */
package com.fenveria.lovequiz.callback;

public interface CancelListener {

	void onCancel();

}
