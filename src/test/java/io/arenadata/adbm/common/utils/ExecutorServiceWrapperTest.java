/*
 * Checks the life cycle of ExecutorServiceWrapper. get throws IllegalStateException before init
 * and after close, and only the first init reports true. Tasks run on NamedThreadFactory threads,
 * named from the prefix plus a count that starts at 1 and marked as daemon threads, and close
 * shuts down the executor that init received.
 */
package io.arenadata.adbm.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutorServiceWrapperTest {

    @Test
    void initialisesOnceRunsOnNamedDaemonThreadsAndShutsDown() throws Exception {
        ExecutorServiceWrapper wrapper = new ExecutorServiceWrapper(1);
        assertThrows(IllegalStateException.class, wrapper::get);

        ExecutorService executor = Executors.newSingleThreadExecutor(
                new ExecutorServiceWrapper.NamedThreadFactory("worker"));
        assertTrue(wrapper.init(() -> executor));
        assertFalse(wrapper.init(() -> executor));

        Thread thread = wrapper.get().submit(Thread::currentThread).get();
        assertEquals("worker-1", thread.getName());
        assertTrue(thread.isDaemon());

        wrapper.close();
        assertTrue(executor.isShutdown());
        assertThrows(IllegalStateException.class, wrapper::get);
    }
}
