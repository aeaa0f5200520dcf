package cn.renberio.common;

import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.renberio.common.core.SpringUtil;
import cn.renberio.common.redis.RedisQueue;
import cn.renberio.common.redis.emu.ReceiveStatus;
import cn.renberio.common.redis.queue.RedisMessageQueue;
import cn.renberio.common.redis.util.RedisUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.stereotype.Component;

/**
 * The host of the tests: scans cn.renberio.common, holds Spring Boot's RedisTemplate and one consumer bean for each queue.
 */
@SpringBootApplication
public class TestApplication {
    /**
     * The tests delete every key under this prefix after each test.
     */
    public static final String PREFIX = "renberio-test";

    /** Records the thread of each delivery of a message. */
    static int record(Map<String, List<String>> deliveries, String message) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so deliveries of one message on two
        // threads share one list; Vector keeps the adds thread-safe.
        List<String> threads = deliveries.computeIfAbsent(message, m -> new Vector<>());
        threads.add(Thread.currentThread().getName());
        // The 1-based delivery number: 1 first, 2 on the redelivery.
        return threads.size();
    }

    /** How many times Redis has run the command, failed calls included. */
    public static long calls(String command) {
        try (RedisConnection connection = SpringUtil.getBean(RedisConnectionFactory.class).getConnection()) {
            // The commandstats value reads like "calls=12,usec=..." and gives 12; a command never
            // run has no entry, so the default parses as 0.
            String stat = connection.serverCommands().info("commandstats").getProperty("cmdstat_" + command, "calls=0,");
            return Long.parseLong(StrUtil.subBetween(stat, "calls=", ","));
        }
    }

    /**
     * "parallel-*" messages wait for each other; the first delivery of "failed" answers FAILED, that of "throws" throws;
     * "wrongtype" turns the queue's list into a string, so that the next polls fail.
     */
    @Component
    public static class QueueConsumer implements RedisMessageQueue<String> {
        public final Map<String, List<String>> deliveries = new ConcurrentHashMap<>();
        /**
         * Matches count() of 2: each "parallel" message passes only if both are received at once
         * on different threads; otherwise one waits the full 10 s.
         */
        private final CountDownLatch parallel = new CountDownLatch(2);

        @Override
        public ReceiveStatus receive(String message) {
            int delivery = record(deliveries, message);
            if (message.equals("wrongtype")) {
                // Overwrites the list key with a string, so later polls get a wrong-type error.
                RedisUtil.set(PREFIX + ":consumer:master", message);
            }
            if (message.startsWith("parallel")) {
                parallel.countDown();
                try {
                    parallel.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Keep the interrupt flag for the receiving thread.
                    Thread.currentThread().interrupt();
                }
            }
            // Only the first delivery fails, so the test sees exactly two deliveries of "failed"
            // and "throws".
            if (delivery == 1 && message.equals("throws")) {
                throw new IllegalStateException("first delivery");
            }
            return delivery == 1 && message.equals("failed") ? ReceiveStatus.FAILED : ReceiveStatus.SUCCESS;
        }

        @Override
        public int count() {
            return 2;
        }

        @Override
        public cn.renberio.common.redis.queue.RedisQueue<String> getRedisQueue() {
            return cn.renberio.common.redis.queue.RedisQueue.getInstance(PREFIX, "consumer");
        }
    }

    /**
     * Acknowledges each message but the first delivery of "throws"; the first delivery of "slow" takes 12 s, longer
     * than the backups' restore interval; "wrongtype" turns the queue's list into a string. A null message is recorded as "null".
     */
    @Component
    public static class AckConsumer extends RedisQueue.RedisMessageQueue<String> {
        public final Map<String, List<String>> deliveries = new ConcurrentHashMap<>();

        @Override
        public void receive(String message) {
            // String.valueOf records a null message as "null", which a test checks never appears.
            int delivery = record(deliveries, String.valueOf(message));
            if (delivery == 1 && "slow".equals(message)) {
                // The test checks that "slow" is still delivered once.
                ThreadUtil.sleep(12000);
            }
            if ("wrongtype".equals(message)) {
                RedisUtil.set(PREFIX + ":ack:master", message);
            }
            if (delivery == 1 && "throws".equals(message)) {
                throw new IllegalStateException("first delivery");
            }
        }

        @Override
        public boolean confirm() {
            return true;
        }

        @Override
        public int count() {
            return 1;
        }

        @Override
        public RedisQueue<String> getRedisQueue() {
            // A new instance on each call, unlike RedisQueue.getInstance.
            return new RedisQueue<>(PREFIX, "ack");
        }
    }
}
