/*
 * main sizes a latch to the number of arguments before starting Spring. It sends each argument to
 * the "example"/"words" queue that PrintingConsumer reads, then waits up to 60 s for one countdown
 * per word. The exit code is 0 when every word arrived in time and 1 otherwise.
 */
package cn.renberio.example;

import cn.renberio.common.redis.emu.ReceiveStatus;
import cn.renberio.common.redis.queue.RedisMessageQueue;
import cn.renberio.common.redis.queue.RedisQueue;
import cn.renberio.common.redis.util.RedisUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Sends the words given on the command line through a Redis queue, prints them as the consumer bean receives them,
 * stores one value with RedisUtil and prints it back, then exits.
 */
@SpringBootApplication(scanBasePackages = {"cn.renberio.common", "cn.renberio.example"})
public class ExampleApplication {
    // Static so that the Spring-created consumer and main share it. It is set before the context
    // starts, so it exists before any delivery.
    private static CountDownLatch received;

    @Component
    public static class PrintingConsumer implements RedisMessageQueue<String> {
        @Override
        public ReceiveStatus receive(String word) {
            System.out.println("received: " + word);
            received.countDown();
            return ReceiveStatus.SUCCESS;
        }

        @Override
        public int count() {
            return 1;
        }

        @Override
        public RedisQueue<String> getRedisQueue() {
            return RedisQueue.getInstance("example", "words");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // With no arguments the count is zero, and the wait below returns true at once.
        received = new CountDownLatch(args.length);
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        RedisQueue<String> queue = RedisQueue.getInstance("example", "words");
        for (String word : args) {
            queue.send(word);
            System.out.println("sent: " + word);
        }
        RedisUtil.set("example:value", "stored with RedisUtil.set", 1L);
        System.out.println("RedisUtil.get: " + RedisUtil.get("example:value"));
        // Deleted right after reading, so the demo leaves no key behind.
        RedisUtil.del("example:value");
        boolean done = received.await(60, TimeUnit.SECONDS);
        // SpringApplication.exit closes the context and returns the code chosen by the generator.
        System.exit(SpringApplication.exit(context, () -> done ? 0 : 1));
    }
}
