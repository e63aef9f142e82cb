/*
 * Checks the state the window opens in: Connect is labelled and usable along with the port list,
 * while a sample of command controls, including Pause and Cancel, is disabled.
 */
package briroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JComponent;

import org.junit.Test;

public class StartTest {

    @Test
    public void windowOpensDisconnectedWithOnlyThePortListAndConnectUsable() {
        // Runs the program's main and picks up the window it opens.
        MainWindow window = Rig.start();
        assertTrue(window.isShowing());
        assertEquals("Connect", window.connectButton.getText());
        assertTrue(window.portList.isEnabled() && window.connectButton.isEnabled());
        for (JComponent control : new JComponent[] {window.gcodeInput, window.sendButton, window.jogButtons[0],
            window.homeButton, window.calibrateButton, window.sendFileButton, window.pauseButton, window.cancelButton}) {
            assertFalse(control.isEnabled());
        }
    }
}
