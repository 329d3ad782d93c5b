package bee.cloud.service.core.result;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 替身：bee 框架的接口返回值 bee.cloud.service.core.result.Results，以 JSON 返回：{"code":200,"data":...}。
 */
public class Results {
	private int code = 200;
	private Object data;

	public void succeed(Object data) {
		this.data = data;
	}

	/** 以键值放入 data */
	@SuppressWarnings("unchecked")
	public void put(String key, Object value) {
		if (!(data instanceof Map)) {
			data = new LinkedHashMap<String, Object>();
		}
		((Map<String, Object>) data).put(key, value);
	}

	public int getCode() {
		return code;
	}

	public Object getData() {
		return data;
	}
}
