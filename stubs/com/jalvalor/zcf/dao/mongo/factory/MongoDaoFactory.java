/*
 * Builds an IMongoDao over the legacy DBCollection API: each getMongoDao call opens a new
 * MongoClient, and findOne and findList turn map arguments into BasicDBObject queries, with null
 * maps becoming empty ones, and return results as maps.
 */
package com.jalvalor.zcf.dao.mongo.factory;

// Replaces the maker's framework com.jalvalor.zcf, which can't be had: only the members the code calls.

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.jalvalor.zcf.dao.mongo.IMongoDao;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

public class MongoDaoFactory {

	/** An IMongoDao on collection of dbName at host "h:p"; a blank account means no credential. */
	public static IMongoDao getMongoDao(String host, String dbName, String collection, String account,
			String password) {
		ServerAddress address = new ServerAddress(host);
		MongoClient client = StringUtils.isBlank(account) ? new MongoClient(address)
				: new MongoClient(address, MongoCredential.createCredential(account, dbName, password.toCharArray()),
						MongoClientOptions.builder().build());
		return new MongoDao(client.getDB(dbName), collection);
	}

	private static class MongoDao implements IMongoDao {
		private final DB db;
		private final DBCollection coll;

		MongoDao(DB db, String collection) {
			this.db = db;
			this.coll = db.getCollection(collection);
		}

		public Map<String, Object> findOne(Map<String, Object> where) {
			DBObject found = coll.findOne(toDBObject(where));
			return found == null ? null : found.toMap();
		}

		public List<Map<String, Object>> findList(Map<String, Object> cond, List<String> fields,
				Map<String, Object> sort, int skip, int limit) {
			BasicDBObject projection = new BasicDBObject();
			if (fields != null) {
				for (String field : fields) {
					projection.put(field, 1);
				}
			}
			List<Map<String, Object>> list = new ArrayList<>();
			for (DBObject found : coll.find(toDBObject(cond), projection).sort(toDBObject(sort)).skip(skip)
					.limit(limit)) {
				list.add(found.toMap());
			}
			return list;
		}

		public DB getDb() {
			return db;
		}

		private static BasicDBObject toDBObject(Map<String, Object> map) {
			return map == null ? new BasicDBObject() : new BasicDBObject(map);
		}
	}
}
