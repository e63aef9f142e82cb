/*
 * Test helpers that start the controller process and the program, press controls on the Swing
 * event thread, and read the log. Waits poll the window from the test thread until a condition
 * holds or 15 seconds pass. A time-out fails the calling test.
 */
package briroria;

import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Starts the program and the controller stand-in, and works the window as a user does. */
class Rig {

    static final String PORT = "/dev/ttyACM9";

    /** Starts the stand-in with its port linked at link, and waits until the port is there. */
    static Process standIn(String link) throws Exception {
        Process process = new ProcessBuilder("python3", "stubs/grbl.py", link).redirectErrorStream(true).start();
        // The first line of the process's output, stderr included, is the ready signal, and
        // readLine blocks until it arrives.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }

    static MainWindow start() {
        CuScribe.main(new String[0]);
        // main must have built the window by the time it returns, since the window is found by
        // scanning every open frame.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow) {
                return (MainWindow) frame;
            }
        }
        throw new AssertionError("no main window");
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked every 50 ms; on time-out, fail throws an AssertionError that
        // ends the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait runs the click on the event thread and returns only after its listeners
        // have finished.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static void connect(MainWindow window, String port) throws Exception {
        window.portList.setSelectedItem(port);
        click(window.connectButton);
        // A finished connection needs both the Disconnect text and an enabled Home button.
        waitFor("connection", () -> window.connectButton.getText().equals("Disconnect") && window.homeButton.isEnabled());
    }

    static void waitDisconnected(MainWindow window) throws InterruptedException {
        waitFor("disconnection", () -> window.connectButton.getText().equals("Connect")
                && !window.homeButton.isEnabled() && window.portList.isEnabled() && window.connectButton.isEnabled());
    }

    /** Presses a command control and waits until the loop has run its command. */
    static void run(MainWindow window, AbstractButton button) throws Exception {
        click(button);
        // The wait ends as soon as commandPending is false.
        waitFor(button.getText(), () -> !window.serial.commandPending);
    }

    static void send(MainWindow window, String gcode) throws Exception {
        window.gcodeInput.setText(gcode);
        run(window, window.sendButton);
    }

    static void sendFile(MainWindow window, String gcode) throws Exception {
        Path file = Files.createTempFile("job", ".gcode");
        Files.writeString(file, gcode);
        window.fileLocation.setText(file.toString());
        // Returns without waiting; callers then wait on the log or on the buttons.
        click(window.sendFileButton);
    }

    static String log(MainWindow window) {
        return window.getReceivedTextArea().getText();
    }

    /** The number after the last place in the log where prefix stands. */
    static double last(MainWindow window, String prefix) {
        Matcher matcher = Pattern.compile(Pattern.quote(prefix) + "([-0-9.]+)").matcher(log(window));
        // The value stays NaN when prefix never appears. Each match overwrites it, so a log with
        // $100=78 followed later by $100=80 gives 80.
        double value = Double.NaN;
        while (matcher.find()) {
            value = Double.parseDouble(matcher.group(1));
        }
        return value;
    }
}
