package com.pelletix.app;

public class User {
    public String username;
    public String name;
    public String role;

    /** The name when the server has one, else the username. */
    public String displayName() {
        return name == null || name.trim().isEmpty() ? username : name;
    }
}
