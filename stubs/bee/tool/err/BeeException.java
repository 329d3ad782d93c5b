package bee.tool.err;

import org.slf4j.helpers.MessageFormatter;

/**
 * 替身：bee 框架的业务异常 bee.tool.err.BeeException，消息中的 {} 依次替换为参数。
 */
public class BeeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private int code;

	public BeeException(String message, Object... args) {
		super(MessageFormatter.arrayFormat(message, args).getMessage());
	}

	public BeeException setCode(int code) {
		this.code = code;
		return this;
	}

	public int getCode() {
		return code;
	}
}
