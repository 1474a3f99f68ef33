/*
 * Handles one queued application-agent status message. It parses the JSON body and maps each entry
 * of application_agent_status_details to a MEApplicationAgentComponentStatus. If any status
 * listeners are registered, it hands them the list, then stores the list against the resource's
 * serial number through MEApplicationAgentStatusUpdator. The timing of each message is written as
 * one padded row to the MEQueueOneLineLogger log.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

import com.calvodex.meagent.deviceregistration.ResourceDataPopulator;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.util.payload.MEAgentRequestPayloadProcessor;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueDataProcessor;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEApplicationAgentStatusProcessor extends ASQueueDataProcessor {

	private final Logger appAgentProcessorLogger = MELoggerHandler.getMEApplicationAgentStatusProcessor();
	private final Logger oneLineQueueLogger = Logger.getLogger("MEQueueOneLineLogger");
	
	public MEApplicationAgentStatusProcessor() {}
	
	@Override
	public void processData(ASQueueData qData) {
		// SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent queue
		// threads from sharing one.
		DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		appAgentProcessorLogger.log(Level.INFO, "Queue Data received @ "+System.currentTimeMillis()+" by "+Thread.currentThread().getName());
		Long startTime = System.currentTimeMillis();
		// The queue data is read through toString, so it must be the text of a JSON object;
		// otherwise the constructor throws before any timing row is logged.
		JSONObject queueDataJsonObject = new JSONObject(qData.queueData.toString());
		appAgentProcessorLogger.log(Level.INFO, "ME Application Status Update for resource ID {0}", queueDataJsonObject.opt("me_resource_UUID"));


		MEAgentRequestPayloadProcessor requestPayloadProcessor = new MEAgentRequestPayloadProcessor();
		// A parse failure is only logged; the lines below still read the data and me_resource_id
		// fields.
		try {
			requestPayloadProcessor.parseAgentRequestData(queueDataJsonObject);
		} catch (Exception e) {
			appAgentProcessorLogger.log(Level.SEVERE, "Exception when creating json\n", e);
		}
		JSONObject queueData = requestPayloadProcessor.data;
		String me_resource_UUID = requestPayloadProcessor.me_resource_id;

		// This call sits outside the try, so a missing key makes getJSONArray throw JSONException
		// out of processData, and the timing row is skipped.
		JSONArray componentArray = queueData.getJSONArray("application_agent_status_details");
		// One failing entry, lookup or update lands in the catch below, dropping the whole
		// message's update while the timing row is still written.
		try {
			List<MEApplicationAgentComponentStatus> meApplAgentCompStat = new ArrayList<>();

			// An empty array yields an empty list, which is still dispatched and stored.
			for (int i = 0; i < componentArray.length(); i++) {
				MEApplicationAgentComponentStatus applicationAgentComponentStatus = new MEApplicationAgentComponentStatus();
				applicationAgentComponentStatus.jsonMapper(componentArray.getJSONObject(i));
				meApplAgentCompStat.add(applicationAgentComponentStatus);
			}
			// Each getInstance call builds a new invoker. Listeners run only when a list is
			// registered, while the status update below runs either way.
			if(MEApplicationAgentProcessorInvoker.getInstance().isMEApplicationAgentStatusProcessor()) {
				appAgentProcessorLogger.log(Level.FINE, "Invoking the APplicationTeam listeners in separate thread");
				MEApplicationAgentProcessorInvoker.getInstance().invokeListener(me_resource_UUID,meApplAgentCompStat);
				appAgentProcessorLogger.log(Level.INFO, "INVOKER COMPLETED THE JOB");
			}
			// The UUID is turned into the resource serial number that keys the stored status.
			Long resourcesno = ResourceDataPopulator.getResourceSno(me_resource_UUID);
			MEApplicationAgentStatusUpdator.getInstance().setApplicationAgentStatus(resourcesno, meApplAgentCompStat);

		} catch (Exception e) {
			appAgentProcessorLogger.log(Level.SEVERE, "Exception when mapping json with object\n", e);
		}
		Long endTime = System.currentTimeMillis();
		DecimalFormat df = new DecimalFormat("#.###");
		// The columns are padded to widths of 30, 60, 25, 25 and 15. The duration is in seconds
		// with up to three decimals: a start of 1000 ms and an end of 2345 ms give 1.345, and 1500
		// ms gives 1.5.
		oneLineQueueLogger.log(Level.INFO, "||{0}||{1}||{2}||{3}||{4}||",new Object[]{
				String.format("%-30s",queueName),String.format("%-60s",qData.fileName),String.format("%-25s",simpleDateFormat.format(new Date(startTime))),String.format("%-25s",simpleDateFormat.format(new Date(endTime))),String.format("%-15s",(df.format((endTime-startTime)/1000.0)))});

	}

}
