// Stand-in for the platform's enum kd.bos.nocode.utils.FuncPermItemEnum.
package kd.bos.nocode.utils;

public enum FuncPermItemEnum {
    view, input, edit, delete
}
