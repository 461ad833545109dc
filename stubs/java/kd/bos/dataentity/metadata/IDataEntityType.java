// Stand-in for the platform's interface kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {
}
