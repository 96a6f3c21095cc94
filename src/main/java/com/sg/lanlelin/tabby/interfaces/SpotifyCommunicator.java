/*
 * Declares two no-argument callbacks: initial tokens received, and user login succeeded.
 */
package com.sg.lanlelin.tabby.interfaces;

public interface SpotifyCommunicator {

    void spotifyOnInitialTokensReceived();

    void spotifyOnUserLoginSuccessful();

}
