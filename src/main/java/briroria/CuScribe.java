package briroria;

/**
 * Holds only an empty main, so launching this class does nothing.
 */
public class CuScribe {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
