/*
 * Checks that ThreadKeepActiveUtil restarts a runnable that has returned, and that it refuses a
 * blank thread id.
 */
package cn.renberio.common.core;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadKeepActiveUtilTest {

	@Test
	void aRunnableThatReturnsIsStartedAgainByTheCheck() throws InterruptedException {
		// Two counts: the first run plus at least one restart by the periodic check.
		CountDownLatch runs = new CountDownLatch(2);
		ThreadKeepActiveUtil.keepActive("keep-active-test", runs::countDown);
		// 每10s检查一次
		assertTrue(runs.await(15, TimeUnit.SECONDS));
	}

	@Test
	void aBlankIdIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> ThreadKeepActiveUtil.keepActive(" ", () -> {
		}));
	}
}
