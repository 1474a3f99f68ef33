/*
 * Keeps a static map from each listener name to an ordered list of class names, and makes
 * instances of those classes by reflection. appendListener and addAllListenerList first make sure
 * the list exists through createListener, then add names while skipping duplicates.
 * fetchListenerList hands out copies, so callers read the registry but cannot change it through
 * what they get.
 */
package com.calvodex.meagent.listeners;

import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of listener class names per listener name. The registry is shared by every instance.
 */
public class ListenerHandler {

    private static final Map<String, List<String>> LISTENERS = new HashMap<>();
    private final Logger logger = MELoggerHandler.getServerLogger();

    /**
     * An existing list is kept as it is.
     */
    public void createListener(String listenerName) throws MEAgentException {
        LISTENERS.computeIfAbsent(listenerName, name -> new ArrayList<>());
    }

    /**
     * A class already listed under this name is not listed twice.
     */
    public void appendListener(String listenerName, String className) throws MEAgentException {
        createListener(listenerName);
        List<String> classNames = LISTENERS.get(listenerName);
        // contains uses equals, so the check is exact and case-sensitive; appending A, B, A in
        // turn leaves [A, B].
        if (!classNames.contains(className)) {
            classNames.add(className);
            logger.log(Level.INFO, "Listener {0} added to {1}", new Object[]{className, listenerName});
        }
    }

    public void addAllListenerList(String listenerName, List<String> classNames) throws MEAgentException {
        // Because the list is created first, an empty input list still registers the name with an
        // empty list.
        createListener(listenerName);
        for (String className : classNames) {
            appendListener(listenerName, className);
        }
    }

    public boolean isListenerListPresent(String listenerName) throws MEAgentException {
        // A name that was created but has no classes counts as not present.
        return !fetchListenerList(listenerName).isEmpty();
    }

    /**
     * An unknown listener name gives an empty list.
     */
    public List<String> fetchListenerList(String listenerName) throws MEAgentException {
        // Returns a copy, so changes the caller makes never reach the shared list.
        return new ArrayList<>(LISTENERS.getOrDefault(listenerName, new ArrayList<>()));
    }

    public Object getClassInstance(String className) throws MEAgentException {
        try {
            // Needs a no-argument constructor that the caller can reach; Class.forName also loads
            // and initializes the class.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot create listener " + className, e);
            // The cause is only logged; the thrown exception carries just the message and
            // INVALID_OBJECT.
            throw new MEAgentException("Cannot create listener instance of " + className, MEAgentErrorCodes.INVALID_OBJECT);
        }
    }
}
