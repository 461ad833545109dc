// Stand-in for the platform's interface kd.bos.nocode.ext.defvalue.NoCodeFilterConfigListener.
package kd.bos.nocode.ext.defvalue;

public interface NoCodeFilterConfigListener {
    void getFilterItemLook(NoCodeFilterConfigEvent arg);

    void listconfig(NoCodeFilterConfigEvent arg);

    void listTreeConfig(NoCodeFilterConfigEvent arg);
}
