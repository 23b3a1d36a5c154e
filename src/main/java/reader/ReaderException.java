/*
 * Checked exception that carries only a message string.
 */
package reader;

public class ReaderException extends Exception {
    public ReaderException(String message){
        super(message);
    }
}
