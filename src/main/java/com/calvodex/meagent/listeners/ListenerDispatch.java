/*
 * Delivers a ListenerMessage to each listener class registered under the message's listener name.
 * dispatchMessage asks its ListenerHandler for the class names, gets an instance of each, and
 * calls onEvent on it in list order, passing the same message to all.
 */
package com.calvodex.meagent.listeners;

import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenerDispatch {

    private final Logger logger = MELoggerHandler.getServerLogger();

    public static ListenerDispatch getInstance()
    {
        return new ListenerDispatch();
    }

    private final ListenerHandler listenerHandler = new ListenerHandler();

    public void dispatchMessage(ListenerMessage<?> message) {
        try {
            ListenerName listenerName = message.getListenerName();
            List<String> classNames = listenerHandler.fetchListenerList(listenerName.getListenerName());
            for (String className : classNames) {
                Object listenerInstance = listenerHandler.getClassInstance(className);
                // A class that does not implement BaseEventListener throws ClassCastException,
                // which is not caught here and stops delivery to the remaining classes.
                invokeListener(listenerInstance, message);
            }
        } catch (MEAgentException e) {
            logger.log(Level.SEVERE, "ListenerHandler#dispatchMessage  Data Access Exception occurred ", e);
        }
    }


    // Casts the instance to BaseEventListener and passes it the message
    private <T> void invokeListener(Object listenerInstance, ListenerMessage<T> message) {
        ((BaseEventListener) listenerInstance).onEvent(message);
    }
}
