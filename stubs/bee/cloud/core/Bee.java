package bee.cloud.core;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import bee.cloud.cache.Cache;
import bee.cloud.config.BConfig;
import bee.cloud.core.db.RequestParam;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.service.core.Started;
import bee.tool.err.BeeException;
import bee.tool.timer.Task;
import redis.clients.jedis.JedisPool;

/**
 * 替身：bee 框架的核心 bee.cloud.core.Bee（框架不随本项目发布）。
 * 作为自动配置加载（META-INF/spring.factories）：持有 Spring 上下文，连接 Redis（spring.redis.host/port），
 * 启动后为 @Msg 消费者订阅消息、按 @Quartz 调度 Task、执行 Started，并把 BeeException 以 JSON 返回给 REST 调用者。
 */
@Configuration
@Import(Bee.Errors.class)
public class Bee implements ApplicationContextAware, DisposableBean {
	private static ApplicationContext context;
	private static JedisPool pool;
	private static final Map<String, Cache> caches = new ConcurrentHashMap<>();
	private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}

	/** 没有该 bean 时返回 null */
	public static <T> T getBean(Class<T> cls) {
		return context == null ? null : context.getBeanProvider(cls).getIfAvailable();
	}

	public static synchronized JedisPool pool() {
		if (pool == null) {
			pool = new JedisPool(BConfig.asText("spring.redis.host", "localhost"), BConfig.asInt("spring.redis.port", 6379));
		}
		return pool;
	}

	public static Cache getCache(String name) {
		return caches.computeIfAbsent(name, n -> new Cache(pool()));
	}

	/** 当前HTTP请求的参数、请求头及cookie */
	public static RequestParam getRequestParam() {
		RequestParam param = new RequestParam();
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (!(attributes instanceof ServletRequestAttributes)) {
			return param;
		}
		HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
		request.getParameterMap().forEach((k, v) -> param.put(k, v[0]));
		Collections.list(request.getHeaderNames()).forEach(h -> param.header.put(h, request.getHeader(h)));
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				param.cookie.put(cookie.getName(), cookie.getValue());
			}
		}
		return param;
	}

	@Bean
	public BeeMQ beeMQ() {
		return new BeeMQ();
	}

	@EventListener(ApplicationReadyEvent.class)
	public void started() {
		context.getBean(BeeMQ.class).subscribe(context);
		scheduler.initialize();
		context.getBeansWithAnnotation(Quartz.class).values().forEach(bean -> {
			Quartz quartz = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), Quartz.class);
			scheduler.schedule((Task) bean, new CronTrigger(quartz.value()));
		});
		context.getBeansOfType(Started.class).values().forEach(Started::go);
	}

	@Override
	public void destroy() {
		scheduler.shutdown();
	}

	@RestControllerAdvice
	public static class Errors {
		@ExceptionHandler(BeeException.class)
		public ResponseEntity<Map<String, Object>> onError(BeeException e) {
			int code = e.getCode() > 0 ? e.getCode() : 500;
			return ResponseEntity.status(500).body(Map.of("code", code, "msg", e.getMessage()));
		}
	}
}
