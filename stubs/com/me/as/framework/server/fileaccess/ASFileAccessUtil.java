// Stand-in for the host server framework's file reading (ASFileAccessUtil), over the local disk.
package com.me.as.framework.server.fileaccess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ASFileAccessUtil {

    public static InputStream getFileAsInputStream(String filePath) throws IOException {
        return new FileInputStream(filePath);
    }

    public static InputStream readFileFromServer(String filePath) throws IOException {
        return new FileInputStream(filePath);
    }
}
