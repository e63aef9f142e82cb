/*
 * Job tests that drive the shared window through Rig against a controller process at Rig.PORT,
 * with a fresh process for each test. Most tests press a control or send G-code, then wait for the
 * position label or the log to show the result. In the log each sent line is prefixed with ">>"
 * and followed by the controller's replies, which end in "\r\n".
 */
package briroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each test connects to a fresh stand-in: the controller's position starts at 0, 0, 0. */
public class JobsTest {

    static MainWindow window;
    Process controller;

    @BeforeClass
    public static void start() throws Exception {
        // The port list is filled when the window opens.
        Process first = Rig.standIn(Rig.PORT);
        window = Rig.start();
        // The first process only has to exist while the window lists its ports. It is stopped so
        // that each test's @Before starts its own.
        first.destroy();
        first.waitFor();
    }

    @Before
    public void connect() throws Exception {
        controller = Rig.standIn(Rig.PORT);
        // Cleared so that waitForPosition cannot match a label left over from the previous test.
        window.setPositionLabel(" ");
        Rig.connect(window, Rig.PORT);
    }

    @After
    public void disconnect() throws Exception {
        controller.destroy();
        controller.waitFor();
        Rig.click(window.connectButton);
        Rig.waitFor("disconnection", () -> window.connectButton.getText().equals("Connect"));
    }

    void waitForPosition(String position) throws Exception {
        Rig.waitFor(position, () -> window.positionLabel.getText().equals(position));
    }

    @Test
    public void typedGcodeMovesThePositionLabelAndARefusedLineShowsItsError() throws Exception {
        Rig.send(window, "G20G90G0X0.25Y0.5");
        // This is an absolute inch move to X 0.25, Y 0.5, and the label shows each axis to four
        // decimals.
        waitForPosition("  X: 0.2500  Y: 0.5000  Z: 0.0000");
        // Status reports without WPos ($10=1) must not stop the log.
        Rig.send(window, "$10=1");
        // Read before the wait, so only a report that arrives after $10=1 counts.
        long ping = window.serial.lastPing;
        Rig.waitFor("a status report", () -> window.serial.lastPing > ping);
        Rig.send(window, "G99");
        Rig.waitFor("the refusal", () -> Rig.log(window).contains(">>G99\nerror: Unsupported statement"));
    }

    @Test
    public void logShowsStatusTrafficOnlyWhenVerboseAndKeepsWholeLinesPastItsLimit() throws Exception {
        // A filled label shows that at least one status poll has run, so the check below covers
        // polls made with Verbose off.
        Rig.waitFor("a status report", () -> !window.positionLabel.getText().isBlank());
        assertFalse(Rig.log(window).contains("<Idle") || Rig.log(window).contains(">>?"));
        Rig.click(window.verboseCheckBox);
        Rig.waitFor("status traffic", () -> Rig.log(window).contains(">>?") && Rig.log(window).contains("<Idle,MPos:"));
        Rig.click(window.verboseCheckBox);
        StringBuilder gcode = new StringBuilder();
        // 150 lines numbered N0 to N149, each a zero-length relative move.
        for (int i = 0; i < 150; i++) {
            gcode.append("N").append(i).append("G91G0Y0\n");
        }
        Rig.sendFile(window, gcode.toString());
        Rig.waitFor("the file", () -> Rig.log(window).contains(">>N149G91G0Y0\n") && window.sendFileButton.isEnabled());
        for (String line : Rig.log(window).split("\n")) {
            // Replies keep their "\r" after the split on "\n". Every line must be a sent file line
            // or an ok, so the status lines logged while Verbose was on must have dropped off the
            // top, and no line may be cut partway.
            assertTrue(line, line.matches(">>N\\d+G91G0Y0|ok\r"));
        }
    }

    @Test
    public void jogMovesAlongAnAxisByTheStep() throws Exception {
        window.jogStep.setText("0.5");
        // Index 3 is Y+, stored as Y, so with a step of 0.5 the move is G20G91G0Y0.5F1000.
        Rig.run(window, window.jogButtons[3]);
        waitForPosition("  X: 0.0000  Y: 0.5000  Z: 0.0000");
        assertTrue(Rig.log(window).contains(">>G20G91G0Y0.5F1000\nok"));
    }

    @Test
    public void homeHomesThenZeroesTheWorkPosition() throws Exception {
        // A relative metric move of 5 mm in X and -3 mm in Z, so a zeroed label afterwards can
        // only come from Home.
        Rig.send(window, "G21G91G0X5Z-3");
        Rig.run(window, window.homeButton);
        waitForPosition("  X: 0.0000  Y: 0.0000  Z: 0.0000");
        // The expected order is $H, then a 0.1 inch move toward Y-, then G10 L20, which makes the
        // current spot the work origin.
        assertTrue(Rig.log(window).contains(">>$H\nok\r\n>>G20G91G0Y-.1F1000\nok\r\n>>G10 P0 L20 X0 Y0 Z0\nok"));
    }

    @Test
    public void clearAlarmUnlocksTheController() throws Exception {
        Rig.run(window, window.clearAlarmButton);
        Rig.waitFor("the unlock", () -> Rig.log(window).contains(">>$X\n[Caution: Unlocked]\r\nok"));
    }

    @Test
    public void setHeightMovesToItsOffsetFromHome() throws Exception {
        Rig.run(window, window.setHeightButton);
        waitForPosition("  X: 2.2500  Y: 0.0000  Z: -0.3500");
    }

    @Test
    public void resetZeroMakesTheCurrentSpotTheOrigin() throws Exception {
        Rig.send(window, "G20G91G0X1Z-0.2");
        waitForPosition("  X: 1.0000  Y: 0.0000  Z: -0.2000");
        Rig.run(window, window.resetZeroButton);
        waitForPosition("  X: 0.0000  Y: 0.0000  Z: 0.0000");
    }

    /** The highest line number of the file sent so far. */
    int sentLines() {
        // Lines go out in order, so the last number sent is the highest; none yet (NaN) gives 0.
        return (int) Rig.last(window, ">>N");
    }

    @Test
    public void fileStreamsPausesResumesAndCancels() throws Exception {
        StringBuilder gcode = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            // Each line dwells 0.05 s, so 60 lines take at least 3 s, long enough to pause
            // partway.
            gcode.append("N").append(i).append("G4P0.05\n");
        }
        Rig.sendFile(window, gcode.toString());
        Rig.waitFor("streaming", () -> sentLines() >= 20);
        Rig.click(window.pauseButton);
        // The first second gives the send time to stop. The count must then stay the same over the
        // next second.
        Thread.sleep(1000);
        int held = sentLines();
        Thread.sleep(1000);
        assertEquals(held, sentLines());
        assertEquals("Resume", window.pauseButton.getText());
        Rig.click(window.pauseButton);
        Rig.waitFor("resumed streaming", () -> sentLines() > held);
        Rig.click(window.cancelButton);
        Rig.waitFor("the end of the send", () -> window.sendFileButton.isEnabled());
        // Gives any line still going out time to reach the log, so the count below is final.
        Thread.sleep(500);
        assertTrue(sentLines() < 60);
    }

    /**
     * A depth-first search for a JButton labelled OK. A button is tested as a button first and is
     * not searched into.
     */
    static JButton okButton(Container container) {
        for (Component component : container.getComponents()) {
            JButton found = component instanceof JButton ? (JButton) component
                    : component instanceof Container ? okButton((Container) component) : null;
            if (found != null && found.getText().equals("OK")) {
                return found;
            }
        }
        return null;
    }

    /**
     * The OK button of a dialog that the window shows, once it has the focus: a click before then
     * may be undone as the dialog finishes opening.
     */
    JButton dialogOk() {
        for (Window shown : Window.getWindows()) {
            // The main window is skipped, so only the dialogs it opens are searched.
            JButton ok = shown != window && shown.isShowing() ? okButton(shown) : null;
            if (ok != null && ok.isFocusOwner()) {
                return ok;
            }
        }
        return null;
    }

    @Test
    public void calibrateProbesTheSlotAndTheControllerKeepsTheResult() throws Exception {
        // A locale whose decimal separator is a comma.
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        // Rig.last reads only digits, dots and minus signs, so a result written with a comma would
        // parse short and fail the checks below. The finally block restores the locale for the
        // other tests.
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            Rig.click(window.calibrateButton);
            Rig.waitFor("the probe dialog", () -> dialogOk() != null);
            Rig.click(dialogOk());
            Rig.waitFor("the result", () -> Rig.log(window).contains("Pulloff MM new: "));
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
        double steps = Rig.last(window, "Steps per MM new: ");
        double pulloff = Rig.last(window, "Pulloff MM new: ");
        // The stand-in's true X steps per mm; its slot's left wall, 4.5875 mm from the X switch, less
        // 1.5875 mm counted at the $100 of 78 it starts with.
        assertEquals(80, steps, 0.01);
        // 1.5875 * 78 / 80 = 1.5478, so the expected pulloff is 4.5875 - 1.5478 = 3.0397 mm.
        assertEquals(4.5875 - 1.5875 * 78 / 80, pulloff, 0.01);
        Rig.send(window, "$$");
        // Comparing against the Pulloff line's position makes the test wait for a settings listing
        // printed after the result, not an earlier one.
        Rig.waitFor("the settings", () -> Rig.log(window).lastIndexOf("$130=") > Rig.log(window).indexOf("Pulloff"));
        assertEquals(steps, Rig.last(window, "$100="), 0.001);
        assertEquals(pulloff, Rig.last(window, "$27="), 0.001);
    }

    @Test
    public void aProbeThatTouchesNothingInCalibrateOrAFileDisconnectsAndSendsNoSettings() throws Exception {
        // At half the true steps per mm, Calibrate's first probe starts left of the slot and touches nothing.
        Rig.send(window, "$100=40");
        Rig.click(window.calibrateButton);
        Rig.waitFor("the probe dialog", () -> dialogOk() != null);
        Rig.click(dialogOk());
        Rig.waitDisconnected(window);
        // The calibration's failure line must follow the alarm directly, with no settings lines in
        // between.
        assertTrue(Rig.log(window).contains("ALARM: Probe fail\r\n[Reset to continue]\r\nCalibrate fail.\n"));
        // A fresh stand-in: a quick reopen of the same one may not reset it.
        controller.destroy();
        controller.waitFor();
        controller = Rig.standIn(Rig.PORT);
        Rig.connect(window, Rig.PORT);
        // The lines after the probe fill the controller's buffer.
        Rig.sendFile(window, "G20G38.2Z-1\n" + "G91G0Y0\n".repeat(20));
        Rig.waitDisconnected(window);
    }

    @Test
    public void updateSettingsSendsTheSettingsFileToTheController() throws Exception {
        // Rig.run returns once commandPending is cleared, so the $$ listing comes after the update
        // has run.
        Rig.run(window, window.updateSettingsButton);
        Rig.send(window, "$$");
        Rig.waitFor("the settings", () -> Rig.log(window).contains("$130="));
        // The settings file is expected to set $100 to exactly 80.
        assertEquals(80, Rig.last(window, "$100="), 0);
    }
}
