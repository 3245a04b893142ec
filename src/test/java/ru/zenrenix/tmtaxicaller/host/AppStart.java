package ru.zenrenix.tmtaxicaller.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the stand-in servers, launches the launcher activity as the
 * system would, lets the start sequence finish, prints the visible screen and writes its picture to
 * target/screen.png. Run it with -Dtest=AppStart; -Dstart.millis sets how long the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // -Dstub.stepMillis overrides the 20000 given to the servers; Long.getLong falls back to
        // it when the property is absent or not a number.
        host.startServers(Long.getLong("stub.stepMillis", 20000));
        try {
            // Set before launch, so the app starts with this location already in place.
            host.setLocation(54.1961, 37.6182);
            host.launch();
            host.run(Long.getLong("start.millis", 5000));
            System.out.println(host.screen());
            host.png(new File("target/screen.png"));
        } finally {
            // In finally, so the servers stop even when launch or the screen dump throws.
            host.stop();
        }
    }
}
