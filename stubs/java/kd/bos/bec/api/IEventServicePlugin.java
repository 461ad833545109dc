// Stand-in for the platform's interface kd.bos.bec.api.IEventServicePlugin.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
