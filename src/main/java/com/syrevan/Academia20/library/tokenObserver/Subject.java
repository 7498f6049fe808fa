/*
 * Contract for a source that registers token observers and broadcasts one integer result.
 */
package com.syrevan.Academia20.library.tokenObserver;

public interface Subject {
    void registerObserver(TokenObserver tokenObserver);
    void removeObserver(TokenObserver tokenObserver);
    void notifyObservers(Integer res);
}
