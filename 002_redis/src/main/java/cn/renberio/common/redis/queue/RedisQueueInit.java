/*
 * Loading this Spring component's class runs RedisQueue.init from its static block.
 */
package cn.renberio.common.redis.queue;

import org.springframework.stereotype.Component;

/**
 * <p>标题: 初始化任务队列</p>
 * <p>功能描述: 初始化</p>
 */
@Component
public class RedisQueueInit {

    static {
        RedisQueue.init();
    }


}
