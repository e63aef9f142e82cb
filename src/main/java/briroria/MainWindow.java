/*
 * A Swing window for a serial machine controller. Apart from Connect, which calls serial.connect
 * itself, its listeners only write into the shared Serial object: a command number, a pause flag
 * or a cancel flag. Most listeners dereference serial, so it has to be assigned before any control
 * is pressed. The public getters and setters expose the typed G-code, the file path, the jog
 * command and the Verbose state, and switch which controls are enabled. The constructor leaves the
 * port list, Connect and Verbose as the only enabled controls in the top rows.
 */
package briroria;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;

/**
 * The main window. Each command control sets serial.command and then serial.commandPending, which
 * Serial's polling loop acts on; Connect calls serial.connect directly.
 */
public class MainWindow extends JFrame {

    /**
     * The constructor leaves this null, so it must be set before any listener that uses it runs.
     */
    Serial serial;
    // Set by Serial around a file send.
    boolean enableScreen = true;
    // Controller settings that Update settings sends line by line.
    String settingsFile = "grbl_settings.txt";

    /**
     * Read once when the window is built, so ports that appear later are not listed. portList gets
     * one entry per element in the same order, which lets Connect index this array with the combo
     * box's selected index.
     */
    SerialPort[] ports = SerialPort.getCommPorts();
    JComboBox<String> portList = new JComboBox<String>();
    JButton connectButton = new JButton("Connect");
    JLabel connectLabel = new JLabel(" ");
    JCheckBox verboseCheckBox = new JCheckBox("Verbose");
    JTextField jogStep = new JTextField("0.1", 4);
    // Axis and sign of the jog button last pressed, such as "X-" or "Y".
    String jogMove = "";
    JButton homeButton = new JButton("Home");
    JButton clearAlarmButton = new JButton("Clear alarm");
    JButton setHeightButton = new JButton("Set height");
    JButton resetZeroButton = new JButton("Reset zero");
    JButton calibrateButton = new JButton("Calibrate");
    JButton updateSettingsButton = new JButton("Update settings");
    JTextField gcodeInput = new JTextField(24);
    JButton sendButton = new JButton("Send");
    JTextField fileLocation = new JTextField(24);
    JButton browseButton = new JButton("Browse");
    JButton sendFileButton = new JButton("Send file");
    JButton pauseButton = new JButton("Pause");
    JButton cancelButton = new JButton("Cancel");
    JLabel positionLabel = new JLabel(" ");
    JTextArea receivedTextArea = new JTextArea(20, 70);
    JButton[] jogButtons = new JButton[6];
    JComponent[] commandControls;

    public MainWindow() {
        super("CuScribe");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        for (SerialPort port : ports) {
            portList.addItem(port.getSystemPortPath());
        }
        // With no ports listed the selected index is -1, so the array access throws and its text
        // lands in connectLabel like any other connect failure.
        connectButton.addActionListener(e -> {
            setConnectLabelText(" ");
            try {
                serial.connect(ports[portList.getSelectedIndex()]);
            } catch (Exception ex) {
                setConnectLabelText(ex.toString());
            }
        });
        String[] moves = {"X-", "X+", "Y-", "Y+", "Z-", "Z+"};
        for (int i = 0; i < moves.length; i++) {
            String move = moves[i];
            jogButtons[i] = new JButton(move);
            jogButtons[i].addActionListener(e -> {
                // The plus sign is dropped before the move is stored, so X+ becomes X and the jog
                // command carries a bare positive distance, while X- keeps its sign.
                jogMove = move.replace("+", "");
                // jogMove is stored before the command is posted, so this button's axis is in
                // place when the jog command's G-code is built.
                runCommand(serial.jogCommand);
            });
        }
        homeButton.addActionListener(e -> runCommand(serial.homeCommand));
        clearAlarmButton.addActionListener(e -> runCommand(serial.clearAlarmCommand));
        setHeightButton.addActionListener(e -> runCommand(serial.setHeightCommand));
        resetZeroButton.addActionListener(e -> runCommand(serial.resetZeroCommand));
        calibrateButton.addActionListener(e -> runCommand(serial.calibrateCommand));
        updateSettingsButton.addActionListener(e -> runCommand(serial.settingsUpdateCommand));
        sendButton.addActionListener(e -> runCommand(serial.sendGcodeCommand));
        sendFileButton.addActionListener(e -> runCommand(serial.sendFileCommand));
        browseButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                fileLocation.setText(chooser.getSelectedFile().getPath());
            }
        });
        pauseButton.addActionListener(e -> {
            // Flips the shared flag; the button text then names the action the next press takes.
            serial.pause = !serial.pause;
            pauseButton.setText(serial.pause ? "Resume" : "Pause");
        });
        // Nothing in the window clears this flag again.
        cancelButton.addActionListener(e -> serial.cancel = true);

        // One column of rows, each a left-aligned FlowLayout built by row, with the log filling
        // the frame below them.
        JPanel controls = new JPanel(new GridLayout(0, 1));
        controls.add(row(portList, connectButton, connectLabel, verboseCheckBox));
        JPanel jog = row(new JLabel("Jog step (in):"), jogStep);
        for (JButton button : jogButtons) {
            jog.add(button);
        }
        controls.add(jog);
        controls.add(row(homeButton, clearAlarmButton, setHeightButton, resetZeroButton, calibrateButton, updateSettingsButton));
        controls.add(row(new JLabel("G-code:"), gcodeInput, sendButton));
        controls.add(row(new JLabel("File:"), fileLocation, browseButton, sendFileButton, pauseButton, cancelButton));
        controls.add(row(positionLabel));
        receivedTextArea.setEditable(false);
        // Keeps the newest log line in view although the log is set from another thread.
        ((DefaultCaret) receivedTextArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        add(controls, BorderLayout.NORTH);
        add(new JScrollPane(receivedTextArea), BorderLayout.CENTER);
        pack();

        // These are the controls that toggleButtons switches together. Pause, Cancel and Verbose
        // are left out, so Verbose stays usable in every state and Pause and Cancel are handled on
        // their own.
        commandControls = new JComponent[] {portList, connectButton, jogStep, homeButton, clearAlarmButton,
            setHeightButton, resetZeroButton, calibrateButton, updateSettingsButton, gcodeInput, sendButton,
            fileLocation, browseButton, sendFileButton, jogButtons[0], jogButtons[1], jogButtons[2],
            jogButtons[3], jogButtons[4], jogButtons[5]};
        // Everything is disabled first, then only the port list and Connect are turned back on, so
        // the window opens disconnected.
        toggleButtons(false);
        setDisconnectedButtons();
    }

    private JPanel row(JComponent... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent component : components) {
            row.add(component);
        }
        return row;
    }

    private void runCommand(int command) {
        // The command is written before the pending flag is raised, so a loop that sees the flag
        // reads this command and not the previous one.
        serial.command = command;
        serial.commandPending = true;
    }

    /** Enables or disables every control but Pause and Cancel, which it disables. */
    public void toggleButtons(boolean enabled) {
        for (JComponent control : commandControls) {
            control.setEnabled(enabled);
        }
        // Pause and Cancel end up off either way, and the Pause label is reset; setPrintingButtons
        // is what turns the two back on.
        pauseButton.setEnabled(false);
        pauseButton.setText("Pause");
        cancelButton.setEnabled(false);
    }

    public void setPrintingButtons() {
        pauseButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    public void setDisconnectedButtons() {
        portList.setEnabled(true);
        connectButton.setEnabled(true);
    }

    public String getGcodeInput() {
        return gcodeInput.getText();
    }

    /** A relative move in inches of the jog step along the last jog button's axis. */
    public String getJogCommand() {
        // Example: a step of " 0.5 " after Y+ gives G20G91G0Y0.5F1000, and after X- with 0.1 it
        // gives G20G91G0X-0.1F1000.
        return "G20G91G0" + jogMove + jogStep.getText().trim() + "F1000";
    }

    public String getFileLocation() {
        return fileLocation.getText();
    }

    public boolean getVerbose() {
        return verboseCheckBox.isSelected();
    }

    public JTextArea getReceivedTextArea() {
        return receivedTextArea;
    }

    public void setConnectButtonText(String text) {
        connectButton.setText(text);
    }

    public void setConnectLabelText(String text) {
        connectLabel.setText(text);
    }

    public void setPositionLabel(String text) {
        positionLabel.setText(text);
    }

    public void setWait() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void stopWait() {
        setCursor(Cursor.getDefaultCursor());
    }

    /** Closes the link: connect toggles while connected. */
    public void disconnect() {
        try {
            serial.connect(serial.serialPort);
        } catch (Exception e) {
            setConnectLabelText(e.toString());
        }
    }

    /** The calibrate command's moves are done: on OK the loop goes on with the probes. */
    public void calibrateStep2() {
        // The modal dialog blocks the calling thread until it is answered. Closing it returns
        // CLOSED_OPTION, which falls into the else branch like Cancel.
        int answer = JOptionPane.showConfirmDialog(this, "Place the probe in the calibration slot, then press OK.",
                "Calibrate", JOptionPane.OK_CANCEL_OPTION);
        if (answer == JOptionPane.OK_OPTION) {
            // Switches the pending command to the probe step and leaves commandPending set, so the
            // loop goes on without a new press. The else branch clears the flag, which ends the
            // calibration.
            serial.command = serial.probeCommand;
        } else {
            serial.commandPending = false;
        }
    }
}
