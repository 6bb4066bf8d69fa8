/*
 * Stand-in for the host platform's PropertiesUtil (bap.util), which is not part of this plug-in.
 * Loads a properties file from the classpath.
 */
package bap.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PropertiesUtil {

    /**
     * @return the file's properties; empty when the file is not on the classpath
     */
    public static Properties getProperties(String name) {
        Properties properties = new Properties();
        try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
