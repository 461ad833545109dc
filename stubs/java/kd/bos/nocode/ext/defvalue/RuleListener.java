// Stand-in for the platform's interface kd.bos.nocode.ext.defvalue.RuleListener.
package kd.bos.nocode.ext.defvalue;

public interface RuleListener {
}
