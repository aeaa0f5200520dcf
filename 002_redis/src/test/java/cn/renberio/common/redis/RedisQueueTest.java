/*
 * Exercises the acknowledged queue directly and through the AckConsumer bean. It covers FIFO offer
 * and poll, and polls that leave a backup copy under ":bak:<id>" until it is deleted or the
 * handler succeeds. It also covers redelivery of a message whose handler threw, and the pause
 * after a failing poll. Keys of both the directly built queue and the bean's queue are deleted
 * after each test.
 */
package cn.renberio.common.redis;

import static cn.renberio.common.TestApplication.PREFIX;
import static cn.renberio.common.TestApplication.calls;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.lang.Dict;
import cn.renberio.common.TestApplication.AckConsumer;
import cn.renberio.common.redis.util.RedisUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class RedisQueueTest {
    /**
     * A queue built with a blank first argument and PREFIX is expected to keep its keys here, e.g.
     * its list at KEY + ":master".
     */
    private static final String KEY = "queue:" + PREFIX;

    @Autowired
    AckConsumer consumer;

    RedisQueue<String> queue;

    @BeforeEach
    void createQueue() {
        queue = new RedisQueue<>(" ", PREFIX);
    }

    @AfterEach
    void cleanUp() {
        RedisUtil.keys(KEY + ":*").forEach(RedisUtil::del);
        RedisUtil.keys(PREFIX + ":*").forEach(RedisUtil::del);
    }

    @Test
    void offerPollSizeAndEmpty() {
        // A null message is refused and stores nothing, so the three later offers give size 3.
        assertFalse(queue.offer(null));
        assertTrue(queue.offer("a"));
        assertTrue(queue.offer("b"));
        assertTrue(queue.offer("c"));
        assertTrue(RedisUtil.has(KEY + ":master"));
        assertEquals(3, queue.size());
        assertEquals("a", queue.poll());
        assertEquals("b", queue.poll(1L));
        queue.empty();
        assertEquals(0, queue.size());
        assertNull(queue.poll());
    }

    @Test
    void acknowledgedPollsKeepABackupUntilDone() {
        queue.offer("a");
        queue.offer("b");
        // Each result is a Dict holding "data" and the "id" that names its backup key.
        Dict first = queue.pollAndBak();
        Dict second = queue.pollAndBak(5L);
        assertEquals(List.of("a", "b"), List.of(first.get("data"), second.get("data")));
        assertTrue(RedisUtil.has(KEY + ":bak:" + first.getStr("id")));
        queue.delBak(first.getStr("id"));
        queue.delBak(second.getStr("id"));
        assertTrue(RedisUtil.keys(KEY + ":bak:*").isEmpty());

        queue.offer("done");
        queue.ackPoll(data -> assertEquals("done", data));
        assertTrue(RedisUtil.keys(KEY + ":bak:*").isEmpty());
        queue.offer("fails");
        // The handler throws, so the backup stays while the main list is left empty.
        queue.ackPoll(data -> {
            throw new IllegalStateException(data);
        });
        assertEquals(1, RedisUtil.keys(KEY + ":bak:*").size());
        assertEquals(0, queue.size());
    }

    @Test
    void theConsumerBeanReceivesAndAThrowingMessageComesBackFromItsBackup() {
        // The first delivery of "slow" outlasts the backup restore interval, yet it is expected to
        // be delivered only once.
        assertTrue(consumer.send("slow"));
        assertTrue(consumer.send("ok"));
        assertTrue(consumer.send("throws"));
        // the backup of "throws" goes back after 60 s; meanwhile the empty queue's 30 s polls time out
        await().atMost(100, TimeUnit.SECONDS).until(() -> consumer.deliveries.getOrDefault("throws", List.of()).size() == 2);
        assertEquals(1, consumer.deliveries.get("slow").size());
        assertEquals(1, consumer.deliveries.get("ok").size());
        // AckConsumer records a null message as "null", so this shows that timed-out empty polls
        // never reach receive.
        assertFalse(consumer.deliveries.containsKey("null"));
    }

    @Test
    void aFailingPollIsLoggedAndTriedAgainASecondLater(CapturedOutput output) throws InterruptedException {
        // Handling "wrongtype" overwrites the bean's list key with a string, which makes every
        // later brpoplpush fail.
        assertTrue(consumer.send("wrongtype"));
        await().atMost(40, TimeUnit.SECONDS).until(() -> consumer.deliveries.containsKey("wrongtype"));
        long before = calls("brpoplpush");
        Thread.sleep(3000);
        // Redis counts failed calls too, so fewer than 10 in 3 s means the failures are spaced out
        // rather than retried in a tight loop.
        assertTrue(calls("brpoplpush") - before < 10);
        assertTrue(output.getOut().contains("redis队列接收失败"));
    }
}
