package cn.renberio.common.core;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

// @Component spring管理用
@Component
public class SpringUtil implements ApplicationContextAware {
	/**
	 * 
	 * spring日志记录类
	 */
	private static final Logger log = LoggerFactory.getLogger(SpringUtil.class);
	/**
	 * spring-Application.context;
	 */
	private static ApplicationContext applicationContext;
	/**
	 * 未初始化前需要进行的操作列表
	 */
	private static List<Consumer<ApplicationContext>> needInitList = new Vector<>();

	/**
	 * 获取spring管理的对象
	 * @param clazz  Bean的类型
	 * @param   <T>  返回需要进行操作的bean
	 * @return
	 */
	public static <T> T getBean(Class<T> clazz) {
		return getBean(null, clazz);
	}

	/**
	 * 获取spring管理的对象
	 * 
	 * @param name bean名字
	 * @param <T>  返回需要进行操作的bean
	 * @return
	 */
	public static <T> T getBean(String name) {
		return getBean(name, null);
	}

	/**
	 * 获取spring管理的对象
	 * @param name  Bean名字
	 * @param clazz Bean类型
	 * @param <T>   返回需要进行操作的bean
	 * @return
	 */
	public static <T> T getBean(String name, Class<T> clazz) {
		// Until the context is set, every getBean overload returns null instead of throwing.
		// Passing neither a name nor a class also returns null.
		if (applicationContext == null) {
			return null;
		} else if (name != null && clazz != null) {
			return applicationContext.getBean(name, clazz);
		} else if (name != null) {
			// This cast is unchecked, so a bean of the wrong type fails with ClassCastException at
			// the caller's assignment, not here.
			return (T) applicationContext.getBean(name);
		} else if (clazz != null) {
			return applicationContext.getBean(clazz);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * 异步回调 获取spring管理的对象
	 * @param clazz    Bean类型
	 * @param consumer 传递的函数  如果为null 执行consumber.accept()时失败
	 * @param <T>      返回需要进行操作的bean
	 */
	public static <T> void asyncGetBean(Class<T> clazz, Consumer<T> consumer) {
		asyncGetBean(null, clazz, consumer);
	}

	/**
	 * 异步回调 获取spring管理的对象
	 * @param name     bean名字
	 * @param consumer 传递的函数 如果为null 执行consumer.accept()失败
	 * @param <T>      返回需要进行操作的bean
	 */
	public static <T> void asyncGetBean(String name, Consumer<T> consumer) {
		asyncGetBean(name, null, consumer);
	}

	/**
	 * @param name     Bean名字
	 * @param clazz    Bean类型
	 * @param consumer 传递的函数 如果为null consumer.accept()失败
	 * @param <T>      返回需要进行操作的bean
	 */
	public static <T> void asyncGetBean(final String name, final Class<T> clazz, final Consumer<T> consumer) {
		asyncAction(new Consumer<ApplicationContext>() {
			@Override
			public void accept(ApplicationContext applicationContext) {
				T t = getBean(name, clazz);
				consumer.accept(t);
			}
		});
	}

	/**
	 * 异步执行 
	 * @param consumer  传入的函数式接口 ApplicationContext spring上下文实例 执行 accept时执行函数体
	 */
	public static void asyncAction(Consumer<ApplicationContext> consumer) {
		// 如果spring执行完set方法之前调用 那么会暂存入未执行存储队列
		if (applicationContext == null) {
			// Queued callbacks run once, when setApplicationContext calls init. Callbacks added
			// after that run immediately on the caller's thread.
			needInitList.add(consumer);
		} else {
			// 如果spring执行完set方法之后调用 那么直接进行同步调用
			action(consumer);
		}
	}

	/**
	 * 获取Spring上下文实例
	 * @return
	 */
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * 
	 * 函数动作
	 * @param consumer
	 */
	private static void action(Consumer<ApplicationContext> consumer) {
		try {
			// Exceptions are logged and not rethrown, so one failing callback does not stop the
			// rest of the queue in init.
			consumer.accept(applicationContext);
		} catch (Exception e) {
			// action异常的话记录日志
			log.error("SpringIoc执行失败", e);
		}
	}

	/**
	 * 初始化未初始化时没执行的操作
	 */
	private static void init() {
		if (needInitList.size() > 0) {
			Iterator<Consumer<ApplicationContext>> it = needInitList.iterator();
			while (it.hasNext()) {
				action(it.next());
				// 防止重复执行
				it.remove();
			}
		}
	}

	/**
	 * 当 spring-Application.context Bean 加载完毕后立即触发
	 * 执行applicationContext set方法后 调用init方法 初始化needInitList列表中存储的函数
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// 开始对applicationContext赋值 则 asyncGetBean asyncAction都可以完成
		SpringUtil.applicationContext = applicationContext;
		// The context is assigned first, so queued callbacks see a non-null context and their
		// getBean calls can succeed.
		init();
	}

}
