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
	 * expiry. The connection goes back to the pool even when a command throws.
	 */
	public void set(String key,String value,int expiresecond){
		Jedis jedis = pool.getResource();
		try {
			jedis.set(key, value);
			jedis.expire(key, expiresecond);
		} finally {
			jedis.close();
		}
	}
	
	public String get(String key){
		Jedis jedis = pool.getResource();
		try {
			return jedis.get(key);
		} finally {
			jedis.close();
		}
	}
	
	public  boolean containKey(String key){
		Jedis jedis = pool.getResource();
		try {
			return jedis.exists(key);
		} finally {
			jedis.close();
		}
	}
	
	public void setJedispool(JedisPool jedisPool){
		pool = jedisPool;				
	}
	
	public void setSettings(RedisConnectionSettings settings){
		this.settings = settings;
	}
}
