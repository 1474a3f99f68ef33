/*
 * Carries one resource UUID and its component status list as the payload of a status event; the
 * list is stored and returned as the same reference, so the sender and listeners share one list.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import java.util.List;

public class MEApplicationAgentStatusEventData {
	
	private String meResouceUUID;
	private List<MEApplicationAgentComponentStatus> componentStatus;
	
	public MEApplicationAgentStatusEventData(String meResouceUUID,List<MEApplicationAgentComponentStatus> componentStatus) {
		this.meResouceUUID = meResouceUUID;
		this.componentStatus = componentStatus;
	}

	public String getMeResouceUUID() {
		return meResouceUUID;
	}

	public List<MEApplicationAgentComponentStatus> getComponentStatus() {
		return componentStatus;
	}

}
