/*
 * Connection tests against two controller processes from Rig.standIn, sharing one window. One
 * process answers at Rig.PORT; the other is suspended and never replies. Each test ends
 * disconnected, so the next one can connect again.
 */
package briroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectTest {

    static final String SILENT_PORT = "/dev/ttyACM8";
    static Process controller;
    static Process silent;
    static MainWindow window;

    @BeforeClass
    public static void start() throws Exception {
        controller = Rig.standIn(Rig.PORT);
        // A stopped stand-in: its port opens, but nothing answers.
        silent = Rig.standIn(SILENT_PORT);
        // Sends SIGSTOP through the system kill command and waits for the command to finish.
        new ProcessBuilder("kill", "-STOP", String.valueOf(silent.pid())).start().waitFor();
        // The window is built after both processes run, since its port list is read only when it
        // opens.
        window = Rig.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        controller.destroy();
        // A forced kill is needed because a stopped process does not act on the plain termination
        // signal. The link file is then deleted in case it was left behind.
        silent.destroyForcibly();
        Files.deleteIfExists(Paths.get(SILENT_PORT));
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        Rig.connect(window, Rig.PORT);
        Rig.waitFor("the banner", () -> Rig.log(window).contains("Grbl 0.9j"));
        Rig.click(window.connectButton);
        Rig.waitDisconnected(window);
    }

    @Test
    public void connectFailsOnASilentPortThenConnectsToTheController() throws Exception {
        window.portList.setSelectedItem(SILENT_PORT);
        Rig.click(window.connectButton);
        // The silent port's failure shows in the label, and the button keeps its Connect text.
        Rig.waitFor("Connect fail.", () -> window.connectLabel.getText().equals("Connect fail."));
        assertEquals("Connect", window.connectButton.getText());
        Rig.connect(window, Rig.PORT);
        Rig.run(window, window.clearAlarmButton);
        Rig.waitFor("the controller's reply", () -> Rig.log(window).contains("[Caution: Unlocked]"));
        Rig.click(window.connectButton);
        Rig.waitDisconnected(window);
    }

    @Test
    public void resetToContinueFromTheControllerDisconnects() throws Exception {
        Rig.connect(window, Rig.PORT);
        // A probe that touches nothing.
        Rig.send(window, "G38.2Z-1");
        Rig.waitDisconnected(window);
        assertTrue(Rig.log(window).contains("ALARM: Probe fail"));
    }
}
