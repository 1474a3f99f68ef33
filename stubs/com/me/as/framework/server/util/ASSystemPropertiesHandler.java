// Stand-in for the host server framework's system properties (ASSystemPropertiesHandler):
// the server home is the system property server.home, else the working directory.
package com.me.as.framework.server.util;

public class ASSystemPropertiesHandler {

    public static String getServerHome() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }
}
