/*
 * Runs the agent startup sequence as a scheduler task: executeTask ignores its properties and
 * calls meAgentInitialize. That method first runs the service invoker's initializer. It then
 * optionally loads a provisioning class named in the server config, calls that class's
 * pre-provisioning hook, parses manifests, and finally calls its post-provisioning hook. The
 * provisioning hooks bracket manifest parsing in that order. Any exception thrown outside the
 * class-loading block stops the remaining steps and is only logged.
 */
package com.calvodex.meagent.service;

import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.startup.MEAgentServiceInvoker;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentAsyncService implements ASSchedulerExecutionInterface {

    private final Logger logger = MELoggerHandler.getServerLogger();

    public MEAgentAsyncService() {
    }

    public void meAgentInitialize() {
        try {
            logger.log(Level.FINE, "Async task started at : {0}", System.currentTimeMillis());
            logger.log(Level.INFO,"***************** Starting ME Agent Initializer *************");
            MEAgentServiceInvoker.INSTANCE.initializer();
            logger.log(Level.INFO,"***************** End ME Agent Initializer *************");
            // Load Pre Provisioning Service for Product
            logger.log(Level.INFO,"***************** Starting ME Agent Pre Provisioning *************");
            // Calling getInstance here loads mefw-server.conf if it has not been loaded yet; the
            // value comes from the PROVISIONING_CLASS property and is null when that property is
            // absent.
            String meUpdateServiceClass = MEAgentServerConstants.getInstance().meUpdateServiceClass;
            MEAgentServerInterface meUpdateServiceInstance = null;
            if (meUpdateServiceClass != null && !meUpdateServiceClass.isEmpty()) {
                // If the class cannot be found or instantiated, the instance stays null, so both
                // hooks are skipped but manifest parsing still runs. If the class is not an
                // MEAgentServerInterface, the cast throws ClassCastException, which reaches the
                // outer catch and skips manifest parsing as well.
                try {
                    Class<?> updateServiceClazz = Class.forName(meUpdateServiceClass);
                    meUpdateServiceInstance = (MEAgentServerInterface) updateServiceClazz.newInstance();
                } catch (ClassNotFoundException cnfe) {
                    // Log the warning and continue without provisioning services
                    logger.log(Level.WARNING, "meUpdateServiceClass not found: " + meUpdateServiceClass + ". Skipping provisioning services.");

                } catch (InstantiationException | IllegalAccessException ex) {
                    logger.log(Level.WARNING, "Could not instantiate meUpdateServiceClass: " + meUpdateServiceClass, ex);
                }
            }
            if (meUpdateServiceInstance != null) {
                meUpdateServiceInstance.preProvisioningService();
            }
            // Start Server Component Service
            logger.log(Level.INFO,"***************** Starting ME Agent Server Component Service *************");
            MEManifestGenerationHandler.getInstance().manifestParser();
            // Start Post Provisioning if any
            logger.log(Level.INFO,"***************** Start of ME Agent Post Provisioning *************");
            if (meUpdateServiceInstance != null) {
                meUpdateServiceInstance.postProvisioningService();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while starting me agent async service", e);
        }finally {
            logger.log(Level.FINE, "Async task end at " + System.currentTimeMillis());
        }

    }
    @Override
    public void executeTask(Properties properties) {
        meAgentInitialize();
    }
}
