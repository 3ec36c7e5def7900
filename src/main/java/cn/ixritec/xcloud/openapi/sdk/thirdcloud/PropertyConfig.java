/*
 * Loads a properties file once, at construction, through the given class's class loader, and
 * answers key lookups from it.
 */
package cn.ixritec.xcloud.openapi.sdk.thirdcloud;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 从classpath读取的properties配置，文件或键不存在时取值为null
 */
public class PropertyConfig {
    private Properties properties = new Properties();

    public PropertyConfig(String fileName, Class<?> clazz) {
        InputStream in = clazz.getClassLoader().getResourceAsStream(fileName);
        // A file that isn't on the classpath leaves the Properties empty, so every lookup gives
        // null instead of failing.
        if (in == null) {
            return;
        }
        try {
            properties.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
