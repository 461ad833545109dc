// Stand-in for the platform's class kd.bos.properties.AbstractPropertyReader.
package kd.bos.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class AbstractPropertyReader {
    private Properties properties;

    protected abstract String getConfigFileName();

    protected abstract ClassLoader getClassLoader();

    /** The key's value in the subclass's properties file, read once through the subclass's class loader; null when absent. */
    public String getProperty(String key) {
        if (properties == null) {
            Properties loaded = new Properties();
            try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
                if (in != null) {
                    loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(getConfigFileName(), e);
            }
            properties = loaded;
        }
        return properties.getProperty(key);
    }
}
