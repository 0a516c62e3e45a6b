package com.jalvalor.zcf.dao.redis;

// Replaces the maker's framework com.jalvalor.zcf, which can't be had: only the members the code calls.

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Tuple;

public interface IRedisDao {

	JedisSentinelPool getJedisPool();

	Map<String, String> hgetAll(String key);

	String hget(String key, String field);

	/** The members of sorted set key scored min to max, with their scores, lowest first. */
	Set<Tuple> zrangeByScore(String key, double min, double max);
}
