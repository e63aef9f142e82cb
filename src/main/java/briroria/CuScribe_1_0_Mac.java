package briroria;

/**
 * Starts the program through CuScribe's start.
 */
public class CuScribe_1_0_Mac {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        CuScribe.main(args);
    }
    
}
