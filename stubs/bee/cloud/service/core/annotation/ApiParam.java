package bee.cloud.service.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import bee.cloud.engine.config.sqlmap.QEnum;

/**
 * 替身：bee 框架的接口参数注解 bee.cloud.service.core.annotation.ApiParam（可重复）。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(ApiParam.List.class)
public @interface ApiParam {
	String name();

	String title();

	String memo() default "";

	boolean required() default false;

	QEnum.QType type() default QEnum.QType.STRING;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface List {
		ApiParam[] value();
	}
}
