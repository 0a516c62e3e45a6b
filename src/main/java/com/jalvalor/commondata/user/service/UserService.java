package com.jalvalor.commondata.user.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.jalvalor.commondata.user.model.User;
import com.jalvalor.commondata.user.model.UserPrivate;

import java.util.List;
import java.util.Map;

/**
 * User lookups, relation checks and paging over the user store. Single-id getters return null for
 * a blank or unknown id. getFollows returns an empty list rather than null. getBlackList and
 * getBlockedList return null both for a blank id and for an empty set. Page numbers start at 1.
 * findAllUser returns a raw cursor over the whole collection.
 */
public interface UserService {

	/**
	 * id：用户id
	 * 获取用户信息，如果id为空或不存在，则返回null
	 * 
	 * @param id
	 * @return
	 */
	public User getUserById(String id);

	/**
	 * id：用户id
	 * 获取用户信息，如果id为空或不存在，则返回null
	 * 
	 * @param id
	 * @return
	 */
	public Map<String, Object> getUserMap(String id);

	/**
	 * id：用户id
	 * 获取用户信息，如果id为空或不存在，则返回null
	 * 
	 * @param id
	 * @return
	 */
	public UserPrivate getUserPrivateById(String id);

	/**
	 * 批量获取用户信息，如果idList为空，则返回null
	 * 
	 * @param idList
	 * @return
	 */
	public List<User> getUserByIds(List<String> idList);

	/**
	 * 判断用户id是否关注了用户followId，如果id为空或者followId为空，则返回false
	 * 
	 * @param id：用户id
	 * @param followId：关注id
	 * @return
	 */
	public boolean isFollowed(String id, String followId);

	/**
	 * 判断用户id是否屏蔽了用户forbiddenId，如果id为空或者forbiddenId为空，则返回false
	 * 
	 * @param id：用户id
	 * @param forbiddenId：被屏蔽用户id
	 * @return
	 */
	public boolean isForbidden(String id, String forbiddenId);

	/**
	 * 获取用户id的关注用户id列表
	 * 
	 * @param id：用户id
	 * @return
	 */
	public List<String> getFollows(String id);

	/**
	 * 获取用户id的黑名单列表，key：黑名单人uid，value：对应的score
	 * 
	 * @param id：用户id
	 * @return Map<String, Long>
	 */
	public Map<String, Long> getBlackList(String id);

	/**
	 * 获取用户id的被屏蔽列表，key：用户uid，value：对应的score
	 * 
	 * @param id：用户id
	 * @return Map<String, Long>
	 */
	public Map<String, Long> getBlockedList(String id);

	/**
	 * 查找所有用户,不能作为在线查询使用
	 * 
	 * @param ref
	 * @param key
	 * @return
	 */
	public DBCursor findAllUser(DBObject ref, DBObject key);

	/**
	 * 
	 * 获取用户粉丝数量
	 * 
	 * @param id
	 * @return
	 */
	public int getFansCount(String id);

	/**
	 * 获取用户的活跃粉丝
	 * 
	 * @param id
	 * @param page
	 * @param pageSize
	 * @param lastLoginTime
	 * @return
	 */
	public List<String> getHotFans(String id, int page, int pageSize, long lastLoginTime);

	/**
	 * 分页查询用户
	 * 
	 * @param cond
	 * @param fields
	 * @param sort
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public List<Map<String, Object>> findUserByPage(Map<String, Object> cond, List<String> fields,
			Map<String, Object> sort, int page, int pageSize);

}
