package com.calvelia.activities.absence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AnimationTest {

    private static Animation finishing(Object target, CountDownLatch finished) {
        return new Animation(target) {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinished(boolean reverse) {
                finished.countDown();
            }
        }.setDuration(100);
    }

    @Test
    void aCollectedTargetLeavesTheOthersRunning() throws Exception {
        new Animation(new Object()) {
            @Override
            public void onProgress(float progress) {
            }
        }.setDuration(60_000).play();
        System.gc();
        CountDownLatch finished = new CountDownLatch(1);
        Object target = new Object();
        finishing(target, finished).play();
        assertTrue(finished.await(5, TimeUnit.SECONDS));
    }

    @Test
    void aFinishCallbackChainsTheNextAnimation() throws Exception {
        CountDownLatch chained = new CountDownLatch(1);
        Object first = new Object(), second = new Object(), running = new Object();
        Animation next = finishing(second, chained);
        new Animation(first) {
            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinished(boolean reverse) {
                next.play();
            }
        }.setDuration(100).play();
        finishing(running, new CountDownLatch(1)).setDuration(60_000).play();
        assertTrue(chained.await(5, TimeUnit.SECONDS));
    }
}
