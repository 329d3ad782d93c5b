package bee.cloud.config;

import org.springframework.core.env.Environment;

import bee.cloud.core.Bee;

/**
 * 替身：bee 框架的配置读取 bee.cloud.config.BConfig，取自 Spring 的配置（application.properties、命令行参数等）。
 */
public class BConfig {

	public static String asText(String key, String def) {
		Environment env = Bee.getBean(Environment.class);
		String value = env == null ? System.getProperty(key) : env.getProperty(key);
		return value == null ? def : value;
	}

	public static int asInt(String key, int def) {
		return Integer.parseInt(asText(key, String.valueOf(def)));
	}
}
