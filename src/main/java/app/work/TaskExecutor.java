/*
 * Declares how to run a Runnable now or after a given delay.
 */
package app.work;

public interface TaskExecutor {
    void execute(Runnable runnable);

    void postDelayed(long delay, Runnable runnable);
}
