// Stand-in for the platform's class kd.bos.dataentity.serialization.DcJsonSerializer.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelType;

import java.util.List;
import java.util.Map;

/** Rebuilds the domain model from its JSON map (the only use in the project). */
public class DcJsonSerializer {
    private final Binder binder = new Binder();

    public DcJsonSerializer(List<IDataEntityType> types) {
    }

    public Binder getBinder() {
        return binder;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object reference) {
        return new DomainModelType(map);
    }

    public static class Binder {
        private String lcId;

        public void setLCId(String lcId) {
            this.lcId = lcId;
        }
    }
}
