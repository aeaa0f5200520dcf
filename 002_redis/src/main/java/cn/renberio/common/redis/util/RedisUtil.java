/*
 * Static Redis helper around a single RedisTemplate picked from the Spring context. The static
 * block asks SpringUtil to call init with the ApplicationContext. init picks the plain
 * RedisTemplate bean, sets string keys and the CUSTOMIZE JSON value serializer, publishes the
 * template, then runs every callback that getRedisTemplate queued while the template was still
 * null. get, set, del, has and keys use the published template directly, so they need init to have
 * finished; getRedisTemplate and changeSerializer defer until it has.
 */
package cn.renberio.common.redis.util;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.renberio.common.core.SpringUtil;
import cn.renberio.common.redis.emu.SerializerType;
import cn.renberio.common.redis.serializer.HutoolXmlSerializer;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * <p>标题: redis 工具类</p>
 * <p>功能描述:
 * 1、使用前需要初始化</p>
 */
@SuppressWarnings("unchecked")
public final class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);
    /**
     * Null until init(RedisTemplate) runs; assigned only once, because init asserts it is still
     * null.
     */
    private static RedisTemplate redisTemplate;

    /** 如果redisTemplate还没有初始化那么 getRedisTemplate()调用后的数据会缓存在这里 等redisTemplate初始化后入执行, 同时一些地方会尝试获取RedisTemplate进行操作 **/
    private static List<Consumer<RedisTemplate>> needInitList = new Vector<>();

    static {
        SpringUtil.asyncAction(new Consumer<ApplicationContext>() {
            @Override
            public void accept(ApplicationContext applicationContext) {
                init(applicationContext);
            }
        });

    }

    /**
     * Builds a fresh serializer for the given type; null or any unlisted type gets JDK
     * serialization.
     */
    private static RedisSerializer<Object> redisSerializer(SerializerType type) {
        if (SerializerType.JDK == type) {
            // 序列化存的是java对象
            return new JdkSerializationRedisSerializer();
        } else if (SerializerType.CUSTOMIZE == type) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // 禁用空对象序列化失败
            objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            // 如果反序列化时类不存在，且在 json 中总是存在“class”，则需要禁用此项功能。
            objectMapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
            // 禁用将日期类型的Map键写为时间戳
            objectMapper.configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, false);
            // 支持java8时间api
            objectMapper.registerModule(new JavaTimeModule());

            // Writes class names into every value as a JSON property, so values read back as their
            // original Java types rather than as maps.
            objectMapper.activateDefaultTyping(LaissezFaireSubTypeValidator.instance, ObjectMapper.DefaultTyping.EVERYTHING, JsonTypeInfo.As.PROPERTY);
            // 注册NullValue的序列化器
            GenericJackson2JsonRedisSerializer.registerNullValueSerializer(objectMapper, null);
            return new GenericJackson2JsonRedisSerializer(objectMapper);
        } else if (SerializerType.JACKSON == type) {
            // Plain Jackson targeting Object: no type info is written, so objects come back as
            // generic JSON maps and lists.
            return new Jackson2JsonRedisSerializer(Object.class);
        } else if (SerializerType.HUTOOL_XML == type) {
            return new HutoolXmlSerializer();
        }

        return new JdkSerializationRedisSerializer();
    }


    /**
     * 初始化redisTemplate
     * 从SpringContext获取各种redisTemplate 然后把 RedisTemplate 作为本工具类内部使用
     * @param applicationContext
     */
    public static void init(ApplicationContext applicationContext) {
        RedisTemplate tempRedisTemplate = null;
        String[] names = applicationContext.getBeanNamesForType(RedisTemplate.class);
        for (String name : names) {
            RedisTemplate temp = applicationContext.getBean(name, RedisTemplate.class);
            // The exact class match skips subclasses such as StringRedisTemplate; the first plain
            // RedisTemplate bean wins.
            if (temp.getClass() == RedisTemplate.class) {
                tempRedisTemplate = temp;
                break;
            }

        }
        // Fails when no plain RedisTemplate bean exists.
        Assert.notNull(tempRedisTemplate, "redisTemplate不能为空");
        init(tempRedisTemplate);

    }

    /**
     * 初始化redis模板
     * @param redisTemplate 要初始化的redisTemplate
     */
    public static void init(RedisTemplate redisTemplate) {
        // A second init fails here, whichever overload is used.
        Assert.isNull(RedisUtil.redisTemplate, "redisTemplate已经初始化");
        RedisSerializer<Object> redisSerializer = redisSerializer(SerializerType.CUSTOMIZE);
        // Keys and hash keys are UTF-8 strings; values and hash values use the type-tagged JSON
        // serializer.
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setValueSerializer(redisSerializer);
        redisTemplate.setHashValueSerializer(redisSerializer);
        // Published before draining, so queued callbacks, and any getRedisTemplate call from now
        // on, see the template.
        RedisUtil.redisTemplate = redisTemplate;
        //初始化一些执行
        if (needInitList.size() > 0) {
            Iterator<Consumer<RedisTemplate>> it = needInitList.iterator();
            while (it.hasNext()) {
                Consumer<RedisTemplate> consumer = it.next();
                // action catches each callback's exception, so one failure does not stop the rest;
                // each entry is removed after it runs.
                action(consumer);
                it.remove();
            }
        }

    }

    /**
     * Swaps only the value and hash value serializers on the shared template, at once or after
     * init. Keys stay strings, and values written earlier are then read with the new serializer.
     */
    public static void changeSerializer(SerializerType type) {
        getRedisTemplate(new Consumer<RedisTemplate>() {
            @Override
            public void accept(RedisTemplate redisTemplate) {
                RedisSerializer<Object> redisSerializer = redisSerializer(type);
                redisTemplate.setValueSerializer(redisSerializer);
                redisTemplate.setHashValueSerializer(redisSerializer);
            }
        });

    }


    /**
     * 根据key获取对应的值
     *
     * @param key  键
     * @param <T>
     * @return
     */
    public static <T> T get(String key) {
        Object value = null;
        try {
            value = redisTemplate.opsForValue().get(key);
        } catch (SerializationException e) {
            log.error("反序列化失败:{}", e.getMessage());
        }
        return (T) value;
    }

    /**
     * 根据key获取对应的值 如果值为空那么就用def
     *
     * @param key 键
     * @param def 默认值
     * @return
     */
    public static <T> T get(String key, T def) {
        T t = get(key);
        // Covers both a missing key and a failed deserialization: get("k", 0) returns 0 in either
        // case.
        if (t == null) {
            t = def;
        }
        return t;
    }


    /**
     * 设置一个key和value到redis中
     *
     * @param key 键
     * @param val 值
     */
    public static <T> void set(String key, T val) {
        set(key, val, null);
    }

    /**
     * 设置一个key和value到redis中
     *
     * @param key 键
     * @param val 值
     * @param min 过期时间,单位分钟
     */
    public static <T> void set(String key, T val, Long min) {
        // A null min stores the value without expiry; a min of 30 expires the key after 30
        // minutes.
        if (min == null) {
            redisTemplate.opsForValue().set(key, val);
        } else {
            redisTemplate.opsForValue().set(key, val, min, TimeUnit.MINUTES);
        }
    }

    /**
     * 删除key
     *
     * @param key 键
     */
    public static void del(String key) {
        if (StrUtil.isBlank(key)) {
            return;
        }
        redisTemplate.delete(key);
    }


    /**
     * 判断redis中是否有key
     *
     * @param key
     * @return
     */
    public static boolean has(String key) {
        // A blank key answers false without a Redis call.
        if (StrUtil.isBlank(key)) {
            return false;
        }
        return redisTemplate.hasKey(key);
    }


    /**
     * 拿到模糊的匹配key 但是性能很差
     *
     * @param likeKey
     * @return
     */
    public static Set<String> keys(String likeKey) {
        // A blank pattern returns null, not an empty set; otherwise likeKey is a Redis glob
        // pattern such as user:*.
        if (StrUtil.isBlank(likeKey)) {
            return null;
        }
        return redisTemplate.keys(likeKey);
    }


    /**
     * 获取redisTemplate(如果没有初始化 那么就会把 Consumer 先保存起来等RedisTemplate初始话完成后出发)
     *
     * @param consumer
     */
    public static void getRedisTemplate(Consumer<RedisTemplate> consumer) {
        // Before init the consumer is queued and later run once by init; after init it runs at
        // once on the caller's thread.
        if (redisTemplate == null) {
            needInitList.add(consumer);
        } else {
            action(consumer);
        }
    }

    private static void action(Consumer<RedisTemplate> consumer) {
        try {
            // Exceptions are logged rather than rethrown, so callers never see a callback failure.
            consumer.accept(redisTemplate);
        } catch (Exception e) {
            log.error("getRedisTemplate执行失败:{}", e);
        }
    }

    private RedisUtil() {
        // Prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
