// Stand-in for the platform's interface kd.bos.threads.ThreadPool.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task, RequestContext context);
}
