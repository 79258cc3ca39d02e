/*
 * Keeps at most one ExecutorService at a time in an atomic reference: init sets it once, get hands
 * it out, and close clears it and shuts it down. get throws until init succeeds and again after
 * close, and a later init can set a new executor. Shutdown waits the configured number of seconds
 * before forcing the executor to stop. NamedThreadFactory makes daemon threads named from a prefix
 * and a counter.
 */
package io.arenadata.adbm.common.utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
@RequiredArgsConstructor
public class ExecutorServiceWrapper implements AutoCloseable {
    private final AtomicReference<ExecutorService> executorRef = new AtomicReference<>();
    private final int timeToWaitBeforeStopInSeconds;

    public ExecutorService get() {
        val executor = executorRef.get();
        if (executor != null) {
            return executor;
        }

        throw new IllegalStateException("Executor has not been initialized yet");
    }

    /**
     * Conditional creation of executor.<br><b>Warning</b> executor supplier can be called but result of method will be false
     * in case this wrapper was already initialized
     * @param executorSupplier executor supplier
     * @return true if initialization was successful
     */
    public boolean init(Supplier<ExecutorService> executorSupplier) {
        // This cheap check skips calling the supplier in the common case, but another thread can
        // still win between here and the compareAndSet below.
        if (executorRef.get() != null) {
            log.warn("Executor wrapper has been already initialized");
            return false;
        }

        val executor = executorSupplier.get();
        if (executorRef.compareAndSet(null, executor)) {
            return true;
        }

        // The losing caller's executor is never stored, so it is shut down here to keep its
        // threads from lingering.
        gracefulShutdown(executor);
        return false;
    }

    @Override
    public void close() {
        // Clearing the reference makes a second close a no-op, and get throws after this.
        val executor = executorRef.getAndSet(null);

        if (executor != null) {
            gracefulShutdown(executor);
        }
    }

    private void gracefulShutdown(ExecutorService executor) {
        executor.shutdown();
        try {
            // On timeout, shutdownNow interrupts running tasks and returns queued tasks that never
            // started; only their count is logged.
            if (!executor.awaitTermination(timeToWaitBeforeStopInSeconds, TimeUnit.SECONDS)) {
                List<Runnable> rejected = executor.shutdownNow();
                log.debug("Rejected tasks: {}", rejected.size());
            }
        } catch (InterruptedException e) {
            // Forces the stop, then restores the interrupt flag that awaitTermination cleared, so
            // callers can still see it.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger sequence = new AtomicInteger(1);
        private final String prefix;

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // The counter starts at 1, so prefix "verify" gives "verify-1", then "verify-2".
            thread.setName(prefix + "-" + sequence.getAndIncrement());
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        }
    }
}
