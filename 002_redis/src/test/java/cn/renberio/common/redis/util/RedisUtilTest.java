/*
 * Tests RedisUtil in a Spring Boot context. It covers the one-time setup from the context, get,
 * set with expiry, has, keys and del, and null on a value it cannot decode. It also writes a map
 * and reads it back under each SerializerType. Keys under KEY are deleted after each test.
 */
package cn.renberio.common.redis.util;

import static cn.renberio.common.TestApplication.PREFIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renberio.common.redis.emu.SerializerType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;

@SpringBootTest
class RedisUtilTest {
    private static final String KEY = PREFIX + ":util:";

    @Autowired
    ApplicationContext context;
    @Autowired
    RedisTemplate<Object, Object> redisTemplate;
    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @AfterEach
    void cleanUp() {
        RedisUtil.keys(KEY + "*").forEach(RedisUtil::del);
    }

    @Test
    void initPicksThePlainRedisTemplateOnce() {
        // Boot's RedisTemplate here writes values as JSON, and a second init with the same context
        // is refused with IllegalArgumentException.
        assertInstanceOf(GenericJackson2JsonRedisSerializer.class, redisTemplate.getValueSerializer());
        assertThrows(IllegalArgumentException.class, () -> RedisUtil.init(context));
    }

    @Test
    void keyValueCalls() {
        RedisUtil.set(KEY + "a", "value");
        assertEquals("value", RedisUtil.get(KEY + "a"));
        assertEquals("default", RedisUtil.get(KEY + "missing", "default"));
        // An expiry of 5 gives a TTL between 290 and 300 s, so the unit is minutes: 5 × 60 = 300.
        RedisUtil.set(KEY + "ttl", 1, 5L);
        long ttl = stringRedisTemplate.getExpire(KEY + "ttl");
        assertTrue(ttl > 290 && ttl <= 300, "ttl " + ttl);
        assertTrue(RedisUtil.has(KEY + "a"));
        assertEquals(Set.of(KEY + "a", KEY + "ttl"), RedisUtil.keys(KEY + "*"));
        RedisUtil.del(KEY + "a");
        assertFalse(RedisUtil.has(KEY + "a"));
        // A blank key reports false, and an empty pattern gives null rather than an empty set.
        assertFalse(RedisUtil.has(" "));
        assertNull(RedisUtil.keys(""));
        // 反序列化失败时返回null
        stringRedisTemplate.opsForValue().set(KEY + "raw", "not json");
        // The raw string was written without RedisUtil's serializer, so reading it back fails to
        // decode.
        assertNull(RedisUtil.get(KEY + "raw"));
    }

    @Test
    void eachSerializerReadsAMapBack() {
        Map<String, Object> map = new HashMap<>(Map.of("name", "renberio", "count", 3));
        Set<String> stored = new HashSet<>();
        try {
            for (SerializerType type : SerializerType.values()) {
                RedisUtil.changeSerializer(type);
                RedisUtil.set(KEY + "map", map);
                assertEquals(map, RedisUtil.get(KEY + "map"), type.name());
                // Holds the raw stored text of each round; as many distinct texts as serializer
                // types means each one writes a different form.
                stored.add(stringRedisTemplate.opsForValue().get(KEY + "map"));
            }
        } finally {
            // Runs even when an assertion fails, since the serializer choice stays in RedisUtil
            // for the tests that follow.
            RedisUtil.changeSerializer(SerializerType.CUSTOMIZE);
        }
        assertEquals(SerializerType.values().length, stored.size());
    }
}
