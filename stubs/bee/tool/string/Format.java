package bee.tool.string;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 替身：bee 框架的格式工具 bee.tool.string.Format（框架不随本项目发布，只含本项目调用的成员）。
 */
public class Format {

	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		} else if (o instanceof CharSequence) {
			return o.toString().trim().isEmpty();
		} else if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		} else if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean noEmpty(Object o) {
		return !isEmpty(o);
	}

	/** 任意一个为空即为真 */
	public static boolean isEmptys(Object... os) {
		for (Object o : os) {
			if (isEmpty(o)) {
				return true;
			}
		}
		return false;
	}

	public static String[] strToStrArr(String s) {
		return strToStrArr(s, ",");
	}

	public static String[] strToStrArr(String s, String sep) {
		if (isEmpty(s)) {
			return new String[0];
		}
		return Arrays.stream(s.split(sep)).map(String::trim).filter(v -> !v.isEmpty()).toArray(String[]::new);
	}

	public static Set<String> strToSet(String s) {
		return arrToSet(strToStrArr(s));
	}

	public static int strToInt(String s) {
		return (int) strToLong(s);
	}

	public static long strToLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static Set<String> arrToSet(String[] arr) {
		return new LinkedHashSet<>(Arrays.asList(arr));
	}

	public static String arrToStr(String[] arr) {
		return String.join(",", arr);
	}

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
