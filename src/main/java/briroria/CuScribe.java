package briroria;

/**
 * Starts the program: joins the main window, the serial loop and the log updater, starts their
 * threads and shows the window.
 */
public class CuScribe {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        UIUpdater uiupdater = new UIUpdater();
        MainWindow mainWindow = new MainWindow();
        Serial serial = new Serial(mainWindow, uiupdater);
        mainWindow.serial = serial;
        uiupdater.setMainWindow(mainWindow);
        new Thread(uiupdater).start();
        new Thread(serial).start();
        mainWindow.setVisible(true);
    }
    
}
