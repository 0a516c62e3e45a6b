package com.jalvalor.zcf.dao.mongo;

// Replaces the maker's framework com.jalvalor.zcf, which can't be had: only the members the code calls.

import java.util.List;
import java.util.Map;

import com.mongodb.DB;

public interface IMongoDao {

	/** The first document matching where, as a map the caller may change, or null. */
	Map<String, Object> findOne(Map<String, Object> where);

	/** The documents matching cond, with fields as the projection, in sort order, skip then limit. */
	List<Map<String, Object>> findList(Map<String, Object> cond, List<String> fields, Map<String, Object> sort,
			int skip, int limit);

	DB getDb();
}
