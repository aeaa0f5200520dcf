/*
 * Checks SpringUtil before and after it is given a context. Lookups return null, and async actions
 * wait until a context holding a "greeting" String bean is refreshed. After that, held actions run
 * and new ones run at once. The static fields carry the results and the context from one ordered
 * test to the next.
 */
package cn.renberio.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

// SpringUtil的状态是静态的: 按顺序先测上下文设置之前, 再测之后
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpringUtilTest {
	/**
	 * Vector keeps appends synchronized, and test 2 compares its contents, in order, to an exact
	 * list.
	 */
	private static final List<Object> ran = new Vector<>();
	private static AnnotationConfigApplicationContext context;

	@Test
	@Order(1)
	void beforeTheContextIsSetBeansAreNullAndActionsAreHeld() {
		assertNull(SpringUtil.getBean(String.class));
		assertNull(SpringUtil.getBean("greeting"));
		// Registered first, but the expected list in test 2 has three entries, so its exception
		// must not keep the later actions from running.
		SpringUtil.asyncAction(applicationContext -> {
			throw new IllegalStateException("a failing action does not stop the others");
		});
		SpringUtil.asyncAction(ran::add);
		SpringUtil.asyncGetBean("greeting", ran::add);
		SpringUtil.asyncGetBean(String.class, ran::add);
		assertTrue(ran.isEmpty());
	}

	@Test
	@Order(2)
	void heldActionsRunOnceTheContextIsSetAndLaterOnesAtOnce() {
		context = new AnnotationConfigApplicationContext();
		context.scan("cn.renberio.common.core");
		context.registerBean("greeting", String.class, () -> "hello");
		context.refresh();
		// The context comes from asyncAction, then one "hello" each from the lookup by name and
		// the lookup by type.
		assertEquals(List.of(context, "hello", "hello"), ran);
		SpringUtil.asyncGetBean("greeting", String.class, ran::add);
		assertEquals(List.of(context, "hello", "hello", "hello"), ran);
	}

	@Test
	@Order(3)
	void getBeanByTypeByNameAndByBoth() {
		assertSame(context, SpringUtil.getApplicationContext());
		assertEquals("hello", SpringUtil.getBean(String.class));
		assertEquals("hello", SpringUtil.getBean("greeting"));
		assertEquals("hello", SpringUtil.getBean("greeting", String.class));
	}
}
