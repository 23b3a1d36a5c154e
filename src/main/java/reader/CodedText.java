/*
 * Holds an int code with its text. Both fields are public, so the getters are not the only access.
 */
package reader;

public class CodedText {
    
    public int code;
    public String text;

    public CodedText(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
