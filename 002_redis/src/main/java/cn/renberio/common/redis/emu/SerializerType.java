/*
 * Value serializer choices that RedisUtil maps to a RedisSerializer; anything unmatched falls back
 * to JDK serialization.
 */
package cn.renberio.common.redis.emu;

/**
 * 序列化类型
 */
public enum SerializerType {
    JDK(1,"JDK序列化"),
    CUSTOMIZE(2,"自定义序列化"),
    JACKSON(3,"Jackson序列化"),
    HUTOOL_XML(4,"hutool的xml序列化"),
    ;

    private int code;
    private String descr;


    SerializerType(int code, String descr) {
        this.code = code;
        this.descr = descr;
    }




}
