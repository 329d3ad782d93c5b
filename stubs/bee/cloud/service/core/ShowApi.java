package bee.cloud.service.core;

/**
 * 替身：bee 框架的接口文档基类 bee.cloud.service.core.ShowApi，isShow() 决定接口是否在文档中显示。
 */
public abstract class ShowApi {
	public abstract boolean isShow();
}
