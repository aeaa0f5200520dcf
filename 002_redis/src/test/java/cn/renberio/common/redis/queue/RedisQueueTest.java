/*
 * Tests the plain queue: one shared instance per topic and tag, plus send, size and empty on its
 * list. It also covers the QueueConsumer bean receiving on two threads, getting FAILED or throwing
 * messages again, and pausing after a failing poll.
 */
package cn.renberio.common.redis.queue;

import static cn.renberio.common.TestApplication.PREFIX;
import static cn.renberio.common.TestApplication.calls;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renberio.common.TestApplication.QueueConsumer;
import cn.renberio.common.redis.util.RedisUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RedisQueueTest {
    @Autowired
    QueueConsumer consumer;

    @AfterEach
    void cleanUp() {
        RedisUtil.keys(PREFIX + ":*").forEach(RedisUtil::del);
    }

    @Test
    void oneInstanceForEachTopicAndTagAndItsListCalls() {
        RedisQueue<String> queue = RedisQueue.getInstance(PREFIX, "queue");
        assertSame(queue, RedisQueue.getInstance(PREFIX, "queue"));
        // A blank topic and a null tag give the same instance as "queue" and "tag".
        assertSame(RedisQueue.getInstance("queue", "tag"), RedisQueue.getInstance(" ", null));
        assertFalse(queue.send(null));
        assertTrue(queue.send("a"));
        assertTrue(queue.send("b"));
        assertEquals(2L, queue.size());
        queue.empty();
        assertEquals(0L, queue.size());
    }

    @Test
    void theConsumerBeanReceivesOnItsThreadsAndFailedMessagesComeBack() {
        RedisQueue<String> queue = consumer.getRedisQueue();
        // Each "parallel" message waits in the consumer until the other arrives, so both finish
        // only when the bean's two threads take one each.
        for (String message : List.of("parallel-1", "parallel-2", "failed", "throws")) {
            assertTrue(queue.send(message));
        }
        Map<String, List<String>> deliveries = consumer.deliveries;
        // "failed" and "throws" fail only on their first delivery, so two deliveries each show
        // that they come back.
        await().atMost(30, TimeUnit.SECONDS).until(() -> deliveries.size() == 4
                && deliveries.get("failed").size() == 2 && deliveries.get("throws").size() == 2);
        assertEquals(1, deliveries.get("parallel-1").size());
        // The lists hold thread names, so unequal lists mean the two parallel messages ran on
        // different threads.
        assertNotEquals(deliveries.get("parallel-1"), deliveries.get("parallel-2"));
    }

    @Test
    void aFailingPollIsTriedAgainASecondLater() throws InterruptedException {
        assertTrue(consumer.getRedisQueue().send("wrongtype"));
        await().atMost(10, TimeUnit.SECONDS).until(() -> consumer.deliveries.containsKey("wrongtype"));
        long before = calls("brpop");
        Thread.sleep(3000);
        // Fewer than 10 brpop calls in 3 s, failures included, shows the pause between failing
        // polls.
        assertTrue(calls("brpop") - before < 10);
    }
}
