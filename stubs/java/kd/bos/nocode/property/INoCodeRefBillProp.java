// Stand-in for the platform's interface kd.bos.nocode.property.INoCodeRefBillProp.
package kd.bos.nocode.property;

public interface INoCodeRefBillProp {
    String getRefTableKey();
}
