/*
 * Registers processor names under the application-agent status listener name and dispatches status
 * events to them. The constructor creates that listener entry, the add methods append names to it,
 * and invokeListener wraps a resource UUID and its component statuses in a message handed to
 * ListenerDispatch. Exceptions from ListenerHandler are logged at SEVERE and not rethrown.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.listeners.ListenerDispatch;
import com.calvodex.meagent.listeners.ListenerHandler;
import com.calvodex.meagent.listeners.ListenerMessage;
import com.calvodex.meagent.listeners.ListenerName;
import com.calvodex.meagent.logging.MELoggerHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEApplicationAgentProcessorInvoker {
	
	private final String listenerName = ListenerName.ME_APPLICATION_AGENT_STATUS.getListenerName();	
	private final Logger appAgentProcessorLogger = MELoggerHandler.getMEApplicationAgentStatusProcessor();
	/**
	 * Each construction calls createListener for the same name; a failure there is only logged,
	 * and the object is still built.
	 */
	private MEApplicationAgentProcessorInvoker() {
		ListenerHandler listenerHandler = new ListenerHandler();
		try {
			listenerHandler.createListener(listenerName);
		} catch (MEAgentException e) {
			appAgentProcessorLogger.log(Level.SEVERE, "Exception when initializing MEApplicationAgentProcessorInvoker",e);
		}
	}
	/**
	 * Returns a new invoker on every call, so every call also repeats the createListener step in
	 * the constructor.
	 */
	public static MEApplicationAgentProcessorInvoker getInstance() {
		return new MEApplicationAgentProcessorInvoker();
	}
	
	public void addListener(String appAgentStatusProcessor) {
		ListenerHandler listenerHandler = new ListenerHandler();
		try {
			listenerHandler.appendListener(listenerName, appAgentStatusProcessor);
		} catch (MEAgentException e) {
			appAgentProcessorLogger.log(Level.SEVERE, "Exception when addListener MEApplicationAgentProcessorInvoker",e);
		}
	}
	
	/**
	 * Hands the whole list to a single addAllListenerList call; an exception from it is logged,
	 * not rethrown.
	 */
	public void addListenerList(List<String> appAgentStatusProcessorList) {
		ListenerHandler listenerHandler = new ListenerHandler();
		try {
			listenerHandler.addAllListenerList(listenerName, appAgentStatusProcessorList);
		} catch (MEAgentException e) {
			appAgentProcessorLogger.log(Level.SEVERE, "Exception when addListener MEApplicationAgentProcessorInvoker",e);
		}
	}
	
	/**
	 * Tags the payload with ME_APPLICATION_AGENT_STATUS so that a listener's onEvent can match it;
	 * exceptions from dispatchMessage are not caught here.
	 */
	public void invokeListener(String meResourceUUID,List<MEApplicationAgentComponentStatus> componentStatus) {
		MEApplicationAgentStatusEventData message = new MEApplicationAgentStatusEventData(meResourceUUID,componentStatus);
		ListenerMessage<MEApplicationAgentStatusEventData> listenerMessage = new ListenerMessage<>(ListenerName.ME_APPLICATION_AGENT_STATUS, message);
		ListenerDispatch.getInstance().dispatchMessage(listenerMessage);
	}
	
	/**
	 * Returns false both when no listener list exists and when the check itself throws, so callers
	 * skip dispatch in either case.
	 */
	public boolean isMEApplicationAgentStatusProcessor() {
		ListenerHandler listenerHandler = new ListenerHandler();
		boolean isListenerPresent = false;
		try {
			isListenerPresent = listenerHandler.isListenerListPresent(listenerName);
		} catch (MEAgentException e) {
			appAgentProcessorLogger.log(Level.SEVERE, "Exception when invokeListener MEApplicationAgentProcessorInvoker",e);
		}
		return isListenerPresent;
	}

}
