package briroria;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.JTextArea;

/**
 * Collects log text from any thread and shows it every 300 ms. It updates the position label from
 * status reports.
 */
public class UIUpdater implements Runnable {

    private int var;
    
    MainWindow mainWindow;
    
    LinkedBlockingDeque<String> messages;
    LinkedList<Integer> linelengths;
    float xPos;
    float yPos;
    float zPos;
    int maxRows = 100;
    
    public UIUpdater () {
	linelengths = new LinkedList<Integer>();
	messages = new LinkedBlockingDeque<String>();
	// Starts with maxRows zero lengths.
	for(int i=0;i<maxRows;i++) {
	    linelengths.push(0);
	}
    }
    
    public void setMainWindow(MainWindow _mw) {
	mainWindow = _mw;
    }
    
    int lines = 0;
    @Override
    public void run() {
	while(true) {
	    try {
		Thread.sleep(300);
	    } catch(Exception e) {

	    }
	    updateLog();
	}
    }
    
    public void parsePosition(String posString) {
	// Takes comma-separated X, Y and Z after "WPos:". When Z has no trailing comma, it ends three
	// characters before the message end. A report without WPos ($10) leaves the position as it was.
	int indexPos = posString.indexOf("WPos");
	if(indexPos == -1) {
	    return;
	}
	int posComma = posString.indexOf(",",indexPos);
	String xString = posString.substring(indexPos+5, posComma);
	int posComma2 = posString.indexOf(",",posComma+1);
	String yString = posString.substring(posComma+1, posComma2);
	int posComma3 = posString.indexOf(",",posComma2+1);
	if(posComma3 == -1) {
	    posComma3 = posString.length()-3;
	}
	String zString  = posString.substring(posComma2+1, posComma3);
	xPos = Float.parseFloat(xString);
	yPos = Float.parseFloat(yString);
	zPos = Float.parseFloat(zString);
	mainWindow.setPositionLabel("  X: " + xString + "  Y: " + yString + "  Z: " + zString);
    }
    
    public void updateLog () {
	while(messages.size() > 0) {
	    String messPop = messages.pop();
	    // Status reports update the position and are shown only in verbose mode.
	    if(messPop.startsWith("<")) {
		parsePosition(messPop);
		if(!mainWindow.getVerbose()) {
		    continue;
		}
	    }
	    JTextArea rec = mainWindow.getReceivedTextArea();
	    // Past maxRows messages, each append first removes the oldest message's length of text from the start.
	    if(lines > maxRows) {

		rec.setText(rec.getText().substring(linelengths.pop(), rec.getText().length()) +messPop);
		linelengths.add(messPop.length());
	    } else {
		rec.setText(rec.getText() + messPop);
		lines++;
		linelengths.add(messPop.length());
	    }
	}
    }
    
    public void receivedLog (String mess) {
	messages.add(mess);
    }
}
