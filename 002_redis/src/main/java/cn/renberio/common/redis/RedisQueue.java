/*
 * Implements a message queue on Redis lists: producers left-push onto "<key>:master" and consumers
 * right-pop from it, so items leave in arrival order. In acknowledged mode each popped item is
 * atomically moved into its own backup list "<key>:bak:<millis>:<snowflake>", which is removed
 * only after the item is handled. A RedisQueueOffer task moves backups older than a minute back
 * onto the master list. When the shared template arrives, each RedisMessageQueue bean gets count()
 * worker ids and one RedisQueueOffer, all handed to ThreadKeepActiveUtil.
 */
package cn.renberio.common.redis;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.common.core.SpringUtil;
import cn.renberio.common.core.ThreadKeepActiveUtil;
import cn.renberio.common.redis.util.RedisUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;

public class RedisQueue<E> {
    private static final Logger log = LoggerFactory.getLogger(RedisQueue.class);
    /**
     * Shared by every instance and set only inside init's callback; the constructor calls
     * opsForList on it, so instances must be created after it is set.
     */
    private static RedisTemplate redisTemplate;
    String key;
    ListOperations<String, E> operation;
    /**
     * Maps a bean name to its worker ids, so a later receiveInit reuses the same ids instead of
     * creating new ones.
     */
    private static Map<String,List<String>> threadMap = new HashMap<>();

    static {
        init();
    }

    public static void init() {
        if (redisTemplate != null) return;

        RedisUtil.getRedisTemplate(new Consumer<RedisTemplate>() {
            @Override
            public void accept(RedisTemplate redisTemplate) {
                RedisQueue.redisTemplate = redisTemplate;
                receiveInit();
            }
        });
    }

    private static void receiveInit(){
        SpringUtil.asyncAction(new Consumer<ApplicationContext>() {
            @Override
            public void accept(ApplicationContext applicationContext) {
                String[] names = applicationContext.getBeanNamesForType(RedisMessageQueue.class);
                for (String name :names) {
                    RedisMessageQueue rmq = applicationContext.getBean(name, RedisMessageQueue.class);
                    RedisQueue rq = rmq.getRedisQueue();
                    RedisQueueReceive rqr = new RedisQueueReceive(rmq,rq);

                    List<String> threads = threadMap.get(name);
                    if (threads == null) {
                        threads = new ArrayList<>();
                        // A count below 1 is raised to one worker, e.g. 0 gives a single id.
                        int counts = rmq.count();
                        if (counts < 1) {
                            counts = 1;
                        }
                        for (int i = 0; i < counts ; i++) {
                            threads.add(IdUtil.simpleUUID());
                        }
                        threadMap.put(name, threads);
                    }

                    for (String id :threads) {
                        ThreadKeepActiveUtil.keepActive(id, rqr);
                    }

                    RedisQueueOffer copyBakToMaster =  new RedisQueueOffer(rq);
                    ThreadKeepActiveUtil.keepActive(IdUtil.simpleUUID(), copyBakToMaster);
                }

            }
        });

    }


    
    private static class RedisQueueReceive implements Runnable{
        RedisMessageQueue redisMessageQueue;
        RedisQueue redisQueue;

        public RedisQueueReceive (RedisMessageQueue redisMessageQueue,RedisQueue redisQueue){
            this.redisMessageQueue = redisMessageQueue;
            this.redisQueue = redisQueue;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Object data = null;
                    String id = null;
                    // With confirm() true the item is kept in a backup list while receive runs;
                    // delBak runs only after receive returns, so an exception leaves the backup
                    // for RedisQueueOffer to restore.
                    if (redisMessageQueue.confirm()) {
                        Dict dict = redisQueue.pollAndBak(30L);
                        data = dict.getBean("data");
                        id = dict.getStr("id");
                    } else {
                        data = redisQueue.poll(30L);
                    }
                    // A 30-second poll that times out yields null and simply loops again.
                    if (data == null) continue;
                    redisMessageQueue.receive(data);
                    if (redisMessageQueue.confirm()) {
                        redisQueue.delBak(id);
                    }
                } catch (Exception e) {
                    log.error("redis队列接收失败", e);
                    // Pausing a second after a failure stops a broken connection from spinning the
                    // loop.
                    ThreadUtil.sleep(1000);
                }
            }
        }
    }
    
    private static class RedisQueueOffer implements Runnable{
        RedisQueue redisQueue;

        public RedisQueueOffer (RedisQueue redisQueue){
            this.redisQueue = redisQueue;
        }

        @Override
        public void run() {
            Set<String> keys = RedisQueue.redisTemplate.keys(redisQueue.key + ":bak:*");
            for (String key : keys) {
                // The age is read from the end of the key, so colons inside the topic or tag do
                // not matter: for "queue:mail:bak:T:N" the second-to-last part is T.
                String[] sz = key.split(":");
                Long time = Convert.toLong(sz[sz.length - 2]);
                // Backups younger than 60 000 ms are skipped; older ones are pushed onto the head
                // of master and so are consumed after the items already waiting.
                if (System.currentTimeMillis() - time < 60 * 1000) continue;
                redisQueue.operation.rightPopAndLeftPush(key, redisQueue.key + ":master");
            }
        }
    }
    /**
     * A blank topic becomes "queue", so ("", "mail") gives the key "queue:mail".
     */
    public RedisQueue(String topic, String tag){
        if (StrUtil.isBlank(topic)){
            topic = "queue";
        }
        this.key = topic + ":" + tag;
        operation = redisTemplate.opsForList();
    }

    public RedisQueue(String tag){
        this(null, tag);
    }

    /**
     * 发送消息
     */
    public boolean offer(E data) {
        if (StrUtil.isBlank(key) || data == null) return false;
        // leftPush returns the list length after the push, which is at least 1 when it succeeds.
        Long length = operation.leftPush(key + ":master", data);
        return length > 0;
    }
    
    public void empty(){
        if (StrUtil.isBlank(key)) return ;
        // Only the master list is removed; pending backup lists stay.
        redisTemplate.delete(key + ":master");
    }


    /**
     * 接收消息
     */
    public E poll() {
        if (StrUtil.isBlank(key)) return null;

        // Popping from the right end while offer pushes on the left gives first-in, first-out
        // order.
        return operation.rightPop(key + ":master");
    }

    /**
     * 接收消息
     *
     * @param seconds 超时时间
     */
    public E poll(Long seconds) {
        if (StrUtil.isBlank(key)) return null;
        // Null or values under 5 become 30, e.g. 3 gives 30 while 10 stays 10.
        if (seconds == null || seconds < 5) {
            seconds = 30L;
        }
        return operation.rightPop(key + ":master", seconds, TimeUnit.SECONDS);
    }

    /**
     * 接收消息
     *
     * @return 返回：{data:xxx,id:xxxx}
     */
    public Dict pollAndBak() {
        if (StrUtil.isBlank(key)) return null;

        // The leading millisecond part is what RedisQueueOffer parses to age the backup.
        String id = System.currentTimeMillis() + ":" + IdUtil.getSnowflake(1, 1).nextIdStr();
        // Non-blocking: with an empty master the data is null but an id is still returned.
        E data = operation.rightPopAndLeftPush(key + ":master", key + ":bak:" + id);

        return Dict.create().set("data", data).set("id", id);
    }

    /**
     * 接收消息
     *
     * @param seconds 超时时间
     * @return {data:xxx,id:xxxx}
     */

    public Dict pollAndBak(Long seconds) {
        if (StrUtil.isBlank(key)) return null;

        if (seconds == null || seconds < 5) {
            seconds = 30L;
        }
        String id = System.currentTimeMillis() + ":" + IdUtil.getSnowflake(1, 1).nextIdStr();
        E data = operation.rightPopAndLeftPush(key + ":master", key + ":bak:" + id, seconds, TimeUnit.SECONDS);

        return Dict.create().set("data", data).set("id", id);
    }

    public void delBak(String id) {
        // Each backup key receives exactly one item, so this pop empties it and Redis drops the
        // empty list.
        operation.rightPop(key + ":bak:" + id);
    }

    /**
     * Non-blocking acknowledged read; if the consumer throws, the stack trace is printed and the
     * backup is left for re-queueing.
     */
    public void ackPoll(Consumer<E> consumer) {
        Dict dict = pollAndBak();
        if (dict == null) return;
        E data = dict.getBean("data");
        String id = dict.getStr("id");
        if (data == null) return;

        try {
            consumer.accept(data);
            delBak(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long size() {
        if (StrUtil.isBlank(key)) return 0;
        Long length = operation.size(key + ":master");
        // A null size is reported as 0.
        if (length == null) length = 0L;
        return length;
    }


    /**
     * A subclass bean sets the worker behaviour: confirm chooses acknowledged mode, count the
     * number of workers, and getRedisQueue the queue they read.
     */
    public static abstract class RedisMessageQueue<T> {
        public abstract void receive(T data);

        public abstract boolean confirm();
        
        public abstract int count();
        public abstract RedisQueue<T> getRedisQueue();

        public boolean send(T data){
            RedisQueue<T> redisQueue = getRedisQueue();
            return redisQueue.offer(data);
        }
    }
}
