// Stand-in for the host server that loads this framework: sets the server info, then runs the
// commands given on its command line, in order, as the host would:
//   schedule <task class>                                  the scheduler runs the task
//   tenant <name> <type>                                   the product adds a tenant
//   queue <processor class> <queue name> <json file>       the queue hands a file to its processor
//   slot <count> <reset time> <expiry>                     the slot provider announces new settings
//   invoke <class> <static method>                         the upgrade tool calls a static method
// An exception from one command is logged and the next command runs.
package com.me.as.framework.server;

import com.calvodex.meagent.tenant.METenantDataProvider;
import com.calvodex.meagent.util.MEPEUtils;
import com.me.as.framework.server.agent.slot.ASAgentSlotProvider;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;
import com.me.as.framework.server.queue.ASQueueData;
import com.me.as.framework.server.queue.ASQueueDataProcessor;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASServerMain {

    private static final Logger LOGGER = Logger.getLogger(ASServerMain.class.getName());

    public static void main(String[] args) {
        MEPEUtils serverInfo = MEPEUtils.getInstance();
        serverInfo.setProtocol("https");
        serverInfo.setHttpPort("8080");
        serverInfo.setHttpsPort("8443");
        serverInfo.setServerHostName("localhost");
        serverInfo.setServerFlatName("localhost");
        int i = 0;
        while (i < args.length) {
            String command = args[i];
            int count = command.equals("schedule") ? 1 : command.equals("queue") || command.equals("slot") ? 3 : 2;
            String[] a = Arrays.copyOfRange(args, i + 1, Math.min(args.length, i + 1 + count));
            i += 1 + count;
            try {
                switch (command) {
                    case "schedule":
                        ((ASSchedulerExecutionInterface) newInstance(a[0])).executeTask(new Properties());
                        break;
                    case "tenant":
                        LOGGER.info("Tenant " + a[0] + " added with UUID " + METenantDataProvider.getInstance().addMETenant(a[0], a[1]));
                        break;
                    case "queue":
                        ASQueueDataProcessor processor = (ASQueueDataProcessor) newInstance(a[0]);
                        processor.queueName = a[1];
                        ASQueueData queueData = new ASQueueData();
                        queueData.fileName = a[2];
                        queueData.queueData = Files.readString(Path.of(a[2]));
                        processor.processData(queueData);
                        break;
                    case "slot":
                        ASAgentSlotProvider.getInstance().slotInfoModified(new ASAgentSlotInfoBean(
                                Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])));
                        break;
                    case "invoke":
                        Class.forName(a[0]).getMethod(a[1]).invoke(null);
                        break;
                    default:
                        LOGGER.warning("Unknown command: " + command);
                        i -= count;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Command " + command + " failed", e);
            }
        }
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
