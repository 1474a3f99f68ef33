/*
 * Names the listener groups a message can target, each tied to the string ListenerDispatch passes
 * to its handler to look up registered listener classes.
 */
package com.calvodex.meagent.listeners;

public enum ListenerName {
    ME_APPLICATION_AGENT_STATUS("MEApplicationAgentStatus"),
    ME_FILE_UPDATE_LISTENER("MEFileUpdateListener");

    private final String listenerName;

    ListenerName(String listenerName) {
        this.listenerName = listenerName;
    }
    public String getListenerName() {
        return listenerName;
    }

    /**
     * Case-insensitive reverse lookup: "mefileupdatelistener" returns ME_FILE_UPDATE_LISTENER; an
     * unknown or null name throws IllegalArgumentException, since equalsIgnoreCase(null) is false
     * for every constant.
     */
    public static ListenerName fromName(String listenerName) {
        for (ListenerName topic : values()) {
            if (topic.getListenerName().equalsIgnoreCase(listenerName)) {
                return topic;
            }
        }
        throw new IllegalArgumentException("Unknown topic name: " + listenerName);
    }
}
