/*
 * Reads and writes name/value parameters in the MeServerMetadataParams table through one shared
 * instance. getParamDo runs the select by PARAM_NAME that both the read path and the write path
 * use, and getServerMetadataParams only forwards to getSingleServerMetadataParams. Reads return
 * null both when the row is missing and when the query fails. Writes log failures and do not
 * throw, so callers cannot tell a failure from an absent value.
 */
package com.calvodex.meagent.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server parameters kept in MeServerMetadataParams.
 */
public class MEAgentServerDataProvider {

    private static final MEAgentServerDataProvider INSTANCE = new MEAgentServerDataProvider();
    private final Logger logger = MELoggerHandler.getServerLogger();

    public static MEAgentServerDataProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Callers check getFirstRow for null to tell whether the parameter is stored.
     */
    private DataObject getParamDo(String paramName) throws Exception {
        SelectQuery paramQuery = new SelectQueryImpl(Table.getTable("MeServerMetadataParams"));
        paramQuery.addSelectColumn(new Column(null, "*"));
        // Compares PARAM_NAME with the given name using the comparator code 0 of the query
        // library.
        paramQuery.setCriteria(new Criteria(Column.getColumn("MeServerMetadataParams", "PARAM_NAME"), paramName, 0));
        return ASApiFactoryProvider.getPersistenceAPI().getPersistence().get(paramQuery);
    }

    /**
     * The value of the param, or null when it is not stored.
     */
    public String getSingleServerMetadataParams(String paramName) {
        try {
            Row paramRow = getParamDo(paramName).getFirstRow("MeServerMetadataParams");
            // A stored value that is not a String makes the cast throw, and the catch below turns
            // that into null.
            return paramRow == null ? null : (String) paramRow.get("PARAM_VALUE");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Caught exception while reading server param " + paramName, e);
            return null;
        }
    }

    public String getServerMetadataParams(String paramName) {
        return getSingleServerMetadataParams(paramName);
    }

    /**
     * Works as an upsert: a missing row is added to the fetched DataObject and an existing one is
     * changed in place. A single persistence.update call then writes either case.
     */
    public void addorUpdateMetadataParams(String paramName, String paramValue) {
        try {
            DataObject paramDo = getParamDo(paramName);
            Row paramRow = paramDo.getFirstRow("MeServerMetadataParams");
            if (paramRow == null) {
                paramRow = new Row("MeServerMetadataParams");
                paramRow.set("PARAM_NAME", paramName);
                paramRow.set("PARAM_VALUE", paramValue);
                paramDo.addRow(paramRow);
            } else {
                paramRow.set("PARAM_VALUE", paramValue);
                paramDo.updateRow(paramRow);
            }
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
            persistence.update(paramDo);
        } catch (Exception e) {
            // The failure is logged and swallowed, so the caller is not told the value was not
            // stored.
            logger.log(Level.SEVERE, "Caught exception while storing server param " + paramName, e);
        }
    }
}
