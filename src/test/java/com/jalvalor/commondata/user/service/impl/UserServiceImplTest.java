package com.jalvalor.commondata.user.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.Test;

import com.jalvalor.commondata.user.model.User;
import com.jalvalor.commondata.user.util.Config;
import com.jalvalor.zcf.dao.mongo.IMongoDao;
import com.jalvalor.zcf.dao.mongo.factory.MongoDaoFactory;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import redis.clients.jedis.Jedis;

/** Runs against the servers that stubs/start-servers.sh starts; each test seeds keys and uids of its own. */
public class UserServiceImplTest {

	private static final UserServiceImpl service = new UserServiceImpl();
	private static final Jedis redis = new Jedis("127.0.0.1", 6379);
	private static final MongoClient mongo = new MongoClient("127.0.0.1:27017");
	/**
	 * Both names come from Config with null defaults, so the settings file must define mongoDbName
	 * and mongoTableUser.
	 */
	private static final MongoCollection<Document> users = mongo.getDatabase(Config.getString("mongoDbName", null))
			.getCollection(Config.getString("mongoTableUser", null));

	private static MongoCollection<Document> locations(String db) {
		return mongo.getDatabase(db).getCollection("location_status");
	}

	/**
	 * Removes the uid's hash, its user documents and its location_status documents in user_extend,
	 * so a later seed is the only data for that uid there.
	 */
	private static void forget(String uid) {
		redis.del("u_" + uid);
		users.deleteMany(new Document("uid", uid));
		locations("user_extend").deleteMany(new Document("uid", uid));
	}

	/**
	 * Calls forget first so no Mongo copy of the uid is left behind; the hash holds uid plus one
	 * field, and Redis stores every value as a string.
	 */
	private static void redisUser(String uid, String field, String value) {
		forget(uid);
		redis.hset("u_" + uid, "uid", uid);
		redis.hset("u_" + uid, field, value);
	}

	/**
	 * insertOne adds a generated _id to the Document in place, which is why _id can be read back
	 * after the insert.
	 */
	private static Object mongoUser(String uid, String field, Object value) {
		forget(uid);
		Document user = new Document("uid", uid).append(field, value);
		users.insertOne(user);
		return user.get("_id");
	}

	/**
	 * Deletes before inserting, so each database keeps exactly one location_status document per
	 * uid.
	 */
	private static void location(String db, String uid, long lastlogintime) {
		locations(db).deleteMany(new Document("uid", uid));
		locations(db).insertOne(new Document("uid", uid).append("lastlogintime", lastlogintime));
	}

	@Test
	public void userFromRedisHashBeforeMongo() {
		// Mongo holds 100 and the hash holds 500, so a result of 500 shows the hash is read first.
		mongoUser("9001", "lastlogintime", 100L);
		redis.hset("u_9001", "uid", "9001");
		redis.hset("u_9001", "lastlogintime", "500");
		User user = service.getUserById("9001");
		assertEquals("9001", user.getUid());
		assertEquals(500, user.getLastlogintime());
		assertEquals(500, service.getUserPrivateById("9001").getLastlogintime());
		// Read from Redis, the map keeps the string "500"; the Mongo case below returns a Long.
		assertEquals("500", service.getUserMap("9001").get("lastlogintime"));
	}

	@Test
	public void userFromMongoMergedWithLocationStatus() {
		Object id = mongoUser("9002", "lastlogintime", 100L);
		// The location_status value 700 must replace the user document's 100.
		location("user_extend", "9002", 700L);
		User user = service.getUserById("9002");
		assertEquals("9002", user.getUid());
		assertEquals(700, user.getLastlogintime());
		assertEquals(700, service.getUserPrivateById("9002").getLastlogintime());
		Map<String, Object> map = service.getUserMap("9002");
		assertEquals(700L, map.get("lastlogintime"));
		assertEquals(id, map.get("_id"));
	}

	@Test
	public void locationStatusRoutedByUidRange() {
		// A copy of the configured routing so the finally block can put it back.
		Map<Integer, IMongoDao> configured = new HashMap<>(UserServiceImpl.userLocationStatusMap);
		String[] uids = { "599999", "600000", "5900000" };
		try {
			for (int i = 0; i < 3; i++) {
				UserServiceImpl.userLocationStatusMap.put(i,
						MongoDaoFactory.getMongoDao("127.0.0.1:27017", "loc" + i, "location_status", "", ""));
				mongoUser(uids[i], "lastlogintime", 1L);
				for (int db = 0; db < 3; db++) {
					// Each uid gets 10, 20 and 30 in loc0, loc1 and loc2, so the value returned
					// shows which database was read.
					location("loc" + db, uids[i], 10 * (db + 1));
				}
			}
			for (int i = 0; i < 3; i++) {
				// For example, uids[1] ("600000") must read 20, so it is routed to key 1 (loc1).
				assertEquals(10 * (i + 1), service.getUserById(uids[i]).getLastlogintime());
			}
			UserServiceImpl.userLocationStatusMap.remove(2);
			// With key 2 gone, no location_status is read for this uid and the Mongo user's own
			// value 1 is returned.
			assertEquals(1, service.getUserById("5900000").getLastlogintime());
		} finally {
			UserServiceImpl.userLocationStatusMap.clear();
			UserServiceImpl.userLocationStatusMap.putAll(configured);
		}
	}

	@Test
	public void blankIdsGiveNullOrFalse() {
		// A single space counts as blank, just as "" and null do.
		assertNull(service.getUserById(" "));
		assertNull(service.getUserMap(""));
		assertNull(service.getUserPrivateById(null));
		// An empty id list gives null, not an empty list.
		assertNull(service.getUserByIds(Collections.<String>emptyList()));
		assertNull(service.getBlackList(""));
		assertNull(service.getBlockedList(" "));
		assertFalse(service.isFollowed("", "a"));
		assertFalse(service.isForbidden("9010", ""));
	}

	@Test
	public void userByIdsKeepsOrderWithNullForUnknown() {
		redisUser("9003", "lastlogintime", "5");
		mongoUser("9004", "lastlogintime", 6L);
		forget("9005");
		// The result keeps the input order, with a null slot for an unknown uid rather than a
		// shorter list.
		List<User> list = service.getUserByIds(Arrays.asList("9004", "9005", "9003"));
		assertEquals(3, list.size());
		assertEquals("9004", list.get(0).getUid());
		assertNull(list.get(1));
		assertEquals("9003", list.get(2).getUid());
	}

	@Test
	public void relationsFromSortedSets() throws Exception {
		// zadd adds to existing sets, so leftovers from earlier runs are removed first.
		redis.del("follow_9010", "black_9010", "blocked_9010", "follow_9011", "black_9011", "blocked_9011");
		redis.zadd("follow_9010", 2, "b");
		// "a" scores lower than "b", so it comes first even though it was added second.
		redis.zadd("follow_9010", 1, "a");
		redis.zadd("black_9010", 3.7, "x");
		redis.zadd("blocked_9010", 5, "y");
		assertEquals(Arrays.asList("a", "b"), service.getFollows("9010"));
		assertTrue(service.isFollowed("9010", "a"));
		assertFalse(service.isFollowed("9010", "c"));
		assertTrue(service.isForbidden("9010", "x"));
		assertFalse(service.isForbidden("9010", "a"));
		// Score 3.7 comes back as 3L, so scores are cut to whole longs.
		assertEquals(Collections.singletonMap("x", 3L), service.getBlackList("9010"));
		assertEquals(Collections.singletonMap("y", 5L), service.getBlockedList("9010"));
		// An unknown follow set gives an empty list, while unknown black and blocked sets give
		// null.
		assertEquals(Collections.emptyList(), service.getFollows("9011"));
		assertNull(service.getBlackList("9011"));
		assertNull(service.getBlockedList("9011"));
		// While Redis is paused, the zrank times out; its late reply must not answer the next zrank.
		new ProcessBuilder("redis-cli", "client", "pause", "2500").start().waitFor();
		assertFalse(service.isFollowed("9010", "a"));
		// If the first call's late reply (a rank for "a") were read here, "c" would look followed.
		assertFalse(service.isFollowed("9010", "c"));
	}

	@Test
	public void fansCountFromHashElseMongo() {
		redisUser("9020", "fansnum", "12");
		mongoUser("9021", "fansnum", 7);
		forget("9022");
		assertEquals(12, service.getFansCount("9020"));
		assertEquals(7, service.getFansCount("9021"));
		// With no hash and no Mongo user, the count is 0.
		assertEquals(0, service.getFansCount("9022"));
	}

	@Test
	public void hotFansPagedThenFilteredOnLastLogin() {
		redis.del("fans_9030");
		String[] fans = { "9031", "9032", "9033" };
		String[] logins = { "100", "50", "200" };
		for (int i = 0; i < 3; i++) {
			redisUser(fans[i], "lastlogintime", logins[i]);
			// Fans score 1, 2 and 3, with last logins 100, 50 and 200.
			redis.zadd("fans_9030", i + 1, fans[i]);
		}
		// Page 1 of size 10 holds all three; 9032 is dropped because 50 is under 100, while 9031
		// at exactly 100 is kept.
		assertEquals(Arrays.asList("9031", "9033"), service.getHotFans("9030", 1, 10, 100));
		// Page 2 of size 2 skips the two lowest scores and leaves only 9033, so pages count from 1
		// in ascending score order.
		assertEquals(Arrays.asList("9033"), service.getHotFans("9030", 2, 2, 0));
	}

	@Test
	public void findAllUserCursorsOverMatches() {
		users.deleteMany(new Document("grp", "all"));
		users.insertOne(new Document("grp", "all").append("uid", "9040"));
		users.insertOne(new Document("grp", "all").append("uid", "9041"));
		Set<Object> found = new HashSet<>();
		// try-with-resources closes the DBCursor; the projection asks only for uid.
		try (DBCursor cursor = service.findAllUser(new BasicDBObject("grp", "all"), new BasicDBObject("uid", 1))) {
			while (cursor.hasNext()) {
				found.add(cursor.next().get("uid"));
			}
		}
		assertEquals(new HashSet<Object>(Arrays.asList("9040", "9041")), found);
	}

	@Test
	public void findUserByPageSkipsWholePagesInSortOrder() {
		users.deleteMany(new Document("grp", "page"));
		// Inserted as 5 down to 1, so any ascending order in the result comes from the sort, not
		// from insertion order.
		for (int n = 5; n >= 1; n--) {
			users.insertOne(new Document("grp", "page").append("n", n));
		}
		Map<String, Object> cond = Collections.<String, Object>singletonMap("grp", "page");
		Map<String, Object> sort = Collections.<String, Object>singletonMap("n", 1);
		List<Object> ns = new ArrayList<>();
		// Sorted values are 1..5; skip 2 and limit 2 leave 3 and 4, so the fourth argument is a
		// document count, not a page number.
		for (Map<String, Object> doc : service.findUserByPage(cond, Arrays.asList("n"), sort, 2, 2)) {
			// Only projected fields (plus _id) come back, so grp must be absent.
			assertFalse(doc.containsKey("grp"));
			ns.add(doc.get("n"));
		}
		assertEquals(Arrays.asList(3, 4), ns);
		assertEquals(1, service.findUserByPage(cond, Arrays.asList("n"), sort, 0, 2).get(0).get("n"));
	}

	@Test
	public void mainPrintsFansCountAndHotFansOf372() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures everything main prints; the finally block restores the real stdout even if main
		// throws.
		System.setOut(new PrintStream(printed));
		try {
			UserServiceImpl.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\\R");
		// main must print exactly two lines; only the first, the fans count of uid 372, is
		// compared.
		assertEquals(2, lines.length);
		assertEquals(String.valueOf(service.getFansCount("372")), lines[0]);
	}
}
