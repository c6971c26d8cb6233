package com.pelletix.app;

/** Answer of the login call: the issued token and the user it belongs to. */
public class AuthSession {
    public String token;
    public User user;
}
