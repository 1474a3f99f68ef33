/*
 * Carries one file-update event's file name, path, OS type and tenant UUID, stamped with its
 * creation time in epoch milliseconds.
 */
package com.calvodex.meagent.server.listeners;

public class MEFileUpdateMessage {

    private String fileName;
    private String filePath;
    private Long timestamp;
    private String tenantUUID=null;
    private String os_type= null;

    public MEFileUpdateMessage(String fileName, String filePath, String os_type, String tenantUUID){
        this.tenantUUID = tenantUUID;
        this.filePath = filePath;
        this.fileName = fileName;
        this.os_type = os_type;
        // Set from the clock at construction and not changeable afterwards, since the class has no
        // setter for it.
        this.timestamp = System.currentTimeMillis();
    }

    //getters and setters
    public String getFileName() {
        return fileName;
    }

    public String getOs_type() {
        return os_type;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getTenantUUID() {
        return tenantUUID;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The path is the only field that can be changed after construction.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


}
