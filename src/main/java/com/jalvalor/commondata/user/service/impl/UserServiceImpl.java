/*
 * Reads user profiles and social relations for a user id, trying Redis first and falling back to
 * MongoDB. Single-user lookups read the Redis hash "u_"+id; on a miss they load the Mongo user
 * document by uid, merge in the location-status document for that uid, and copy the fields into a
 * bean with BeanUtils. Follow, black and blocked relations come from Redis sorted sets keyed
 * "follow_", "black_" and "blocked_" plus the id. The Mongo and Redis DAOs are built from Config
 * for each instance, while the location-status DAOs are built once per class in a static map.
 * Lookup errors are logged and turned into null, false, 0 or an empty result, except in
 * findAllUser and findUserByPage, which let them propagate.
 */
package com.jalvalor.commondata.user.service.impl;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.jalvalor.commondata.user.model.User;
import com.jalvalor.commondata.user.model.UserPrivate;
import com.jalvalor.commondata.user.service.UserService;
import com.jalvalor.commondata.user.util.Config;
import com.jalvalor.zcf.dao.mongo.IMongoDao;
import com.jalvalor.zcf.dao.mongo.factory.MongoDaoFactory;
import com.jalvalor.zcf.dao.redis.IRedisDao;
import com.jalvalor.zcf.dao.redis.factory.RedisDaoFactory;
import com.jalvalor.zcf.util.MapUtils;
import com.jalvalor.zcf.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Tuple;

public class UserServiceImpl implements UserService {

	private static Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);
	/**
	 * Mongo DAO for the user collection; findAllUser reads the same mongoTableUser key to reach
	 * that collection directly.
	 */
	private final IMongoDao userDao = MongoDaoFactory.getMongoDao(Config.getString("mongoHost", ""),
			Config.getString("mongoDbName", null), Config.getString("mongoTableUser", null),
			Config.getString("userMongoAccount", ""), Config.getString("userMongoPass", ""));

	/**
	 * Used through DAO helpers (hgetAll, hget, zrangeByScore) and also as a raw Jedis pool, in
	 * which case each borrowed connection is closed in a finally block.
	 */
	IRedisDao redisUserDao = RedisDaoFactory.getSentinelRedisDao(Config.getString("redisReplicalSet", ""),
			Config.getString("redisHost", ""), Config.getString("userRedisPass", ""));

	/**
	 * Index to location_status DAO, filled once at class load and shared by all instances;
	 * getUserLocationStatus picks the index from the uid.
	 */
	static Map<Integer, IMongoDao> userLocationStatusMap = new HashMap<>();
	static {
		String userLocationStatus = Config.getString("userLoactionStatus", "");
		// A comma list yields one DAO per host in order, e.g. "a,b,c" gives indices 0, 1 and 2;
		// otherwise the whole setting becomes the only entry, at index 0.
		if (StringUtils.contains(userLocationStatus, ",")) {
			String[] arr = userLocationStatus.split(",");
			for (int i = 0; i < arr.length; i++) {
				userLocationStatusMap
						.put(i, MongoDaoFactory.getMongoDao(arr[i], "user_extend", "location_status", "", ""));
			}
		} else {
			userLocationStatusMap.put(0, MongoDaoFactory.getMongoDao(userLocationStatus, "user_extend",
					"location_status", "", ""));
		}

	}

	@Override
	public User getUserById(String id) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)) {
			return null;
		}
		long start = System.currentTimeMillis();
		User user = getUserFromRedis(id);
		long redisTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("get user:" + id + " from redis cost:" + (redisTime - start) + "ms");
		}
		// A Redis miss and a Redis error both come back as null, so both fall through to Mongo,
		// which also returns null on a miss or an error.
		if (null != user) {
			return user;
		} else {
			user = getUserFromMongo(id);
		}
		return user;
	}

	/**
	 * Pages through the "fans_"+id sorted set and keeps only fans whose lastlogintime is at least
	 * lastLoginTime, so a page can hold fewer than pageSize ids.
	 */
	public List<String> getHotFans(String id, int page, int pageSize, long lastLoginTime) {
		List<String> result = new ArrayList<String>();
		Jedis jedis = null;
		try {
			String key = "fans_" + id;
			jedis = redisUserDao.getJedisPool().getResource();
			// Only members scored between 0 and the current millisecond time are read; the offset
			// is (page-1)*pageSize, e.g. page 2 with size 100 skips 100 members.
			Set<String> set = jedis.zrangeByScore(key, 0.0, System.currentTimeMillis(), (page - 1) * pageSize, pageSize);
			if (set != null && set.size() > 0) {
				Iterator<String> i = set.iterator();
				while (i.hasNext()) {
					User user = getUserById(i.next());
					if (user != null && user.getLastlogintime() >= lastLoginTime) {
						result.add(user.getUid());
					}
				}
			}
		} catch (Exception ex) {
			// Ids collected before the failure are still returned.
			logger.error("is followed error", ex);
		} finally {
			if (null != jedis) {
				// close() returns the connection to the pool, or discards it when an error broke it.
				jedis.close();
			}
		}
		return result;
	}

	@Override
	public Map<String, Object> getUserMap(String id) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)) {
			return null;
		}
		long start = System.currentTimeMillis();
		Map<String, String> userMap = getUserMapFromRedis(id);
		long redisTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("get user:" + id + " from redis cost:" + (redisTime - start) + "ms");
		}
		if (null != userMap) {
			// The Redis hash has only String values and is returned as-is, without the location
			// merge done on the Mongo path.
			return (Map) userMap;
		} else {
			return getUserMapFromMongo(id);
		}
	}

	@Override
	public UserPrivate getUserPrivateById(String id) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)) {
			return null;
		}
		long start = System.currentTimeMillis();
		UserPrivate user = getUserPrivateFromRedis(id);
		long redisTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("get user:" + id + " from redis cost:" + (redisTime - start) + "ms");
		}
		if (null != user) {
			return user;
		} else {
			user = getUserPrivateFromMongo(id);
		}
		return user;
	}

	@Override
	public List<User> getUserByIds(List<String> idList) {
		// Empty or null input gives null, not an empty list.
		if (CollectionUtils.isEmpty(idList)) {
			return null;
		}
		try {
			List<User> userList = new ArrayList<>();
			for (int i = 0; i < idList.size(); i++) {
				// Ids found nowhere still add a null entry, so the result keeps the size and order
				// of idList.
				User user = getUserFromRedis(idList.get(i));
				if (null == user) {
					user = getUserFromMongo(idList.get(i));
				}
				userList.add(user);
			}
			return userList;
		} catch (Exception ex) {
			logger.error("getUserByIds error:", ex);
			return null;
		}

	}

	@Override
	public boolean isFollowed(String id, String followedId) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)
				|| org.apache.commons.lang.StringUtils.isBlank(followedId)) {
			return false;
		}
		Jedis jedis = null;
		try {
			String key = "follow_" + id;
			jedis = redisUserDao.getJedisPool().getResource();
			// zrank returns 0 for the lowest-scored member, so presence must be tested against
			// null, not against zero.
			Long index = jedis.zrank(key, followedId);
			if (null == index) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			logger.error("is followed error", ex);
			return false;
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}

	}

	@Override
	public boolean isForbidden(String id, String forbiddenId) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)
				|| org.apache.commons.lang.StringUtils.isBlank(forbiddenId)) {
			return false;
		}
		Jedis jedis = null;
		try {
			// Reads the same "black_" set that getBlackList returns.
			String key = "black_" + id;
			jedis = redisUserDao.getJedisPool().getResource();
			Long index = jedis.zrank(key, forbiddenId);
			if (null == index) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			logger.error("is forbbiden error", ex);
			return false;
		} finally {
			if (null != jedis) {
				jedis.close();
			}
		}

	}

	@Override
	public List<String> getFollows(String id) {
		// Members come back in ascending score order; the Long.MIN_VALUE to Long.MAX_VALUE range
		// spans every score, and an empty set or an error returns the shared immutable empty list.
		String key = "follow_" + id;
		try {
			Set<Tuple> resultSet = redisUserDao.zrangeByScore(key, (double) Long.MIN_VALUE, (double) Long.MAX_VALUE);
			if (CollectionUtils.isNotEmpty(resultSet)) {
				Iterator<Tuple> resultIterator = resultSet.iterator();
				List<String> followList = new ArrayList<>();
				while (resultIterator.hasNext()) {
					Tuple tuple = resultIterator.next();
					followList.add(tuple.getElement());
				}
				return followList;
			}
		} catch (Exception e) {
			logger.error("get follows error", e);
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public Map<String, Long> getBlackList(String id) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)) {
			return null;
		}
		String key = "black_" + id;
		try {
			Set<Tuple> resultSet = redisUserDao.zrangeByScore(key, (double) Long.MIN_VALUE, (double) Long.MAX_VALUE);
			if (CollectionUtils.isNotEmpty(resultSet)) {
				Iterator<Tuple> resultIterator = resultSet.iterator();
				Map<String, Long> blackMap = new HashMap<>();
				while (resultIterator.hasNext()) {
					Tuple tuple = resultIterator.next();
					// Scores are truncated to long, e.g. 1.7 becomes 1.
					blackMap.put(tuple.getElement(), (long) tuple.getScore());
				}
				return blackMap;
			}
		} catch (Exception e) {
			logger.error("get blacklist error", e);
		}
		// A missing set or an error gives null here, unlike getFollows.
		return null;
	}

	@Override
	public Map<String, Long> getBlockedList(String id) {
		if (org.apache.commons.lang.StringUtils.isBlank(id)) {
			return null;
		}
		// Same reading as getBlackList, on the "blocked_" key.
		String key = "blocked_" + id;
		try {
			Set<Tuple> resultSet = redisUserDao.zrangeByScore(key, (double) Long.MIN_VALUE, (double) Long.MAX_VALUE);
			if (CollectionUtils.isNotEmpty(resultSet)) {
				Iterator<Tuple> resultIterator = resultSet.iterator();
				Map<String, Long> blockedMap = new HashMap<>();
				while (resultIterator.hasNext()) {
					Tuple tuple = resultIterator.next();
					blockedMap.put(tuple.getElement(), (long) tuple.getScore());
				}
				return blockedMap;
			}
		} catch (Exception e) {
			logger.error("get blacklist error", e);
		}
		return null;
	}

	@Override
	public DBCursor findAllUser(DBObject ref, DBObject keys) {
		// Returns a live driver cursor over the user collection; the caller owns it and drives the
		// scan.
		return userDao.getDb().getCollection(Config.getString("mongoTableUser", null)).find(ref, keys);
	}

	private User getUserFromRedis(String uid) {
		String key = "u_" + uid;
		try {
			Map<String, String> result = redisUserDao.hgetAll(key);
			// Null when the hash is missing or has no fields.
			if (!MapUtils.isNotEmpty(result)) {
				return null;
			}
			User user = new User();
			// populate copies entries whose names match bean properties, converting the strings to
			// the property types; a failed conversion ends in the catch and yields null.
			BeanUtils.populate(user, result);
			return user;
		} catch (Exception ex) {
			logger.error("parse user error", ex);
			return null;
		}
	}

	private Map<String, String> getUserMapFromRedis(String uid) {
		String key = "u_" + uid;
		try {
			Map<String, String> result = redisUserDao.hgetAll(key);
			if (!MapUtils.isNotEmpty(result)) {
				return null;
			}
			return result;
		} catch (Exception ex) {
			logger.error("parse user error", ex);
			return null;
		}
	}

	private UserPrivate getUserPrivateFromRedis(String uid) {
		String key = "u_" + uid;
		try {
			Map<String, String> result = redisUserDao.hgetAll(key);
			if (!MapUtils.isNotEmpty(result)) {
				return null;
			}
			UserPrivate user = new UserPrivate();
			BeanUtils.populate(user, result);
			return user;
		} catch (Exception ex) {
			logger.error("parse user error", ex);
			return null;
		}
	}

	private User getUserFromMongo(String id) {
		Map<String, Object> whereMap = new HashMap<>();
		whereMap.put("uid", id);
		try {
			Map<String, Object> userMap = userDao.findOne(whereMap);
			if (null == userMap) {
				return null;
			}
			// A non-numeric id makes Long.valueOf throw, which the catch turns into null even when
			// the user document exists.
			IMongoDao userLocationMongoDao = getUserLocationStatus(Long.valueOf(id));
			if (userLocationMongoDao != null) {
				Map<String, Object> locationData = userLocationMongoDao.findOne(whereMap);
				if (MapUtils.isNotEmpty(locationData)) {
					// Drops _id so the location document's id does not replace the user's; every
					// other shared key takes the location value.
					locationData.remove("_id");
					userMap.putAll(locationData);
				}
			}

			User user = new User();
			BeanUtils.populate(user, userMap);
			return user;
		} catch (Exception e) {
			logger.error("getUserById error:", e);
			return null;
		}
	}

	/**
	 * Same merge as getUserFromMongo, returning the merged map instead of a bean.
	 */
	private Map<String, Object> getUserMapFromMongo(String id) {
		Map<String, Object> whereMap = new HashMap<>();
		whereMap.put("uid", id);
		try {
			Map<String, Object> userMap = userDao.findOne(whereMap);
			if (null == userMap) {
				return null;
			}
			IMongoDao userLocationMongoDao = getUserLocationStatus(Long.valueOf(id));
			if (userLocationMongoDao != null) {
				Map<String, Object> locationData = userLocationMongoDao.findOne(whereMap);
				if (MapUtils.isNotEmpty(locationData)) {
					locationData.remove("_id");
					userMap.putAll(locationData);
				}
			}

			return userMap;
		} catch (Exception e) {
			logger.error("getUserById error:", e);
			return null;
		}
	}

	/**
	 * Same merge as getUserFromMongo, populating a UserPrivate.
	 */
	private UserPrivate getUserPrivateFromMongo(String id) {
		Map<String, Object> whereMap = new HashMap<>();
		whereMap.put("uid", id);
		try {
			Map<String, Object> userMap = userDao.findOne(whereMap);
			if (null == userMap) {
				return null;
			}
			IMongoDao userLocationMongoDao = getUserLocationStatus(Long.valueOf(id));
			if (userLocationMongoDao != null) {
				Map<String, Object> locationData = userLocationMongoDao.findOne(whereMap);
				if (MapUtils.isNotEmpty(locationData)) {
					locationData.remove("_id");
					userMap.putAll(locationData);
				}
			}
			UserPrivate user = new UserPrivate();
			BeanUtils.populate(user, userMap);
			return user;
		} catch (Exception e) {
			logger.error("getUserById error:", e);
			return null;
		}
	}

	/**
	 * With more than one DAO, uid below 600000 maps to index 0, below 5900000 to index 1, else
	 * index 2, e.g. uid 1000000 goes to 1; with one DAO every uid uses index 0. A null result
	 * makes callers skip the merge.
	 */
	private IMongoDao getUserLocationStatus(long uid) {
		if (userLocationStatusMap.keySet().size() > 1) {
			if (uid < 600000l) {
				return userLocationStatusMap.get(0);
			}
			if (uid < 5900000l) {
				return userLocationStatusMap.get(1);
			}
			return userLocationStatusMap.get(2);
		} else {
			return userLocationStatusMap.get(0);
		}
	}

	public int getFansCount(String id) {
		try {
			// key为u_uid，field=fansnum,得到该用户的粉丝数
			String fansnum = redisUserDao.hget("u_" + id, "fansnum");
			if (org.apache.commons.lang.StringUtils.isBlank(fansnum)) {
				// 如果该用户的粉丝数为空，从mongo查出用户信息，并取fansnum字段值
				Map<String, Object> cond = new HashMap<String, Object>();
				cond.put("uid", id);
				Map<String, Object> userMap = userDao.findOne(cond);
				if (userMap == null || userMap.isEmpty()) {

					return 0;
				}
				// Falls back to 0 when the Mongo document has no fansnum.
				return MapUtils.getIntValue(userMap, "fansnum", 0);
			}
			// 获取到粉丝数量，并转为int返回
			return Integer.parseInt(fansnum);
		} catch (Exception e) {
			logger.error("获取粉丝数出错" + e);
		}
		return 0;
	}

	/**
	 * Builds the service from Config and prints the fan count and one page of active fans for a
	 * fixed uid.
	 */
	public static void main(String[] args) {
		UserService ser = new UserServiceImpl();
		System.out.println(ser.getFansCount("372"));

		System.out.println(
				ser.getHotFans("372", 1, 100, (System.currentTimeMillis() - 1539883008l) / 1000).size());
	}

	@Override
	public List<Map<String, Object>> findUserByPage(Map<String, Object> cond, List<String> fields,
			Map<String, Object> sort, int page, int pageSize) {
		// Page numbers below 1 are treated as 1; e.g. page 3 with size 20 starts at offset 40.
		int start = ((page < 1 ? 1 : page) - 1) * pageSize;
		return userDao.findList(cond, fields, sort, start, pageSize);

	}

}
