package io.quarafen.quarafen;

import androidx.core.content.FileProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.quarafen.quarafen.jobqueue.ImageProcessingQueue;
import io.realm.Realm;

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
        // The image queue and the file provider keep the first test's application and its cache
        // folder (the flyer thumbnails'), which is not this test's: a phone's process has one.
        ReflectionHelpers.setStaticField(ImageProcessingQueue.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The test's screens and services leave the bus and stop listening to the store, as on a phone
     * they are stopped and gone: neither work of theirs still running on another thread (a flyer
     * thumbnail job) nor a later test's writes redraw their lists.
     */
    @Override
    public void afterTest(Method method) {
        EventBus bus = EventBus.getDefault();
        Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) bus.unregister(subscriber);
        List<?> listeners = ReflectionHelpers.getStaticField(Realm.class, "LISTENERS");
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
