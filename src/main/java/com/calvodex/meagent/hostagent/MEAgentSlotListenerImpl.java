/*
 * Receives slot metadata change callbacks and compares the bean's minute slot count, minute slot
 * reset time and slot expiry interval with the values stored as server metadata params. It writes
 * each one that differs and, only if at least one changed, regenerates and publishes the agent
 * settings JSON. The last bean received is kept in a public field of the shared instance.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.me.as.framework.server.agent.slot.ASAgentSlotMetaInfoModifiedListener;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentSlotListenerImpl implements ASAgentSlotMetaInfoModifiedListener {

    private final Logger logger = MELoggerHandler.getMeHostAgentLogger();

    public static final MEAgentSlotListenerImpl SLOTLISTENERIMPL = new MEAgentSlotListenerImpl();

    /**
     * The last bean received.
     */
    public ASAgentSlotInfoBean slotInfoBean = null;

    @Override
    public void metadataInfoModified(ASAgentSlotInfoBean slotInfobean) throws Exception {
        // The comparison writes any changed values before it returns, so they are stored before
        // the settings JSON is regenerated.
        boolean slotSettingStatus = compareChangeInSlotSettings(slotInfobean);
        logger.log(Level.INFO, "Exiting metadataInfoModified method {0}", slotSettingStatus);
        if (slotSettingStatus) {
            logger.log(Level.INFO, "ASAgent Slot Info updated. Regenerating server-provisioning json to update slot info");
            MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(null);
            logger.log(Level.INFO, "Agent Slot info updated for all customers");
        }
    }

    /*This method compares new slot details provided with the one in database.
      If there is a change in slot-info then returns true else false*/
    private boolean compareChangeInSlotSettings(ASAgentSlotInfoBean bean) {
        boolean flag=false;
        logger.log(Level.INFO,"inside compareChangeInSlotSettings method");
        // Recorded before comparing, so the field holds the latest bean even when nothing changed.
        slotInfoBean = bean;
        logger.log(Level.INFO,"Slot info bean set in MEAgentSlotListenerImpl");
        // All three stored values are read before any write.
        String refreshIntFromDB = MEAgentServerDataProvider.getInstance().getServerMetadataParams("REFRESH_INTERVAL");
        String policyResetTimeFromDB = MEAgentServerDataProvider.getInstance().getServerMetadataParams("LAST_POLICY_RESET_TIME");
        String expiryIntervalFromDB = MEAgentServerDataProvider.getInstance().getServerMetadataParams("SLOT_EXPIRY_INTERVAL");
        // A missing stored value counts as a change. For example, stored "5" against a count of 10
        // stores "10" and sets the flag, while stored "10" against 10 writes nothing. A stored
        // value that is not an integer makes parseInt throw out of metadataInfoModified.
        if((refreshIntFromDB == null || slotInfoBean.getMinuteSlotCount() != Integer.parseInt(refreshIntFromDB))){
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("REFRESH_INTERVAL", String.valueOf(bean.getMinuteSlotCount()));
            flag=true;
        }
        // Each check runs on its own, with no early return, so every changed value is written in
        // the same call.
        if((policyResetTimeFromDB == null || slotInfoBean.getMinuteSlotResetTime() != Integer.parseInt(policyResetTimeFromDB))){
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("LAST_POLICY_RESET_TIME", String.valueOf(bean.getMinuteSlotResetTime()));
            flag=true;
        }
        if((expiryIntervalFromDB == null || slotInfoBean.getSlotExpiryInterval() != Integer.parseInt(expiryIntervalFromDB))){
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("SLOT_EXPIRY_INTERVAL", String.valueOf(bean.getSlotExpiryInterval()));
            flag=true;
        }
        return flag;
    }

}
