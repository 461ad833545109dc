// Stand-in for the platform's class kd.bos.bec.model.KDBizEvent.
package kd.bos.bec.model;

public class KDBizEvent {
    private final Long eventId;
    private final String source;
    private final String variables;

    public KDBizEvent(Long eventId, String source, String variables) {
        this.eventId = eventId;
        this.source = source;
        this.variables = variables;
    }

    public Long getEventId() {
        return eventId;
    }

    public String getSource() {
        return source;
    }

    public String getVariables() {
        return variables;
    }
}
