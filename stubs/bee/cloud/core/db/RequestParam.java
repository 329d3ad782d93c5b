package bee.cloud.core.db;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import bee.tool.Tool;

/**
 * 替身：bee 框架的请求参数 bee.cloud.core.db.RequestParam：参数、请求头（不分大小写）和 cookie。
 */
public class RequestParam {
	public final Map<String, String> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public final Map<String, String> cookie = new HashMap<>();
	private final Map<String, String> params = new LinkedHashMap<>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	public String getHeader(String key) {
		return header.get(key);
	}

	public String asText(String key) {
		return params.get(key);
	}

	public String asText(String key, String def) {
		return isEmpty(key) ? def : params.get(key);
	}

	public boolean asBoolean(String key, boolean def) {
		return isEmpty(key) ? def : Boolean.parseBoolean(params.get(key).trim());
	}

	public int asInt(String key, int def) {
		return isEmpty(key) ? def : Tool.Format.strToInt(params.get(key));
	}

	public boolean isEmpty(String key) {
		return Tool.isEmpty(params.get(key));
	}

	public Map<String, String> toMap() {
		return new HashMap<>(params);
	}
}
