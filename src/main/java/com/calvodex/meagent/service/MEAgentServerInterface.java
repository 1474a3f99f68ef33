package com.calvodex.meagent.service;

/**
 * Implemented by the product class named by PROVISIONING_CLASS; called before and after the
 * manifest parser at start-up.
 */
public interface MEAgentServerInterface {

    void preProvisioningService();

    void postProvisioningService();
}
