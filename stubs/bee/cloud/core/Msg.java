package bee.cloud.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 替身：bee 框架的消息订阅注解 bee.cloud.core.Msg；BeeMQ 为带它的 Consumer bean 订阅 topic/tag。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Msg {
	String group();

	String topic();

	String tag();

	boolean isBroadcast() default false;
}
