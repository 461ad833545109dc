/*
 * Reads values by key from bos-nocode-formplugin_config.properties, located through this class's
 * own class loader, using one eagerly created shared instance behind the static get method.
 */
package kd.bos.nocode.config;

import kd.bos.properties.AbstractPropertyReader;

public class NoCodeFormPluginProperty extends AbstractPropertyReader {

    private static final NoCodeFormPluginProperty INSTANCE = new NoCodeFormPluginProperty();

    @Override
    protected String getConfigFileName() {
        return "bos-nocode-formplugin_config.properties";
    }

    @Override
    protected ClassLoader getClassLoader() {
        return NoCodeFormPluginProperty.class.getClassLoader();
    }

    public static String get(String key) {
        return INSTANCE.getProperty(key);
    }
}
