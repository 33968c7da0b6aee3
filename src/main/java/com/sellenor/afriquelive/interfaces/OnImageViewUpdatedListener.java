/*
 * Callback reporting, as a boolean, whether an image view was updated.
 */
package com.sellenor.afriquelive.interfaces;

public interface OnImageViewUpdatedListener {
	public void onUpdate(boolean updated);
}
