package com.elromex.live255.broadcast;

import android.support.v4.content.LocalBroadcastManager;

import com.elromex.live255.testing.AppTestCase;

import org.junit.Before;

import java.lang.reflect.Field;

/**
 * Base of the broadcast tests. support-v4's LocalBroadcastManager keeps one instance per JVM, bound
 * to the first test's Application; each test here starts with a fresh one, as each app start has.
 */
public abstract class BroadcastTestCase extends AppTestCase {

    @Before
    public void freshLocalBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
