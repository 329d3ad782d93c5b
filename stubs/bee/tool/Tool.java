package bee.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import bee.tool.err.BeeException;

/**
 * 替身：bee 框架的工具集 bee.tool.Tool（框架不随本项目发布，只含本项目调用的成员）。
 */
public final class Tool {
	private static final AtomicLong SEQ = new AtomicLong();

	public static boolean isEmpty(Object o) {
		return Format.isEmpty(o);
	}

	public static boolean noEmpty(Object o) {
		return Format.noEmpty(o);
	}

	/** 全部不为空才为真 */
	public static boolean noEmptys(Object... os) {
		return !Format.isEmptys(os);
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** 19位数字的唯一ID：毫秒数后接6位序号 */
	public static long getLUID() {
		return System.currentTimeMillis() * 1000000L + SEQ.incrementAndGet() % 1000000L;
	}

	public static class Format extends bee.tool.string.Format {
	}

	public static class Dater extends bee.tool.date.Dater {
	}

	public static class Value {
		/** 取第一个不为空的值 */
		@SafeVarargs
		public static <T> T toSingle(T... values) {
			for (T value : values) {
				if (Format.noEmpty(value)) {
					return value;
				}
			}
			return null;
		}
	}

	public static class Log {
		private static final Logger LOG = LoggerFactory.getLogger("bee");

		public static void info(String message, Object... args) {
			LOG.info(message, args);
		}

		public static void warn(String message) {
			LOG.warn(message);
		}

		public static void error(String message) {
			LOG.error(message);
		}

		public static void error(Throwable e) {
			LOG.error(e.getMessage(), e);
		}

		public static void error(String message, Throwable e) {
			LOG.error(message, e);
		}
	}

	public static class Json {
		public static final ObjectMapper MAPPER = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)
				.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		public static <T> T readValue(byte[] json, Class<T> cls) {
			try {
				return MAPPER.readValue(json, cls);
			} catch (Exception e) {
				throw new BeeException("JSON解析失败：{}", e.getMessage());
			}
		}

		public static <T> T readValue(String json, Class<T> cls) {
			return readValue(json.getBytes(StandardCharsets.UTF_8), cls);
		}

		/** 不是JSON时返回null */
		public static JsonNode readTree(String json) {
			try {
				return MAPPER.readTree(json);
			} catch (Exception e) {
				return null;
			}
		}

		public static String objToJsonString(Object obj) {
			try {
				return MAPPER.writeValueAsString(obj);
			} catch (Exception e) {
				throw new BeeException("JSON转换失败：{}", e.getMessage());
			}
		}
	}

	public static class MD5 {
		public static String encode(String text) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					sb.append(String.format("%02x", b));
				}
				return sb.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new BeeException(e.getMessage());
			}
		}
	}
}
