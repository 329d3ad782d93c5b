package bee.cloud.service.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身：bee 框架的接口文档注解 bee.cloud.service.core.annotation.API。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface API {
	String title();

	String memo() default "";

	ApiParam[] param() default {};
}
