/*
 * Adapts the generic listener callback to file-update events: onEvent hands the payload to
 * onFileUpdateEvent only for messages named ME_FILE_UPDATE_LISTENER and ignores all others.
 */
package com.calvodex.meagent.server.listeners;

import com.calvodex.meagent.listeners.BaseEventListener;
import com.calvodex.meagent.listeners.ListenerMessage;
import com.calvodex.meagent.listeners.ListenerName;

public interface MEFileUpdateListener extends BaseEventListener {
    void onFileUpdateEvent(MEFileUpdateMessage eventData);

    default void onEvent(ListenerMessage<?> message) {
        if (message.getListenerName() == ListenerName.ME_FILE_UPDATE_LISTENER) {
            MEFileUpdateMessage eventData = (MEFileUpdateMessage) message.getPayload();
            onFileUpdateEvent(eventData);
        }
    }
}
