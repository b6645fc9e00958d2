package com.dalleno.jsweb.engineplugins;

import java.util.Objects;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisPlugIn {
	private RedisConnectionSettings settings;
	private JedisPool pool;
	/**
	 * Unlike the other methods here, this authenticates on the pooled connection. The caller owns
	 * the returned Jedis and must close it to return it to the pool.
	 */
	public Jedis createConnection(){
	    Jedis jedis = pool.getResource();		
		if(settings.getPassword()!=null && !Objects.equals(settings.getPassword(), "")){
			jedis.auth(settings.getPassword());
		}
		
		return jedis;		
	}
	
	/**
	 * set and expire are two separate commands, so a failure between them leaves the key with no
	 * expiry. A connection is not returned to the pool if either command throws.
	 */
	public void set(String key,String value,int expiresecond){
		Jedis jedis = pool.getResource();
		jedis.set(key, value);
		jedis.expire(key, expiresecond);
		jedis.close();
	}
	
	public String get(String key){
		Jedis jedis = pool.getResource();
		String value = jedis.get(key);
		jedis.close();
		return value;
	}
	
	public  boolean containKey(String key){
		Jedis jedis = pool.getResource();
		Boolean ret = jedis.exists(key);
		jedis.close();
		// Assumes exists never returns null; a null would throw here.
		return ret.booleanValue();
	}
	
	public void setJedispool(JedisPool jedisPool){
		pool = jedisPool;				
	}
	
	public void setSettings(RedisConnectionSettings settings){
		this.settings = settings;
	}
}
