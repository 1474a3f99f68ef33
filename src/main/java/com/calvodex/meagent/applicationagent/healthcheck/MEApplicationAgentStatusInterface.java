/*
 * Lets a status processor receive application-agent status events. The default onEvent ignores
 * messages with any other listener name, or with a payload of another type. Otherwise it unpacks
 * the UUID and the component list into processApplicationAgentStatus.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.listeners.BaseEventListener;
import com.calvodex.meagent.listeners.ListenerMessage;
import com.calvodex.meagent.listeners.ListenerName;

import java.util.List;

public interface MEApplicationAgentStatusInterface extends BaseEventListener {
	
	public void processApplicationAgentStatus(String meResourceUUID, List<MEApplicationAgentComponentStatus> componentStatus);
	
	@Override
	default void onEvent(ListenerMessage<?> eventData) {
		if(ListenerName.ME_APPLICATION_AGENT_STATUS.equals(eventData.getListenerName())) {
			Object data = eventData.getPayload();
			// instanceof is false for a null payload, so a message with no payload is dropped
			// silently.
			if(data instanceof MEApplicationAgentStatusEventData) {
				MEApplicationAgentStatusEventData statusEventData = (MEApplicationAgentStatusEventData)data;
				processApplicationAgentStatus(statusEventData.getMeResouceUUID(), statusEventData.getComponentStatus());
			}
		}
	}
}
