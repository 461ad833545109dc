// Stand-in for the platform's class kd.bos.bec.model.JsonEvent.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {
    public JsonEvent(Long eventId, String source, String variables) {
        super(eventId, source, variables);
    }
}
