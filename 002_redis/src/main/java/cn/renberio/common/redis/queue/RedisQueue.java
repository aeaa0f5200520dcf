/*
 * Implements a queue on a Redis list keyed topic:tag, and starts consumer loops for every
 * RedisMessageQueue bean. init waits on RedisUtil for the configured RedisTemplate and stores it.
 * receiveInit then asks Spring for each RedisMessageQueue bean, takes the queue it returns from
 * getRedisQueue, and registers one shared RedisQueueReceive runnable under that bean's thread ids.
 * Producers call getInstance and send, which push to the left of the list key + ":master".
 * Consumer loops pop from the right, so messages come out in arrival order, and failed ones are
 * pushed back. Queue instances and per-bean thread ids are cached in static maps.
 */
package cn.renberio.common.redis.queue;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.common.core.SpringUtil;
import cn.renberio.common.core.ThreadKeepActiveUtil;
import cn.renberio.common.redis.emu.ReceiveStatus;
import cn.renberio.common.redis.util.RedisUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * <p>标题: 基于redis实现的队列</p>
 * <p>功能描述: 通过topic和tag达到: topic:tag 完全隔离</p>
 */
public class RedisQueue<E> {
    private static final Logger log = LoggerFactory.getLogger(RedisQueue.class);
    /**
     * Set from RedisUtil's callback in init; the constructor reads it, so instances must be
     * created after that callback has run.
     */
    private static RedisTemplate redisTemplate;


    /** 每个消息队列bean对应的接收线程id **/
    private static Map<String, List<String>> threadMap = new ConcurrentHashMap<>();
    /** 保存队列实例 **/
    private static Map<String, RedisQueue> queueMap = new ConcurrentHashMap<>();


    /**
     * Base key topic:tag; the Redis list actually used is key + ":master".
     */
    String key;
    ListOperations<String, E> listOperations;


    private RedisQueue(String key) {
        this.key = key;
        this.listOperations = redisTemplate.opsForList();
    }

    /**
     * 自动调用
     */
    public static void init() {
        // Later calls are no-ops once the callback has stored the template.
        if (redisTemplate != null) {
            return;
        }
        // RedisUtil runs this callback at once if its template is ready, otherwise after its own
        // init, so receivers start only once the template carries RedisUtil's serializers.
        RedisUtil.getRedisTemplate(new Consumer<RedisTemplate>() {
            @Override
            public void accept(RedisTemplate redisTemplate) {
                RedisQueue.redisTemplate = redisTemplate;
                receiveInit();
            }
        });
    }


    /**
     * Runs through SpringUtil.asyncAction with the ApplicationContext and, for each
     * RedisMessageQueue bean, wires that bean's receive method to the queue the bean supplies.
     */
    private static void receiveInit(){
        SpringUtil.asyncAction(new Consumer<ApplicationContext>() {
            @Override
            public void accept(ApplicationContext applicationContext) {
                String[] names = applicationContext.getBeanNamesForType(RedisMessageQueue.class);
                for (String name : names) {
                    RedisMessageQueue rmq = applicationContext.getBean(name, RedisMessageQueue.class);
                    RedisQueue rq = rmq.getRedisQueue();
                    RedisQueueReceive rqr = new RedisQueueReceive(rmq, rq);
                    // Thread ids are generated once per bean name and reused on later runs, so a
                    // repeat call registers the same ids instead of adding new ones.
                    List<String> threads = threadMap.get(name);
                    if (threads == null) {
                        threads = new Vector<>();
                        int counts = rmq.count();
                        // count() is clamped to at least 1: a count of 0 or less gives one id, a
                        // count of 3 gives three.
                        if (counts < 1) {
                            counts = 1;
                        }
                        for (int i = 0; i < counts; i++) {
                            threads.add(IdUtil.simpleUUID());
                        }
                        threadMap.put(name, threads);
                    }
                    // All ids share the one rqr runnable, so receive may be called concurrently on
                    // the same bean.
                    for (String id : threads) {
                        ThreadKeepActiveUtil.keepActive(id, rqr);
                    }
                }
            }
        });
    }


    /**
     * Consumer loop: blocks up to 20 s for a message, hands it to receive, and pushes it back when
     * the outcome is FAILED.
     */
    private static class RedisQueueReceive implements Runnable {
        RedisMessageQueue redisMessageQueue;
        RedisQueue redisQueue;


        public RedisQueueReceive(RedisMessageQueue redisMessageQueue, RedisQueue redisQueue) {
            this.redisMessageQueue = redisMessageQueue;
            this.redisQueue = redisQueue;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Object data = redisQueue.poll(20L);
                    if (data == null) {
                        continue;
                    }
                    // Defaults to FAILED so that an exception thrown by receive also requeues the
                    // message; a null return is not FAILED, so that message is not requeued.
                    ReceiveStatus receiveStatus = ReceiveStatus.FAILED;
                    try {
                        receiveStatus = redisMessageQueue.receive(data);
                    } catch (Exception e) {
                        log.error("消费失败", e);
                    }
                    if (receiveStatus == ReceiveStatus.FAILED) {
                        // send pushes to the left end, so a retried message goes behind everything
                        // already waiting.
                        redisQueue.send(data);
                    }
                }catch (Exception e){
                    // Errors from polling or requeueing, such as a lost connection, are logged at
                    // trace level and retried after a 1 s pause, keeping the loop alive.
                    log.trace("redis队列接收阻塞:", e);
                    ThreadUtil.sleep(1000);
                }
            }
        }
    }

    /**
     * A blank topic defaults to "queue" and a blank tag to "tag": getInstance("order", null)
     * yields key order:tag and list order:tag:master. Instances are cached per key, so the same
     * topic and tag give the same object.
     */
    public static RedisQueue getInstance(String topic, String tag) {
        if (StrUtil.isBlank(topic)) {
            topic = "queue";
        }
        if (StrUtil.isBlank(tag)) {
            tag = "tag";
        }
        String key = topic + ":" + tag;
        RedisQueue redisQueue = queueMap.get(key);
        if(redisQueue != null){
            return redisQueue;
        }
        redisQueue = new RedisQueue<>(key);
        queueMap.put(key, redisQueue);
        return redisQueue;
    }


    /**
     * Uses the default topic: getInstance("sms") gives key queue:sms.
     */
    public static RedisQueue getInstance( String tag) {
        return getInstance(null, tag);
    }


    /**
     * Returns false without touching Redis for a null message; otherwise returns true when the
     * list length after leftPush is positive.
     */
    public boolean send(E data) {
        if (StrUtil.isBlank(key) || data == null) {
            return false;
        }
        Long length = listOperations.leftPush(key + ":master", data);
        return length > 0;
    }

    public void empty(){
        if (StrUtil.isBlank(key)){
            return;
        }
        // Deletes the whole list, discarding every pending message.
        redisTemplate.delete(key + ":master");
    }


    /**
     * 轮询获取
     * @param seconds 等待的时间，最低5s
     */
    private E poll(Long seconds) {
        if (StrUtil.isBlank(key)) {
            return null;
        }
        // Waits at least 5 s: null or 3 becomes 5, while the receive loop's 20 stays 20.
        if (seconds == null || seconds < 5) {
            seconds = 5L;
        }
        // Blocking right pop; returns null when the wait times out with the list still empty.
        return listOperations.rightPop(key + ":master", seconds, TimeUnit.SECONDS);

    }


    public Long size(){
        if (StrUtil.isBlank(key)){
            return 0L;
        }
        Long length = listOperations.size(key + ":master");
        // A null size reply is reported as 0.
        if (length == null) {
            length = 0L;
        }
        return length;
    }
}
