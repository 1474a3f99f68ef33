// Stand-in for the host server framework's scheduled task contract (ASSchedulerExecutionInterface).
package com.me.as.framework.server.scheduler;

import java.util.Properties;

public interface ASSchedulerExecutionInterface {

    void executeTask(Properties properties);
}
