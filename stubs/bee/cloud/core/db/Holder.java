package bee.cloud.core.db;

import bee.cloud.core.Bee;

/**
 * 替身：bee 框架的 bean 持有者 bee.cloud.core.db.Holder。
 */
public class Holder {
	private static final Holder SELF = new Holder();

	public static Holder self() {
		return SELF;
	}

	/** 没有该 bean 时返回 null */
	public <T> T getBean(Class<T> cls) {
		return Bee.getBean(cls);
	}
}
