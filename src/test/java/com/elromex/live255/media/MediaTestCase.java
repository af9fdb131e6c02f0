package com.elromex.live255.media;

import com.elromex.live255.service.NativeLibInitializer;
import com.elromex.live255.testing.AppTestCase;

import org.junit.Before;

/**
 * Base of the media tests. Each test is a fresh start of the app, so the native libraries are
 * set up again at sign-in: Robolectric empties every looper between tests, which ends the
 * streaming service's event polling (it re-arms itself and is started only by the set-up).
 */
public abstract class MediaTestCase extends AppTestCase {

    @Before
    public void startNativeLibrariesAgainAtSignIn() {
        NativeLibInitializer.terminate();
    }
}
