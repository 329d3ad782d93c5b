package bee.cloud.service.core;

/**
 * 替身：bee 框架的启动项 bee.cloud.service.core.Started，应用启动完成后执行一次 go()。
 */
public interface Started {
	void go();
}
