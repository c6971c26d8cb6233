package com.pelletix.app;

/** Answer of the version check for the version code the app sends. */
public class AppVersion {
    public boolean force_update;
    public String download_url;
    public String message;
}
