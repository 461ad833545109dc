// Stand-in for the platform's enum kd.bos.nocode.constant.MessageType.
package kd.bos.nocode.constant;

public enum MessageType {
    WF_TO_HANDLED_TASK, WF_MESSAGE_NODE
}
