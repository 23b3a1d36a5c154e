/*
 * Callbacks that each receive one kind of decoded item, most with an int offset; onEnd takes a
 * final value.
 */
package reader;

import java.util.ArrayList;

public interface RecordListener {
    void onNamedInt(String type, int offset);
    void onNamedValue(String type, int offset);
    void onNamedFlag(String type, int offset);
    void onCode(int code);
    void onLength(int length);
    void onList(ArrayList list, int offset);
    void onBytes(byte[] b, int offset);
    void onEnd(int value);
}
