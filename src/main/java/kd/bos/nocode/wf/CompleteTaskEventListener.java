/*
 * Reacts to a business event by pulling a numeric taskId out of the event's raw source text. It
 * then marks that task as "completed" in the no-code cache under the key "TASK_COMPLETE" plus the
 * id, with 300 as the cache call's third argument.
 */
package kd.bos.nocode.wf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.cache.NoCodeCacheService;

public class CompleteTaskEventListener implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(CompleteTaskEventListener.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("流程结束-回调我了");
        String variables = evt.getVariables();
        logger.info("variables" + variables);

        // The cast assumes every event that reaches this listener is a JsonEvent; any other
        // KDBizEvent subtype throws ClassCastException here.
        JsonEvent jsonEvent = (JsonEvent) evt;
        String source = jsonEvent.getSource();
        // Matches only unquoted digits directly after "taskId":, so {"taskId":123} yields 123,
        // while "taskId":"123" or "taskId": 123 match nothing.
        String regex = "\"taskId\":(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);

        // Only the first match is used; with no match the event is ignored and nothing is cached.
        if (matcher.find()) {
            String taskId = matcher.group(1);
            logger.info("流程回调taskId" + taskId);
            //cache中存放
            NoCodeCacheService.getInstance().put("TASK_COMPLETE" + taskId, "completed", 300);
        }

        return null;
    }
}
