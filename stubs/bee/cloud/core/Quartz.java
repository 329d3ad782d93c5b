package bee.cloud.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身：bee 框架的定时注解 bee.cloud.core.Quartz，值为 cron 表达式；Bee 按它调度 Task bean。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Quartz {
	String value();
}
