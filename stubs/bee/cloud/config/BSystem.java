package bee.cloud.config;

/**
 * 替身：bee 框架的系统配置 bee.cloud.config.BSystem，参数为 "键:默认值"。
 */
public class BSystem {

	public static String get(String keyAndDefault) {
		int index = keyAndDefault.indexOf(':');
		if (index < 0) {
			return BConfig.asText(keyAndDefault, null);
		}
		return BConfig.asText(keyAndDefault.substring(0, index), keyAndDefault.substring(index + 1));
	}
}
