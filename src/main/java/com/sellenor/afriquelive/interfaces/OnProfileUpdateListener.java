package com.sellenor.afriquelive.interfaces;

/**
 * Told when the server has answered a token request or a profile update.
 */
public interface OnProfileUpdateListener {
    void onGetToken(boolean success);
    void onProfileUpdate(boolean success);
}
