/*
 * Keeps registered Runnables running by restarting any whose thread has died. keepActive registers
 * a task under an id and calls checkAndRestart, and the first check schedules a Hutool cron job
 * that reruns it every `time` seconds with no task. Each check takes dead entries out of the
 * shared list, gives each a new Thread, re-adds it and starts it.
 */
package cn.renberio.common.core;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.CronUtil;
import lombok.Data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ThreadKeepActiveUtil {
	private static List<ThreadMap> threadMaps = new Vector<ThreadMap>();
	private static boolean hasInit = false;
	// s 检测时间
	private static int time = 10;

	/**
	 * 执行cron
	 */
	private static void init() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				ThreadKeepActiveUtil.checkAndRestart(null, null);

			}
		};
		// 10s检查一次
		String cron = "*/" + time + " * * * * *";
		CronUtil.schedule(cron, runnable);
		CronUtil.setMatchSecond(true);
		CronUtil.start(true);
		hasInit = true;
	}

	/**
	 * 保持存活
	 * 
	 * @param runnable
	 */
	public static void keepActive(Runnable runnable) {
		keepActive(IdUtil.simpleUUID(), runnable);
	}

	/**
	 * 保持存活
	 * 
	 * @param id
	 * @param runnable
	 */
	public static void keepActive(String id, Runnable runnable) {
		Assert.isTrue(StrUtil.isNotBlank(id) && runnable != null, "id或者线程不可为空");
		checkAndRestart(id, runnable);
	}

	/**
	 * 保持存活
	 */
	private static synchronized void checkAndRestart(String id, Runnable runnable) {
		if (!hasInit) {
			// 初始化
			init();
		}
		Iterator<ThreadMap> it = threadMaps.iterator();
		List<ThreadMap> addList = null;
		while (it.hasNext()) {
			ThreadMap temp = it.next();
			if (temp.getThread().isAlive()) {
				// 线程存活则跳过
				continue;
			}
			if (addList == null)
				addList = new ArrayList<ThreadMap>();
			// A dead entry with the same id takes the new runnable, and id is cleared so no second
			// entry is created below.
			if (StrUtil.equals(temp.getId(), id)) {
				temp.setRunnable(runnable);
				// 赋值 防止到最后在创建
				id = null;
				runnable = null;
			}
			addList.add(temp);
			// Removing through the iterator avoids ConcurrentModificationException; the entry
			// returns with its new thread further down.
			it.remove();
		}
		if (StrUtil.isNotBlank(id) && runnable != null) {
			if (addList == null)
				addList = new ArrayList<ThreadMap>();
			ThreadMap threadMap = new ThreadMap();
			threadMap.setId(id);
			threadMap.setRunnable(runnable);
			addList.add(threadMap);
		}
		if (addList != null) {
			for (ThreadMap temp : addList) {
				Thread thread = new Thread(temp.getRunnable());
				temp.setThread(thread);
				threadMaps.add(temp);
				thread.start();
			}
		}

	}

	/**
	 * 自动重启实体类
	 */
	@Data
	private static class ThreadMap {
		private String id;
		private Runnable runnable;
		private Thread thread;
	}

}
