/*
 * A Robolectric run of the app's start: it resolves the launcher intent, checks that it targets
 * StartingActivity, launches it, and lets three seconds of main-looper time pass. It then captures
 * the activity and saves the picture.
 */
package com.elromex.live255;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.elromex.live255.activity.StartingActivity;
import com.elromex.live255.testing.AppTestCase;
import com.elromex.live255.testing.Screenshots;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The README's start command: the launcher activity with the stub server; writes target/screen.png. */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent intent = launcherIntent();
        assertEquals(StartingActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = launch(StartingActivity.class, intent);
        // Advances the main looper's clock by 3000 ms, running any tasks posted within that time
        // before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Screenshots.savePng(Screenshots.capture(activity), "target/screen.png");
    }
}
