// Stand-in for the host server framework's queue consumer (ASQueueDataProcessor).
package com.me.as.framework.server.queue;

public abstract class ASQueueDataProcessor {

    public String queueName;

    public abstract void processData(ASQueueData queueData);
}
