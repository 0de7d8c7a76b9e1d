package io.quarafen.quarafen;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app (MyApplication, unchanged) as Robolectric hosts it, test after test in one process
 * (robolectric.properties). Robolectric empties the main looper after each test, but EventBus
 * lives on: a delivery its main-thread poster had just handed to the looper would be lost with
 * the poster still marked busy, and no later main-thread event would reach any screen.
 */
public class MyApplicationOnHost extends MyApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        Object poster = ReflectionHelpers.getField(EventBus.getDefault(), "mainThreadPoster");
        synchronized (poster) {
            ReflectionHelpers.setField(poster, "handlerActive", false);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
