// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

public class InParam {
    public String number;
    public String value;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
