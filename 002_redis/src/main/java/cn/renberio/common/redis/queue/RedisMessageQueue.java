package cn.renberio.common.redis.queue;

import cn.renberio.common.redis.emu.ReceiveStatus;

/**
 * <p>标题: 自身消息队列实现</p>
 * <p>功能描述: 通用redis队列的一层封装，目的是提供一套比较简洁的接口给使用方使用</p>
 */
public interface RedisMessageQueue<T> {


    /**
     * 消息消费(返回失败或抛出异常时消息会被重新放回队列)
     * @param t
     */
    ReceiveStatus receive(T t);

    /**
     * 启动几个线程来处理收到的消息
     * <p>例如可以对接口做个调用量控制，只能同时处理多少个方法调用或其他
     * @return
     */
    int count();

    /**
     * 获取redis队列的实例
     * <p>请调用 {@link RedisQueue#getInstance(String, String)}</p>获取实例
     * @return
     */
    RedisQueue<T> getRedisQueue();

}
