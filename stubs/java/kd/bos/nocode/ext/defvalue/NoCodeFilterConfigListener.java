// Stand-in for the platform's interface kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener.
package kd.bos.nocode.ext.defvalue;

public interface NoCodeFilterConfigListener {
}
