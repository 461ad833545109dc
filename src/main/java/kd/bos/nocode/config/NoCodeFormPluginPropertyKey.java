/*
 * Key names for NoCodeFormPluginProperty.get; nocode_ips is the only one.
 */
package kd.bos.nocode.config;

public interface NoCodeFormPluginPropertyKey {


    String NOCODE_IPS = "nocode_ips";

}
