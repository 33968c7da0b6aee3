package com.sellenor.africanews.interfaces;

public interface OnImageViewUpdatedListener {
	public void onUpdate(boolean updated);
}
