/*
 * Gets each login outcome: the Account that signed in, or the exception that stopped it.
 */
package com.galvera.Galvera.account;

// Returning true from either callback removes the listener from AccountManager's list.
public interface LoginListener {
    boolean onLogin(Account account);

    boolean onError(Exception exception);
}
