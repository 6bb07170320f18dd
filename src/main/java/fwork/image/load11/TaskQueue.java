/*
 * Singleton running image tasks on three shared worker threads; further tasks wait in the pool's
 * queue and start in submission order as threads free up.
 */
package fwork.image.load11;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载任务队列，任务在后台线程中执行
 */
public class TaskQueue {

	private static TaskQueue instance;
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	public static synchronized TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}

	public void addTask(AsyncImageTask task) {
		executor.execute(task);
	}
}
