package app.bandit;

/**
 * Суффиксы имён файлов результатов: время, номер процесса и счётчик вызовов.
 */
public final class StampGenerator
{
	private static int count = 0;

	public static synchronized String next()
	{
		count++;
		return System.currentTimeMillis() + "_" + ProcessHandle.current().pid() + "_" + count;
	}
}
