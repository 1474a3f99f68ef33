// Stand-in for the host server framework's queue item (ASQueueData).
package com.me.as.framework.server.queue;

public class ASQueueData {

    public Object queueData;
    public String fileName;
}
