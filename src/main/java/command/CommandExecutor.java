/*
 * Queues commands on one background thread, so they run in submission order and a slow one delays
 * those after it.
 */
package command;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs commands one after another off the main thread.
 */
public class CommandExecutor {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void startCommand(Runnable command) {
        executor.execute(command);
    }
}
