// Stand-in for the platform's class kd.bos.form.control.events.TabSelectEvent.
package kd.bos.form.control.events;

public class TabSelectEvent {
}
