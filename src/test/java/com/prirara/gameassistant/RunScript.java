/*
 * Runs one script against a picture given on the command line: the PNG becomes the captured
 * screen, and then the script runs through ScriptManager.
 */
package com.prirara.gameassistant;

import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prirara.gameassistant.screenshot.ScreenCapManager;
import com.prirara.gameassistant.screenshot.ScreenHost;
import com.prirara.gameassistant.utils.ScriptManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: mvn -B -q test -Dtest=RunScript -Dscript=FILE -Dscreen=PNG. Robolectric boots the
 * app from its manifest; this plays the host and the device - grants screen capture and shows
 * the PNG as the mirrored screen - then runs the script, whose print goes to stdout.
 */
@RunWith(RobolectricTestRunner.class)
public class RunScript {

    @Test
    public void run() throws Exception {
        Bitmap screen = BitmapFactory.decodeFile(System.getProperty("screen"));
        ScreenHost host = new ScreenHost();
        ScreenCapManager.getInstance().init(RuntimeEnvironment.getApplication(), host.grant());
        // show draws into the manager's current image reader, so the size is set first; sizing to
        // the PNG makes the mirrored frame match the picture pixel for pixel.
        ScreenCapManager.getInstance().updateScreenSize(screen.getWidth(), screen.getHeight(), null);
        host.show(screen);
        // A non-null result from runScript fails the run.
        assertNull(ScriptManager.getInstance().runScript(new File(System.getProperty("script")).getAbsoluteFile()));
    }
}
