package bee.tool.err;

/**
 * 替身：bee 框架的警告级业务异常 bee.tool.err.BeeWarn。
 */
public class BeeWarn extends BeeException {
	private static final long serialVersionUID = 1L;

	public BeeWarn(String message, Object... args) {
		super(message, args);
	}
}
