package bee.tool.timer;

/**
 * 替身：bee 框架的定时任务 bee.tool.timer.Task，调度器按 @Quartz 的时间表执行 go()。
 */
public abstract class Task implements Runnable {

	protected abstract void go();

	@Override
	public void run() {
		go();
	}
}
