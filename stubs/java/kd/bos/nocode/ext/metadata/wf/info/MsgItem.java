// Stand-in for the platform's class kd.bos.nocode.ext.metadata.wf.info.MsgItem.
package kd.bos.nocode.ext.metadata.wf.info;

public class MsgItem {
    public boolean check;
    public String content;

    public boolean isCheck() {
        return check;
    }

    public String getContent() {
        return content;
    }
}
