package com.dalleno.jsweb.engineplugins;

import com.dalleno.jsweb.WebApp;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RedisPlugInTest {

    @Test
    void setsWithExpiryGetsAndConnects() throws Exception {
        assertEquals(List.of("v", true, false, true), WebApp.eval("redis.set('jsweb:key', 'v', 60);"
                + "var c = redis.createConnection(); var ttl = c.ttl('jsweb:key'); c.close();"
                + "[redis.get('jsweb:key'), redis.containKey('jsweb:key'), redis.containKey('jsweb:none'), ttl > 0 && ttl <= 60]"));
    }
}
