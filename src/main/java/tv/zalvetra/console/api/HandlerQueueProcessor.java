/*
 * Runs queued Runnables one at a time on the thread of an Android Handler. Adding a task, or
 * turning processing back on, posts drainTask. Each drainTask run takes the head of the list while
 * holding the shared lock, marks the processor busy, runs the task, and reposts itself while tasks
 * remain and processing is enabled. While busy is set, the drain step keeps reposting itself
 * instead of taking the next task, until onRequestCompleted clears the flag. The list's own
 * monitor guards enabled, drainScheduled and the list; the lock object covers each whole drain
 * step.
 */
package tv.zalvetra.console.api;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;

class HandlerQueueProcessor extends RequestFactory.RequestQueueProcessor {
    /**
     * Starts true, so tasks added before any processRequests call are drained at once.
     */
    private boolean enabled = true;
    private boolean busy;
    private boolean drainScheduled;
    private final List<Runnable> queue = new LinkedList<Runnable>();
    private final Handler handler;
    /**
     * Held for each whole drain step, so code that synchronizes on the same object cannot
     * interleave with a running task.
     */
    private final Object lock;
    private Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Retry later while a request is still running
                if (busy) {
                    // Posting itself goes to the back of the handler's message queue, so other
                    // messages run before the next check instead of the thread spinning here.
                    handler.post(this);
                    return;
                }
                Runnable task = null;
                // Only the removal holds the queue monitor, so addToQueue from another thread is
                // not blocked while the task runs.
                synchronized (queue) {
                    if (queue.size() > 0) {
                        task = queue.remove(0);
                    }
                }
                if (task != null) {
                    busy = true;
                    processRequest(task);
                }
                synchronized (queue) {
                    // When disabled, remaining tasks stay queued until processRequests(true) posts
                    // the drain task again.
                    if (enabled) {
                        if (queue.size() == 0) {
                            drainScheduled = false;
                        } else {
                            handler.post(drainTask);
                        }
                    }
                }
            }
        }
    };

    /**
     * Null handler or lock fails here with NullPointerException instead of at the first post.
     */
    public HandlerQueueProcessor(RequestFactory factory, Handler handler, Object lock) {
        super(factory);
        if (handler == null) {
            throw new NullPointerException();
        }
        if (lock == null) {
            throw new NullPointerException();
        }
        this.handler = handler;
        this.lock = lock;
    }

    /**
     * Clears busy so the next drain run can take a task; until then drain runs only repost
     * themselves.
     */
    public void onRequestCompleted() {
        busy = false;
    }

    @Override
    public boolean isProcessingRequests() {
        // Reports the enabled flag, not whether a task is currently running.
        return enabled;
    }

    @Override
    public void processRequests(boolean enabled) {
        synchronized (queue) {
            this.enabled = enabled;
            if (this.enabled && !drainScheduled) {
                handler.post(drainTask);
            } else if (!this.enabled) {
                handler.removeCallbacks(drainTask);
            }
        }
    }

    @Override
    public void addToQueue(Runnable task) {
        synchronized (queue) {
            this.queue.add(task);
            if (enabled && !drainScheduled) {
                handler.post(drainTask);
            }
        }
    }

    @Override
    public void processAllRequests() {
    }

    @Override
    public void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    @Override
    protected void processRequest(Runnable task) {
        task.run();
    }
}
