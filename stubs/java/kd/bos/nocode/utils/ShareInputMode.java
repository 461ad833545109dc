// Stand-in for the platform's enum kd.bos.nocode.utils.ShareInputMode.
package kd.bos.nocode.utils;

public enum ShareInputMode {
    INPUT_ONCE, INPUT_USER_DEFINE
}
