/*
 * Records the BUILD_NUMBER from the loaded server properties in MeAgentBuildHistory together with
 * the current time. A row is inserted only when none with that number exists, so running it at
 * every start adds at most one row per build. When isEmptyString reports the value empty, it logs
 * a warning and writes nothing.
 */
package com.calvodex.meagent.service.startup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.util.MEApplicationUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records each BUILD_NUMBER of mefw-server.conf in MeAgentBuildHistory, once.
 */
public class MEAgentBuildHistory {

    private final Logger logger = MELoggerHandler.getServerLogger();

    public static final MEAgentBuildHistory INSTANCE = new MEAgentBuildHistory();

    public void readAndUpdateBuildVersion() throws Exception {
        String buildNumber = MEAgentServerConstants.getInstance().properties.getProperty("BUILD_NUMBER");
        if (MEApplicationUtil.isEmptyString(buildNumber)) {
            logger.log(Level.WARNING, "BUILD_NUMBER is not set in mefw-server.conf");
            return;
        }
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
        SelectQuery buildQuery = new SelectQueryImpl(Table.getTable("MeAgentBuildHistory"));
        buildQuery.addSelectColumn(new Column(null, "*"));
        // Both the lookup and the insert use the trimmed value, so " 123 " and "123" count as the
        // same build.
        buildQuery.setCriteria(new Criteria(Column.getColumn("MeAgentBuildHistory", "BUILD_NUMBER"), buildNumber.trim(), 0));
        DataObject buildDo = persistence.get(buildQuery);
        // An empty result means this build has not been recorded yet.
        if (buildDo.isEmpty()) {
            Row buildRow = new Row("MeAgentBuildHistory");
            buildRow.set("BUILD_NUMBER", buildNumber.trim());
            // UPDATED_TIME holds epoch milliseconds at the time of this insert, not the time of
            // the build itself.
            buildRow.set("UPDATED_TIME", System.currentTimeMillis());
            buildDo.addRow(buildRow);
            // add inserts the one new row held by the otherwise empty DataObject.
            persistence.add(buildDo);
            logger.log(Level.INFO, "ME Agent build {0} recorded", buildNumber);
        }
    }
}
