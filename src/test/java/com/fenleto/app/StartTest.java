/*
 * Checks that create answers a different texture id each time and opens an event channel, through
 * which a stop is reported as idle. Also checks that AppExecutor.getInstance gives the same
 * instance when eight threads make their first call together.
 */
package com.fenleto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import app.executor.AppExecutor;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void createAnswersATextureIdAndOpensItsEventChannel() {
        Dart dart = new Dart();
        long first = dart.create();
        long second = dart.create();
        assertNotEquals(first, second);
        List<Map<String, Object>> events = dart.listen(second);
        // Stop on a player that never opened still sends an idle state to the listener.
        dart.player("stop", second);
        assertEquals("idle", Dart.last(events, "state").get("state"));
    }

    @Test
    public void racingThreadsGetOneAppExecutor() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // The latch holds all eight tasks until countDown, so their getInstance calls race.
        CountDownLatch start = new CountDownLatch(1);
        List<Future<AppExecutor>> got = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            got.add(pool.submit(() -> {
                start.await();
                return AppExecutor.getInstance();
            }));
        }
        start.countDown();
        for (Future<AppExecutor> future : got) {
            // Every result must be the very same object as the first task's result.
            assertSame(got.get(0).get(), future.get());
        }
        pool.shutdown();
    }
}
