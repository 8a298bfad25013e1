package com.evbenex.tcc.manager;

/**
 * The user-to-user information a phone system attaches to a call (for example the UUI of Avaya calls).
 */
public interface TfCallUserData {
}
