package bee.cloud.ri.mq;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

import bee.cloud.core.Bee;
import bee.cloud.core.Msg;
import bee.tool.Tool;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;

/**
 * 替身：bee 框架的消息队列 bee.cloud.ri.mq.BeeMQ，用 Redis 的发布/订阅实现：
 * 频道为 mq:{topic}:{tag}，连在同一个 Redis 上的各服务器都能收到（广播）。
 */
public class BeeMQ implements DisposableBean {
	private final BinaryJedisPubSub subscriber = new BinaryJedisPubSub() {
		@Override
		public void onMessage(byte[] channel, byte[] message) {
			Consumer consumer = consumers.get(new String(channel, StandardCharsets.UTF_8));
			try {
				consumer.message(new MsgBody(message));
			} catch (Exception e) {
				Tool.Log.error("消息处理失败！", e);
			}
		}

		@Override
		public void onSubscribe(byte[] channel, int count) {
			subscribed.countDown();
		}
	};
	private final Map<String, Consumer> consumers = new HashMap<>();
	private final CountDownLatch subscribed = new CountDownLatch(1);

	private static String channel(String topic, String tag) {
		return "mq:" + topic + ":" + tag;
	}

	public void send(DataBody body) {
		try (Jedis jedis = Bee.pool().getResource()) {
			jedis.publish(channel(body.getTopic(), body.getTag()).getBytes(StandardCharsets.UTF_8), body.getBody());
		}
	}

	/** 订阅所有带 @Msg 的消费者，订阅生效后返回 */
	public void subscribe(ApplicationContext context) {
		context.getBeansWithAnnotation(Msg.class).values().forEach(bean -> {
			Msg msg = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), Msg.class);
			String topic = context.getEnvironment().resolvePlaceholders(msg.topic());
			consumers.put(channel(topic, context.getEnvironment().resolvePlaceholders(msg.tag())), (Consumer) bean);
		});
		if (consumers.isEmpty()) {
			return;
		}
		byte[][] channels = consumers.keySet().stream().map(c -> c.getBytes(StandardCharsets.UTF_8)).toArray(byte[][]::new);
		Thread thread = new Thread(() -> {
			try (Jedis jedis = Bee.pool().getResource()) {
				jedis.subscribe(subscriber, channels);
			}
		}, "bee-mq");
		thread.setDaemon(true);
		thread.start();
		try {
			subscribed.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void destroy() {
		if (subscriber.isSubscribed()) {
			subscriber.unsubscribe();
		}
	}
}
