/*
 * Reports a login outcome: the username on success, the error text on failure.
 */
package com.valronor.elseviercp.callbacks;

public interface SearchListener {

    void onLoginSuccess(String username);
    void onLoginFailure(String error);
}
