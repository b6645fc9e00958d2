/*
 * Runs the redis script plugin against the Redis server that the application's context connects
 * to. The first test stores a key with a 60 second expiry and reads it back, checks containKey for
 * a present and an absent key, and reads the key's TTL through a raw connection. The second test
 * makes a command fail and then checks that the pool has no connection still lent out.
 */
package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.WebApp;

import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RedisPlugInTest {

    @Test
    void setsWithExpiryGetsAndConnects() throws Exception {
        // The TTL check allows any value from 1 to 60, since time passes between set and ttl.
        assertEquals(List.of("v", true, false, true), WebApp.eval("redis.set('jsweb:key', 'v', 60);"
                + "var c = redis.createConnection(); var ttl = c.ttl('jsweb:key'); c.close();"
                + "[redis.get('jsweb:key'), redis.containKey('jsweb:key'), redis.containKey('jsweb:none'), ttl > 0 && ttl <= 60]"));
    }

    @Test
    void aFailedCommandGivesItsConnectionBackToThePool() throws Exception {
        // get on a list fails
        assertEquals(true, WebApp.eval("var c = redis.createConnection(); c.del('jsweb:list'); c.lpush('jsweb:list', 'a'); c.close();"
                + "try { redis.get('jsweb:list'); false } catch (e) { true }"));
        // Zero active connections means the failed get returned its connection to the pool even
        // though the error reached the script.
        assertEquals(0, WebApp.context.getBean(JedisPool.class).getNumActive());
    }
}
