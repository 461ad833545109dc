// Stand-in for the platform's interface kd.bos.dataentity.metadata.IDataEntityProperty.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    default Object getParent() {
        return null;
    }

    default Object getCustomProperty(String key) {
        return null;
    }
}
