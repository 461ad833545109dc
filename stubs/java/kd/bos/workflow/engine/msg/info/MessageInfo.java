// Stand-in for the platform's class kd.bos.workflow.engine.msg.info.MessageInfo.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
    private final Long id;
    private final String content;

    public MessageInfo(Long id, String content) {
        this.id = id;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MessageInfo{id=" + id + ", content=" + content + "}";
    }
}
