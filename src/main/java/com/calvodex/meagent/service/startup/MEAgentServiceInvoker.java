/*
 * Runs the agent service's startup steps in a fixed order. It reads the build version and device
 * registration settings, registers listeners named in configuration, and starts slot allocation.
 * It then generates the VM list JSON and publishes the agent settings. Callers use the shared
 * INSTANCE. An exception in any step skips the steps after it and is only logged.
 */
package com.calvodex.meagent.service.startup;

import com.calvodex.meagent.applicationagent.healthcheck.MEApplicationAgentProcessorInvoker;
import com.calvodex.meagent.deviceregistration.MEDeviceRegistrationConfiguration;
import com.calvodex.meagent.hostagent.MEAgentSlotListenerImpl;
import com.calvodex.meagent.hostagent.MEVMManager;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.me.as.framework.server.agent.slot.ASAgentSlotAllocationHandler;
import com.me.as.framework.server.agent.slot.ASAgentSlotProvider;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentServiceInvoker
{

	private final Logger logger = MELoggerHandler.getServerLogger();

	public static final MEAgentServiceInvoker INSTANCE = new MEAgentServiceInvoker();

	public void initializer()
	{
		try
		{
			MEAgentBuildHistory.INSTANCE.readAndUpdateBuildVersion();
			MEDeviceRegistrationConfiguration.getInstance().readConfigurationSettingsFromFile();
			addListenersFromConf();
			// The slot-disable flag is passed to the allocation task, and the slot listener is
			// added only when slots are enabled.
			ASAgentSlotAllocationHandler.getInstance().executeTask(MEAgentServerSettings.getInstance().getSlotDisable());
			if(!MEAgentServerSettings.getInstance().getSlotDisable()){
				ASAgentSlotProvider.getInstance().addListener(MEAgentSlotListenerImpl.SLOTLISTENERIMPL);
			}
			MEVMManager.getInstance().generateVMListJSON();
			MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson(true);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while initializing ME Agent service ", e);
		}

	}

	private void addListenersFromConf()
	{
		Properties mefwConf = MEAgentServerConstants.getInstance().properties;
		String classesToInvoke = mefwConf.getProperty("APPLICATION_STATUS_PROCESSOR");
		// Values are comma-separated lists. split does not trim, so spaces around commas stay in
		// the names. An absent property registers nothing.
		if(classesToInvoke!=null) {
			MEApplicationAgentProcessorInvoker.getInstance().addListenerList(Arrays.asList(classesToInvoke.split(",")));
		}
		String fileUpdateToInvoke = mefwConf.getProperty("ME_FILE_UPDATES");
		if(fileUpdateToInvoke!=null) {
			MEAgentServerFilesHandler.getInstance().addListeners(Arrays.asList(fileUpdateToInvoke.split(",")));
		}
	}
}
