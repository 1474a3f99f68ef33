/*
 * Hands out java.util.logging loggers by fixed names. Logger.getLogger returns the same logger for
 * the same name, so every caller of one method shares that logger's level and handlers.
 */
package com.calvodex.meagent.logging;

import java.util.logging.Logger;

/**
 * Named loggers of the ME Agent framework.
 */
public class MELoggerHandler {

    public static Logger getServerLogger() {
        return Logger.getLogger("MEAgentFrameworkLogger");
    }

    public static Logger getActivityLogger() {
        return Logger.getLogger("MEAgentActivityLogger");
    }

    public static Logger getMeHostAgentLogger() {
        return Logger.getLogger("MEHostAgentLogger");
    }

    public static Logger getMEApplicationAgentStatusProcessor() {
        return Logger.getLogger("MEApplicationAgentStatusProcessor");
    }
}
