package bee.cloud.engine.config.sqlmap;

/**
 * 替身：bee 框架的参数类型 bee.cloud.engine.config.sqlmap.QEnum。
 */
public class QEnum {
	public enum QType {
		STRING, BOOLEAN, INTEGER, DATE
	}
}
