package ru.ep.sdo;

import com.jgoodies.binding.extras.list.ArrayListModelFetch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import ru.ep.sdo.concurrent.DefaultTask;
import ru.ep.sdo.concurrent.SDOCall;
import ru.ep.sdo.concurrent.SwingTask;

/**
 * A simple implementation of {@link Session} that is based on
 * {@link java.util.concurrent.ExecutorService}.
 *
 *
 */
public abstract class AsyncSession extends AbstractSession {

    /**
     * Threading model where tasks run on the calling thread.
     *
     */
    public static final int THREAD_MODEL_SINGLE = 0;

    /**
     * Threading model where threaded tasks are wrapped into a swing task and
     * run on the session executor.
     *
     */
    public static final int THREAD_MODEL_SWING = 1;
    /**
     * Configured client session threading model. Defaults to
     * THREAD_MODEL_SINGLE.
     */
    private int threadModel = THREAD_MODEL_SINGLE;
    /**
     * Defines session thread pool.
     */
    private ExecutorService threadPool = null;
    /**
     * Property specifying the session thread model.
     */
    public static final String PROPERTYNAME_THREAD_MODEL = "threadModel";
    /**
     * Lock serialising execution of tasks.
     *
     */
    private ReentrantLock executionLock = new ReentrantLock();

    public AsyncSession() {
        setThreadModel(THREAD_MODEL_SINGLE);
    }

    /**
     * Returns session thread model.
     */

    public int getThreadModel() {
        return threadModel;
    }

    /**
     * Sets session thread model.
     */

    public void setThreadModel(int threadModel) {
        // Only the two THREAD_MODEL_* constants are accepted. Any other value throws and leaves
        // the current model unchanged.
        switch (threadModel) {
            case THREAD_MODEL_SINGLE:
            case THREAD_MODEL_SWING:
                int oldValue = this.threadModel;
                this.threadModel = threadModel;
                firePropertyChange(PROPERTYNAME_THREAD_MODEL, oldValue,
                        threadModel);
                break;
            default:
                throw new IllegalArgumentException(
                        "Illegal value for ThreadModel");
        }
    }

    /**
     * @see ru.ep.sdo.Session#close()
     */
    public void close() {
        if (threadPool != null) // do nothing if it's not even initialized
        {
            // shutdownNow interrupts the running task and drops queued ones.
            threadPool.shutdownNow();
        }
    }

    /**
     * Runs the task either on the session executor or synchronously on the
     * current thread, depending on the thread model and the
     * <code>isGui</code> flag.
     *
     * @param task
     * @param isGui
     * @throws SDOException
     */
    public void runTask(SDOCall<Object> task, boolean isGui) {
        CallDelegate callDelegate = new CallDelegate(task);
        callDelegate.setProgressMonitor(progressMonitor);

        // Only GUI tasks under a non-single thread model are handed off. Everything else runs
        // synchronously on the calling thread.
        if (isGui && getThreadModel() != THREAD_MODEL_SINGLE) {
            if (getThreadModel() == THREAD_MODEL_SWING) {
                runTask(new SwingTask(callDelegate), isGui);
            } else
            {
                runTask(new DefaultTask(callDelegate), isGui);
            }
        } else // just do it
        {
            // The lock is reentrant, so CallDelegate.call() can lock it again on the same thread
            // without deadlocking. It stays held until done() has finished.
            executionLock.lock();

            try {
                try {
                    callDelegate.call();
                } finally {
                    // done() runs even when call() throws. Any exception, from either call, is
                    // rethrown wrapped by SDOException.createException.
                    callDelegate.done();
                }
            } catch (Exception e) {
                throw SDOException.createException(e);
            } finally {
                executionLock.unlock();
            }
        }
    }

    /**
     * Submits the runnable to the session executor when the task is threaded
     * and the thread model is not single; otherwise runs it synchronously
     * under the execution lock.
     *
     * @param task
     * @param isGui
     */
    private void runTask(Runnable task, boolean isGui) {
        if (isGui && getThreadModel() != THREAD_MODEL_SINGLE) {
            getExecutor().execute(task);
        } else // just do it
        {
            executionLock.lock();

            try {
                task.run();
            } finally {
                executionLock.unlock();
            }
        }
    }

    /**
     * returns the single instance of the
     * {@link java.util.concurrent.ExecutorService}.
     *
     * @return single instance of the
     *         {@link java.util.concurrent.ExecutorService})
     */
    private ExecutorService getExecutor() {
        if (threadPool == null) {
            // Created lazily, with a single thread, so submitted tasks run one at a time in
            // submission order.
            threadPool = Executors.newSingleThreadExecutor(new SessionThreadFactory());
        }

        return threadPool;
    }

    /**
     * Wraps a call so that it runs under the session execution lock and between
     * progressMonitor.begin() and end(). Every other method simply forwards to the wrapped call.
     */
    private class CallDelegate implements SDOCall<Object> {

        /**
         * The delegated task.
         */
        private SDOCall<Object> call;

        public CallDelegate(SDOCall<Object> call) {
            super();
            this.call = call;
        }

        public Object call()
                throws Exception {
            Object result = null;

            executionLock.lock();

            try {
                progressMonitor.begin();

                try {
                    result = call.call();
                } finally {
                    // end() is called even when the call fails, so the monitor is never left
                    // running.
                    progressMonitor.end();
                }
            } finally {
                executionLock.unlock();
            }

            return result;
        }

        public void done() {
            call.done();
        }

        public ProgressMonitor getProgressMonitor() {
            return call.getProgressMonitor();
        }

        public Object getResult() {
            return call.getResult();
        }

        public ArrayListModelFetch getSource() {
            return call.getSource();
        }

        public Object longCall() throws Exception {
            return call.longCall();
        }

        public void setProgressMonitor(ProgressMonitor progressMonitor) {
            call.setProgressMonitor(progressMonitor);
        }

    }

    private static class SessionThreadFactory implements ThreadFactory {

        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        public SessionThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // The pool number is static, so each factory gets a distinct prefix, for example
            // "SDO-AsyncSession-2-thread-1" for the second factory's first thread.
            namePrefix = "SDO-AsyncSession-" + poolNumber.getAndIncrement()
                    + "-thread-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r, namePrefix
                    + threadNumber.getAndIncrement(), 0);

            // Threads are non-daemon and normal priority whatever the creating thread uses, so the
            // JVM waits for a running task unless close() is called.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }

            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }

            return t;
        }
    }
}
