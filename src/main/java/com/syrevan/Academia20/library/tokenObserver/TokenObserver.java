/*
 * Callback for a token request result: AccessTokenUtilities sends 1 for success and 0 for failure.
 */
package com.syrevan.Academia20.library.tokenObserver;

public interface TokenObserver {
    public void onTokenChange(Integer res);
}
