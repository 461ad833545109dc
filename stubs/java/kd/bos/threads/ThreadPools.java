// Stand-in for the platform's class kd.bos.threads.ThreadPools.
package kd.bos.threads;

public class ThreadPools {
    /** Runs each task inline, so a run is deterministic; the request context is the current one. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        // The name and size are never used, and each task runs on the caller's thread before
        // execute returns; a fixed pool hands tasks to worker threads.
        return (task, context) -> task.run();
    }
}
