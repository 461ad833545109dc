// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

/** The micro-service a node calls; the version goes up each time a new one is published. */
public class AutoService {
    public String methodName;
    public int version;

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
