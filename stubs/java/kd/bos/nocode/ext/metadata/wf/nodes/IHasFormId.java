// Stand-in for the platform's interface kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId.
package kd.bos.nocode.ext.metadata.wf.nodes;

public interface IHasFormId {
    String getTargetFormId();
}
