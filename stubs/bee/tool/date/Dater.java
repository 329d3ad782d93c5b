package bee.tool.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import bee.tool.err.BeeException;

/**
 * 替身：bee 框架的日期工具 bee.tool.date.Dater（只含本项目调用的成员）。
 */
public class Dater {
	private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
	private final Calendar calendar = Calendar.getInstance();

	protected Dater() {
	}

	public static Dater instence(Date date) {
		Dater dater = new Dater();
		dater.calendar.setTime(date);
		return dater;
	}

	/** 日期文本或毫秒数 */
	public static Dater instence(String date) {
		if (date.trim().matches("\\d+")) {
			return instence(new Date(Long.parseLong(date.trim())));
		}
		for (String pattern : PATTERNS) {
			try {
				return instence(new SimpleDateFormat(pattern).parse(date.trim()));
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		throw new BeeException("日期格式不对：{}", date);
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public Calendar getCalendar() {
		return calendar;
	}
}
