/*
 * Drives a GRBL controller over a jSerialComm port. Other threads ask for work by setting command
 * and then commandPending. run polls every 200 ms: it dispatches a pending request, sends status
 * polls while idle, and closes a port that has sent no data within 7 s of opening.
 * GrblSerialSender writes lines and blocks on the commandComplete queue, which GrblSerialListener
 * feeds with one entry for each "ok", "error" or reset request it reads. The listener also marks
 * the link as connected on its first data and gathers probe and setting values while probing is
 * set, and all log text goes to UIUpdater.
 */
package briroria;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Serial implements Runnable {

    /**
     * Request codes stored in command; run switches on them once commandPending is true.
     */
    public final int sendFileCommand = 0;
    public final int sendResetCuScribe = 1;
    public final int homeCommand = 2;
    public final int sendGcodeCommand = 3;
    public final int clearAlarmCommand = 4;
    public final int setHeightCommand = 5;
    public final int resetZeroCommand = 6;
    public final int jogCommand = 7;
    public final int disconnectCommand = 8;
    public final int calibrateCommand = 9;
    public final int probeCommand = 10;
    public final int settingsUpdateCommand = 11;

    /**
     * Most bytes, newlines included, that sendLine lets stand unacknowledged at once.
     */
    static int GRBL_BUFFER_SIZE = 125;

    // Main window instance
    static MainWindow mainWindow;
    // connected flag
    static Boolean connected = false;

    SerialPort serialPort;
    /**
     * Shared by the listener, which adds one element per acknowledgement, and the sender, which
     * takes one per line it accounts for; the element values are never read.
     */
    BlockingQueue<Integer> commandComplete = null;

    GrblSerialSender sender = null;
    GrblSerialListener listener = null;
    UIUpdater uiupdater;

    /**
     * Written by the UI and listener threads and polled by run; command is set before
     * commandPending so that run, on seeing the flag, reads the new code.
     */
    volatile int command = 0;
    /**
     * Read by the sender's file loop: pause makes it poll every 500 ms, and cancel ends the file
     * before its next line.
     */
    boolean pause = false;
    boolean cancel = false;
    volatile boolean commandPending = false;

    /**
     * Millisecond times. Long.MAX_VALUE switches a timer off, because now minus MAX_VALUE is
     * negative, so the 5000 and 7000 ms tests stay false.
     */
    long lastPing = 0;
    long connectedTime = 0;
    long connectingStarted = 0;

    /**
     * True only while run sends a "?" poll; it hides that line and its "ok" from the log unless
     * verbose is on.
     */
    boolean sendingStatus = false;

    @Override
    public void run() {
        // Each pass, every 200 ms, handles a pending request first, else a status poll when
        // connected, else the connect timeout check.
        while (true) {
            if (commandPending) {
                // Copied so the check after the switch can tell whether the listener changed
                // command while this request ran.
                int dispatched = command;
                switch (dispatched) {
                    case sendFileCommand:
                        // Cleared before and after the send so that a pause or cancel left from an
                        // earlier file does not stop this one.
                        pause = false;
                        cancel = false;
                        // Held off for the whole file, since sendFile returns only when the file
                        // is done, cancelled or failed.
                        mainWindow.enableScreen = false;
                        mainWindow.toggleButtons(false);
                        mainWindow.setPrintingButtons();
                        sendFile();
                        mainWindow.toggleButtons(true);
                        mainWindow.enableScreen = true;
                        pause = false;
                        cancel = false;
                        commandPending = false;
                        break;
                    case homeCommand:
                        // Homes, then moves Y by -0.1 in relative inch mode (G20 G91), and makes
                        // that point the work zero with G10 L20 P0.
                        home();
                        sendGcode("G20G91G0Y-.1F1000");
                        sendGcode("G10 P0 L20 X0 Y0 Z0");
                        commandPending = false;
                        break;
                    case sendGcodeCommand:
                        sendGcode(mainWindow.getGcodeInput());
                        commandPending = false;
                        break;
                    case clearAlarmCommand:
                        sendGcode("$X");
                        commandPending = false;
                        break;
                    case setHeightCommand:
                        sendGcode("$H");
                        sendGcode("G10 P0 L20 X0 Y0 Z0");
                        // Both moves are relative and in inches, measured from the zero just set.
                        sendGcode("G20G91G0X2.25F1000");
                        sendGcode("G20G91G0Z-0.35F1000");
                        commandPending = false;
                        break;
                    case resetZeroCommand:
                        sendGcode("G10 P0 L20 X0 Y0 Z0");
                        commandPending = false;
                        break;
                    case jogCommand:
                        sendGcode(mainWindow.getJogCommand());
                        commandPending = false;
                        break;
                    case disconnectCommand:
                        // Switches the 7 s connect timeout off before handing the disconnect to
                        // the main window.
                        connectingStarted = Long.MAX_VALUE;
                        mainWindow.disconnect();
                        commandPending = false;
                        break;
                    case calibrateCommand:
                        mainWindow.setWait();
                        home();
                        sendGcode("G20G91G0Y2F1000");
                        sendGcode("G20G91G0X0.2F1000");
                        sendGcode("G20G91G0Z-0.35F1000");
                        mainWindow.calibrateStep2();
                        break;
                    case probeCommand:
                        mainWindow.setWait();
                        // Zeroed so that getProbeValues puts the first probe report into the left
                        // value and the second into the right.
                        listener.probeXLeft = 0;
                        listener.probeXRight = 0;
                        // Set before "$$" so that the listener captures $130, $27 and $100 from
                        // the settings dump.
                        listener.probing = true;
                        sendGcode("$$");
                        // Each G38.2 probe move answers with a "[PRB:" line, which the listener
                        // turns into the left X value and then the right one.
                        sendGcode("G20G38.2X-15F1");
                        sendGcode("G20G91G0X4.25F1000");
                        sendGcode("G20G38.2X5F1");
                        // sendGcode has waited for every acknowledgement by now, so both probe
                        // lines have been answered.
                        updateProbeSettings();
                        listener.probing = false;
                        commandPending = false;
                        break;
                    case settingsUpdateCommand:
                        mainWindow.setWait();
                        updateSettings();
                        commandPending = false;
                    default:
                        break;

                }
                // A disconnect that the listener asked for while another command ran is still due.
                if (command == disconnectCommand && dispatched != disconnectCommand) {
                    commandPending = true;
                }
                // Runs after every dispatched request and clears the wait state that calibrate,
                // probe and settings update set.
                mainWindow.stopWait();
            } else if (connected) {
                long currentTime = System.currentTimeMillis();
                // Polls "?" at most once a second, and only from 5 s after the first received
                // data; UIUpdater parses the "<...>" reply for position.
                if (((currentTime - lastPing) > 1000) && ((currentTime - connectedTime) > 5000) && (serialPort != null) && serialPort.isOpen() && (connected == true)) {
                    sendingStatus = true;
                    sendGcode("?");
                    sendingStatus = false;
                    lastPing = currentTime;
                }

            }
            else {
                // connectingStarted holds a real time only from connect until a disconnect or
                // timeout, so this fires when a port opened over 7 s ago has sent nothing. The
                // inner test catches first data that arrived after the outer check.
                if ((System.currentTimeMillis() - connectingStarted) > 7000) {
                    if (connected == false) {
                        // Reset first so that the close runs once rather than on every later pass.
                        connectingStarted = Long.MAX_VALUE;
                        serialPort.removeDataListener();
                        serialPort.closePort();
                        mainWindow.setConnectButtonText("Connect");
                        mainWindow.setConnectLabelText("Connect fail.");
                        mainWindow.stopWait();
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                System.out.println("run_exception");
            }
        }
    }

    /**
     * Sends each line of the settings file in order, each waiting for its acknowledgement plus a
     * further 200 ms. A read failure is written to the log and ends the sequence, and the reader
     * is closed in every case; an empty file sends nothing.
     */
    public void updateSettings () {
        File f = new File(mainWindow.settingsFile);
        BufferedReader br = null;
        String sCurrentLine;
        try {
            br = new BufferedReader(new FileReader(f));
            while ((sCurrentLine = br.readLine()) != null) {
                sendGcode(sCurrentLine);
                Thread.sleep(200);
            }

        } catch(Exception e) {
            uiupdater.receivedLog(e.toString() + "\n");
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception ex) {

            }
        }
    }
    boolean first = true;
    /**
     * Toggles the link. When connected, it closes the port and resets state. Otherwise it opens
     * the port at 115200 baud, 8N1, and leaves the listener's first data to mark it connected. The
     * sender and listener are built once and pointed at each new port afterwards, so both keep
     * sharing commandComplete.
     */
    public void connect(SerialPort port) throws IOException, InterruptedException {

        if(connected) {
            // Timer off first so that run's timeout branch cannot close the port a second time
            // once connected is false.
            connectingStarted = Long.MAX_VALUE;
            connected = false;
            // Drops acknowledgements still queued so they are not taken as replies on the next
            // link.
            sender.completedCommands.clear();
            serialPort.removeDataListener();
            serialPort.closePort();
            mainWindow.setConnectButtonText("Connect");
            mainWindow.toggleButtons(false);
            mainWindow.setDisconnectedButtons();
            mainWindow.stopWait();
        } else {
            // Both timers stay off until the port is set up; status polls start only after the
            // listener sets connectedTime.
            connectedTime = Long.MAX_VALUE;
            connectingStarted = Long.MAX_VALUE;
            mainWindow.setWait();
            serialPort = port;
            if(sender == null) {
                sender = new GrblSerialSender(serialPort, commandComplete, GRBL_BUFFER_SIZE);
            } else {
                // Resets the byte count and the queued acknowledgements left from the last link.
                sender.clearSender();
                sender.port = serialPort;
            }
            if(listener == null) {
                listener = new GrblSerialListener(serialPort, commandComplete);
            }
            listener.serialPort = serialPort;
            serialPort.addDataListener(listener);
            // The 7 s timeout counts from here; run closes the port if no data arrives by then.
            connectingStarted = System.currentTimeMillis();
            serialPort.openPort();
            serialPort.setBaudRate(115200);
            serialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        }
    }

    public void home() {
        sendGcode("$H");
    }

    public void updateProbeSettings() {
        // Example: xStepPerMM 80, probeXLeft 10, probeXRight 121.125 gives stepsMM =
        // 80*111.125/111.125 = 80 and pulloffMM = 80*(10-1.5875)/80 = 8.4125, sent as 8.413.
        // A zero means a side was not probed or $100 was not read: nothing is sent.
        if (listener.probeXLeft == 0 || listener.probeXRight == 0 || listener.xStepPerMM == 0) {
            uiupdater.receivedLog("Calibrate fail.\n");
            return;
        }
        double stepsMM = (listener.xStepPerMM*(listener.probeXRight-listener.probeXLeft))/111.125;
        double pulloffMM = ((listener.xStepPerMM*(listener.probeXLeft-1.5875))/stepsMM);

        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, and
        // "#.###" drops trailing zeros, so 80.0 is sent as 80.
        DecimalFormat dfThreeDecimal = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        dfThreeDecimal.setRoundingMode(RoundingMode.HALF_UP);
        System.out.println(dfThreeDecimal.format(stepsMM));
        System.out.println(dfThreeDecimal.format(pulloffMM));
        sendGcode("$100=" + dfThreeDecimal.format(stepsMM));
        sendGcode("$27=" + dfThreeDecimal.format(pulloffMM));
        uiupdater.receivedLog("Steps per MM new: " + dfThreeDecimal.format(stepsMM) + "\n");
        uiupdater.receivedLog("Pulloff MM new: " + dfThreeDecimal.format(pulloffMM) + "\n");
    }

    /**
     * Sends one line and waits for its acknowledgement. While a reset is pending it sends nothing,
     * and a failure is printed rather than thrown, so callers go on to their next line.
     */
    public void sendGcode(String gcode) {
        if (resetPending()) {
            return;
        }
        try {
            sender.sendLineBlocking(gcode);
        } catch (Exception e) {
            System.out.println("sendGcode: " + e.toString());
        }
    }
    /**
     * True after "[Reset to continue]" until the disconnect runs: the controller answers nothing
     * until the disconnect resets it, so no sender waits for it.
     */
    boolean resetPending() {
        return commandPending && command == disconnectCommand;
    }
    /**
     * Sends the file named by the main window with flow control; returns when the file is done,
     * cancelled or failed.
     */
    public void sendFile() {
        File f = new File(mainWindow.getFileLocation());
        sender.sendFile(f);
    }
    String commPort = null;
    Integer baud = null;
    /**
     * Timers start switched off so that run neither polls nor times out before connect.
     */
    public Serial(MainWindow _main, UIUpdater _uiupdater) {
        mainWindow = _main;
        commandComplete = new LinkedBlockingQueue<Integer>();
        uiupdater = _uiupdater;
        connectedTime = Long.MAX_VALUE;
        connectingStarted = Long.MAX_VALUE;
    }

    /**
     * Runs on the serial event thread. Splits incoming bytes into lines at '\n', logs them, and
     * turns acknowledgements into queue entries. While probing, it also pulls numbers from probe
     * and setting lines.
     */
    private class GrblSerialListener implements SerialPortDataListener {
        SerialPort serialPort = null;
        BlockingQueue<Integer> completedCommands;
        StringBuilder inputBuffer;
        /**
         * Millimetre X positions from the two probe reports; 0 means not yet set.
         */
        double probeXLeft = 0;
        double probeXRight = 0;
        double xMaxTravel = 0;
        double homingPulloff = 0;
        /**
         * Read from $100 during probing; 0 means it has not been read, which makes
         * updateProbeSettings stop.
         */
        double xStepPerMM = 0;
        boolean probing = false;

        private GrblSerialListener(SerialPort serialPort, BlockingQueue<Integer> completedCommands) {
            this.serialPort = serialPort;
            this.completedCommands = completedCommands;
            inputBuffer = new StringBuilder();

        }

        @Override
        public int getListeningEvents() {
            return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
        }

        @Override
        public void serialEvent(SerialPortEvent event) {
            if (SerialPort.LISTENING_EVENT_DATA_AVAILABLE != event.getEventType()) {
                return;
            } else {
                // Any first data marks the link as up, and this is what stops the 7 s connect
                // timeout from closing the port.
                if(connected == false) {
                    mainWindow.toggleButtons(true);
                    connected = true;
                    mainWindow.setConnectButtonText("Disconnect");
                    connectedTime = System.currentTimeMillis();
                    mainWindow.stopWait();
                }
            }
            try {
                // Reads only the bytes available now; a line split across events stays in
                // inputBuffer until its '\n' arrives.
                byte[] buffer = new byte[serialPort.bytesAvailable()];
                serialPort.readBytes(buffer, buffer.length);

                for (byte b : buffer) {
                    if (b == '\n') {
                        // A '\r' before the '\n' stays in the line; the startsWith tests are
                        // unaffected, and Float.parseFloat trims it.
                        String inputBuff = inputBuffer.toString();
                        boolean isOk = inputBuff.startsWith("ok");
                        // During a status poll an "ok" is hidden unless verbose is on; other lines
                        // are always logged.
                        if (!sendingStatus || !isOk || mainWindow.getVerbose()) {
                            uiupdater.receivedLog(inputBuff + "\n");
                        }
                        if (inputBuff.startsWith("[Reset to continue]")) {
                            command = disconnectCommand;
                            commandPending = true;
                            // The extra entry wakes a sender blocked in take(), and its wait loops
                            // then stop because resetPending is already true.
                            completedCommands.add(1);
                        }
                        // Either reply frees one line's bytes in the sender's count.
                        if(isOk || inputBuff.startsWith("error")) {
                            completedCommands.add(1);
                        }

                        if (probing) {
                            if (inputBuff.startsWith("[PRB:")) {
                                getProbeValues(inputBuff);
                            } else if (inputBuff.startsWith("$130=")) {
                                // The value runs from '=' to " (" or, with no description, to the
                                // line end.
                                xMaxTravel = Float.parseFloat(inputBuff.substring(5).split(" \\(")[0]);
                            } else if (inputBuff.startsWith("$27=")) {
                                homingPulloff = Float.parseFloat(inputBuff.substring(4).split(" \\(")[0]);
                            } else if (inputBuff.startsWith("$100=")) {
                                xStepPerMM = Float.parseFloat(inputBuff.substring(5).split(" \\(")[0]);
                            }
                        }
                        // Reset after each line, whether or not the line was used.
                        inputBuffer.setLength(0);
                    } else {
                        inputBuffer.append((char) b);
                    }
                }
            } catch (Exception ex) {
                System.out.println(ex);
                System.out.println("serialEvent");
            }
        }
        /**
         * Takes the X text between "[PRB:" and the first comma; Y and Z are cut out but not used.
         * Example: with xMaxTravel 300 and "[PRB:-11.500,...", the value is 300 + (-11.5 × 25.4) =
         * 7.9. A first value of exactly 0 leaves left unset, so the next report fills left again.
         * A report without the expected commas throws, and serialEvent catches it.
         */
        public void getProbeValues(String inputBuff) {
            int indexPos = inputBuff.indexOf("[PRB");
            int posComma = inputBuff.indexOf(",", indexPos);
            String xString = inputBuff.substring(indexPos + 5, posComma);
            int posComma2 = inputBuff.indexOf(",", posComma + 1);
            String yString = inputBuff.substring(posComma + 1, posComma2);
            int posColon = inputBuff.indexOf(":", posComma2 + 1);
            String zString = inputBuff.substring(posComma2 + 1, posColon);
            if (probeXLeft == 0) {
                probeXLeft = listener.xMaxTravel + Double.parseDouble(xString)*25.4;
            } else {
                probeXRight = listener.xMaxTravel + Double.parseDouble(xString)*25.4;
            }
        }
    }

    /**
     * Character-counting flow control: currentBufferSize is the byte total of lines written but
     * not yet acknowledged. activeCommandSizes holds those sizes oldest first, so each
     * acknowledgement taken from the queue subtracts the oldest size.
     */
    private class GrblSerialSender {
        File file = null;
        String gcode = null;
        SerialPort port = null;
        Integer currentBufferSize = null;
        Integer maxBufferSize = null;
        BlockingQueue<Integer> completedCommands = null;
        LinkedList<Integer> activeCommandSizes;

        private GrblSerialSender(SerialPort port, BlockingQueue<Integer> completedCommands, Integer bufferSize) {
            this.port = port;
            maxBufferSize = bufferSize;
            currentBufferSize = 0;
            this.completedCommands = completedCommands;
            activeCommandSizes = new LinkedList<Integer>();
        }
        /**
         * Called at each new connection and at the start of each file.
         */
        private void clearSender() {
            completedCommands.clear();
            activeCommandSizes.clear();
            currentBufferSize = 0;
        }
        private void sendFile(File file) {
            sender.clearSender();
            String sCurrentLine;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                while ((sCurrentLine = br.readLine()) != null) {
                    // Polls every 500 ms while paused; cancel returns at once in either state, and
                    // the finally block still closes the reader.
                    while(true) {
                        if (!pause) {
                            if (cancel) {
                                // Returns with unacknowledged lines still counted; clearSender
                                // resets them at the next file.
                                return;
                            }
                            sendLine(sCurrentLine);
                            break;
                        } else {
                            if (cancel) {
                                return;
                            }
                            Thread.sleep(500);
                        }
                    }
                }
                // Wait until the controller has acknowledged everything still in its buffer, or
                // has asked for a reset
                while(true) {
                    // Each pass takes one acknowledgement and frees the oldest line's bytes, until
                    // none are outstanding.
                    if(currentBufferSize > 0 && !resetPending()) {
                        completedCommands.take();
                        currentBufferSize -= activeCommandSizes.removeFirst();
                    } else {
                        break;
                    }
                    Thread.sleep(100);
                }
            } catch(Exception e) {
                uiupdater.receivedLog(e.toString() + "\n");
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Exception ex) {

                }
            }
        }
        /**
         * Example: with 120 bytes outstanding, "G1X10" needs 6 more; 126 exceeds 125, so it waits
         * for one acknowledgement before writing. The room test uses the untrimmed length, while
         * the count uses the trimmed one.
         */
        private void sendLine(String stCommand) {
            if(!sendingStatus || (sendingStatus && mainWindow.getVerbose())) {
                uiupdater.receivedLog(">>" + stCommand + "\n");
            }


            // Block until the controller's receive buffer has room for this line, or it has
            // asked for a reset
            while (maxBufferSize < currentBufferSize + stCommand.length() + 1 && !resetPending()) {
                try {
                    // Acknowledgements come in send order, so each one frees the size of the
                    // oldest entry.
                    completedCommands.take();
                    currentBufferSize -= activeCommandSizes.removeFirst();
                } catch (InterruptedException ex) {
                    Logger.getLogger(Serial.class.getName()).log(Level.SEVERE, null, ex);
                    return;
                }
            }

            try {
                // Trimmed length plus one for the '\n'; this count is both written and added to
                // the total.
                int commandSize = stCommand.trim().length() + 1;
                stCommand = stCommand.trim() + "\n";
                port.writeBytes(stCommand.getBytes(), commandSize);
                activeCommandSizes.add(commandSize);
                currentBufferSize += commandSize;
            } catch (Exception ex) {
                System.out.println("sendLine: " + ex.toString());
                Logger.getLogger(Serial.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
        }
        /**
         * Writes without waiting for room, then takes exactly one acknowledgement before
         * returning. A write failure returns before the wait, so nothing is counted.
         */
        private void sendLineBlocking(String stCommand) {
            if(mainWindow.getVerbose() || !sendingStatus) {
                uiupdater.receivedLog(">>"+stCommand+"\n");
            }
            try {
                int commandSize = stCommand.trim().length() + 1;
                stCommand = stCommand.trim() + "\n";
                port.writeBytes(stCommand.getBytes(), commandSize);
                activeCommandSizes.add(commandSize);
                currentBufferSize += commandSize;
            } catch (Exception ex) {
                System.out.println("sendLineBlocking: " + ex.toString());
                Logger.getLogger(Serial.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            try {
                // While a reset is pending, the listener's extra entry ends this wait.
                completedCommands.take();
                currentBufferSize -= activeCommandSizes.removeFirst();
            } catch (InterruptedException ex) {
                Logger.getLogger(Serial.class.getName()).log(Level.SEVERE, null, ex);
                System.out.println("sendLineBlocking2: " + ex.toString());
            }
        }
    }
}
