package com.jalvalor.zcf.dao.redis.factory;

// Replaces the maker's framework com.jalvalor.zcf, which can't be had: only the members the code calls.

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.jalvalor.zcf.dao.redis.IRedisDao;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Tuple;

public class RedisDaoFactory {

	/** An IRedisDao on the master masterName that the comma-separated "h:p" sentinels name. */
	public static IRedisDao getSentinelRedisDao(String masterName, String sentinels, String password) {
		final JedisSentinelPool pool = new JedisSentinelPool(masterName,
				new HashSet<>(Arrays.asList(sentinels.split(","))), StringUtils.isBlank(password) ? null : password);
		return new IRedisDao() {
			public JedisSentinelPool getJedisPool() {
				return pool;
			}

			public Map<String, String> hgetAll(String key) {
				try (Jedis jedis = pool.getResource()) {
					return jedis.hgetAll(key);
				}
			}

			public String hget(String key, String field) {
				try (Jedis jedis = pool.getResource()) {
					return jedis.hget(key, field);
				}
			}

			public Set<Tuple> zrangeByScore(String key, double min, double max) {
				try (Jedis jedis = pool.getResource()) {
					return jedis.zrangeByScoreWithScores(key, min, max);
				}
			}
		};
	}
}
