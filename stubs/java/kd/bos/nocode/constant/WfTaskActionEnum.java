// Stand-in for the platform's enum kd.bos.nocode.constant.WfTaskActionEnum.
package kd.bos.nocode.constant;

public enum WfTaskActionEnum {
    handle, Reject
}
