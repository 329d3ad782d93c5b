package bee.cloud.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import bee.tool.Tool;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * 替身：bee 框架的缓存 bee.cloud.cache.Cache，直接读写真实的 Redis（Jedis）。
 * bean 按其 JSON 属性名（User、Group 为下划线命名）存为 hash，只存不为空的简单值。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Cache {
	private final JedisPool pool;

	public Cache(JedisPool pool) {
		this.pool = pool;
	}

	private <T> T run(Function<Jedis, T> command) {
		try (Jedis jedis = pool.getResource()) {
			return command.apply(jedis);
		}
	}

	public void set(String key, String value) {
		run(j -> j.set(key, value));
	}

	public void set(String key, String value, long seconds) {
		run(j -> j.setex(key, seconds, value));
	}

	public String get(String key) {
		return run(j -> j.get(key));
	}

	public void del(String key) {
		run(j -> j.del(key));
	}

	public void del(Set<String> keys) {
		if (!keys.isEmpty()) {
			run(j -> j.del(keys.toArray(new String[0])));
		}
	}

	/** 按模式删除 */
	public void dels(String pattern) {
		del(keys(pattern));
	}

	public boolean exists(String key) {
		return run(j -> j.exists(key));
	}

	public void expire(String key, long seconds) {
		run(j -> j.expire(key, seconds));
	}

	public Set<String> keys(String pattern) {
		return run(j -> j.keys(pattern));
	}

	/** 按键名排序后从第start个起取count个，游标为下一个位置，取完为0 */
	public Scan<Set<String>> keys(String pattern, int start, int count) {
		List<String> all = new ArrayList<>(new TreeSet<>(keys(pattern)));
		int end = Math.min(all.size(), start + count);
		Set<String> page = start < end ? new HashSet<>(all.subList(start, end)) : new HashSet<>();
		return new Scan<>(end < all.size() ? end : 0, page);
	}

	public Map<String, String> gets(Set<String> keys) {
		List<String> keyList = new ArrayList<>(keys);
		List<String> values = keyList.isEmpty() ? new ArrayList<>() : run(j -> j.mget(keyList.toArray(new String[0])));
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < keyList.size(); i++) {
			if (values.get(i) != null) {
				map.put(keyList.get(i), values.get(i));
			}
		}
		return map;
	}

	public String hget(String key, String field) {
		return run(j -> j.hget(key, field));
	}

	public void hset(String key, String field, String value) {
		run(j -> j.hset(key, field, value));
	}

	public void hset(String key, Map<String, String> map) {
		Map<String, String> values = new HashMap<>();
		map.forEach((k, v) -> {
			if (v != null) {
				values.put(k, v);
			}
		});
		if (!values.isEmpty()) {
			run(j -> j.hset(key, values));
		}
	}

	public void hset(String key, Object bean) {
		Map<String, Object> map = Tool.Json.MAPPER.convertValue(bean, Map.class);
		Map<String, String> values = new HashMap<>();
		map.forEach((k, v) -> {
			if (Tool.noEmpty(v) && !(v instanceof Map) && !(v instanceof List)) {
				values.put(k, v.toString());
			}
		});
		hset(key, values);
	}

	public Map<String, String> hgetAll(String key) {
		return run(j -> j.hgetAll(key));
	}

	public Map<String, String> hgets(String key) {
		return hgetAll(key);
	}

	/** 多个hash，不存在的不返回 */
	public Map<String, Map<String, String>> hgets(Set<String> keys) {
		Map<String, Map<String, String>> maps = new HashMap<>();
		for (String key : keys) {
			Map<String, String> map = hgetAll(key);
			if (!map.isEmpty()) {
				maps.put(key, map);
			}
		}
		return maps;
	}

	public Map<String, String> hgets(String key, Set<String> fields) {
		List<String> fieldList = new ArrayList<>(fields);
		List<String> values = fieldList.isEmpty() ? new ArrayList<>() : run(j -> j.hmget(key, fieldList.toArray(new String[0])));
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < fieldList.size(); i++) {
			if (values.get(i) != null) {
				map.put(fieldList.get(i), values.get(i));
			}
		}
		return map;
	}

	public Scan<Map<String, String>> hgets(String key, long cursor, int count) {
		ScanResult<Map.Entry<String, String>> result = run(j -> j.hscan(key, String.valueOf(cursor), new ScanParams().count(count)));
		Map<String, String> map = new HashMap<>();
		result.getResult().forEach(e -> map.put(e.getKey(), e.getValue()));
		return new Scan<>(Long.parseLong(result.getCursor()), map);
	}

	/** 不给字段时删除整个hash */
	public void hdel(String key, String... fields) {
		if (fields.length == 0) {
			del(key);
		} else {
			run(j -> j.hdel(key, fields));
		}
	}

	public void hdel(String key, Set<String> fields) {
		if (!fields.isEmpty()) {
			hdel(key, fields.toArray(new String[0]));
		}
	}

	public RSet getRSet(String key) {
		return new RSet(key);
	}

	public Stack getStack(String key) {
		return new Stack(key);
	}

	/** Redis 集合 */
	public class RSet {
		private final String key;

		RSet(String key) {
			this.key = key;
		}

		public void add(String... values) {
			if (values.length > 0) {
				run(j -> j.sadd(key, values));
			}
		}

		public void add(Set<String> values) {
			add(values.toArray(new String[0]));
		}

		public void rem(String... values) {
			if (values.length > 0) {
				run(j -> j.srem(key, values));
			}
		}

		public void rem(Set<String> values) {
			rem(values.toArray(new String[0]));
		}

		public boolean has(String value) {
			return run(j -> j.sismember(key, value));
		}

		public Set<String> get() {
			return run(j -> j.smembers(key));
		}
	}

	/** Redis 列表，新的在前 */
	public class Stack {
		private final String key;

		Stack(String key) {
			this.key = key;
		}

		public void lpush(String value) {
			run(j -> j.lpush(key, value));
		}

		public List<String> lrange() {
			return lrange(0, -1);
		}

		public List<String> lrange(long start, long end) {
			return run(j -> j.lrange(key, start, end));
		}

		public void lrem(String value) {
			run(j -> j.lrem(key, 1, value));
		}
	}

	public static class Scan<T> {
		private final long cursor;
		private final T value;

		public Scan(long cursor, T value) {
			this.cursor = cursor;
			this.value = value;
		}

		public long getCursor() {
			return cursor;
		}

		public T getValue() {
			return value;
		}
	}
}
