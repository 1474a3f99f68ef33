package com.calvodex.meagent.listeners;

/**
 * Listener classes resolved by name are cast to this type before onEvent is called.
 */
public interface BaseEventListener {

    default void onEvent(ListenerMessage<?> eventData) {
        // Default no-op, can be overridden by implementations
    }

}
