/*
 * Holds shared string constants, a key prefix, a one-day duration in seconds, and three lookup
 * maps from numeric string codes to display labels, which are filled once when the class loads.
 */
package com.jalvalor.commondata.user.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class Constant {

    public static final String AVATAR_PREFIX = "AVATAR_URLPREFIX";
    public static final String VIP_URL = "VIP_URL";
    public static final String BEAR_URL = "BEAR_URL";
    public static final String GREEN_URL = "GREEN_URL";
    public static final String REDIS_HOST = "redisHost";
    public static final String USER_REDIS_PASS = "userRedisPass";
    public static final String MONGO_HOST = "mongoHost";
    public static final String MONGO_DBNAME = "mongoDbName";
    public static final String USER_COLLECTION = "mongoTableUser";
    public static final String REDIS_REPLICASET = "redisReplicalSet";
    public static final String USER_MONGO_ACCOUNT = "userMongoAccount";
    public static final String USER_MONGO_PASS = "userMongoPass";
    public static final Map<String,String> SEXTYPE_MAP = new HashMap<String,String>(); //性取向
    /**
     * Body-type codes run from "0" to "5". As in the other two maps, code "0" maps to an empty
     * label, and an unlisted code gets null from get.
     */
    public static final Map<String,String> BODYTYPE_MAP = new HashMap<String,String>();
    public static final Map<String,String> RELATIONSTATUS_MAP = new HashMap<String,String>();
    public static final String USER_REDID_KEY = "u_";
    /**
     * 24 * 60 * 60 = 86400 seconds, one day.
     */
    public static final int USER_ONLINE_TIME = 24 * 60 * 60;

    static {
        // Each inner array is one entry: element 0 becomes the key and element 1 the value, so "1"
        // gets the first non-empty label.
        MapUtils.putAll(SEXTYPE_MAP,new String[][]{
                {"0",""},
                {"1","受"},
                {"2","攻"},
                {"3","攻受皆可"}
        });
        MapUtils.putAll(BODYTYPE_MAP,new String[][]{
                {"0",""},
                {"1","壮熊"},
                {"2","狒狒"},
                {"3","肌肉"},
                {"4","普通"},
                {"5","偏瘦"}
        });
        MapUtils.putAll(RELATIONSTATUS_MAP,new String[][]{
                {"0",""},
                {"1","单身"},
                {"2","非单身"}
        });
    }
}
