/*
 * Drives ExampleActivity under Robolectric until isDone or 1000 rounds. Each round steps the main
 * looper by 10 ms of simulated time, starts by hand any service the app asked for, and sleeps 10
 * ms of real time so background threads can progress.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bridano.sdkandroid.core.MediaDownloadService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity under Robolectric, playing the OS: it runs the main looper and starts the
 * download service that the SDK asks for. Not part of the test run: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // At most 1000 rounds of roughly 10 ms real sleep each, so about ten seconds of wall time
        // before giving up.
        for (int i = 0; i < 1000 && !controller.get().isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                // Creates the service and delivers the intent with start id 1, as the OS would.
                Robolectric.buildService(MediaDownloadService.class, service).create().startCommand(0, 1);
            }
            Thread.sleep(10);
        }
        // Tearing down runs onDestroy, which stops the manager and the server.
        controller.pause().stop().destroy();
    }
}
