/*
 * Told of a logout along with the Account that was signed in.
 */
package com.galvera.Galvera.account;

// Returning true removes the listener from AccountManager's list.
public interface LogoutListener {
    boolean onLogout(Account account);
}
