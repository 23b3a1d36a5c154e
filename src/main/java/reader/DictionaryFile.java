/*
 * Reads a licence data file: UTF-8 text of "key=value" lines, '#' starting a comment. "mark" names
 * the family the file is for, "expiry" its yyyy-MM-dd expiry date and each "reader" line the
 * identifying text of one licensed reader, e.g.
 *   mark=RDNIDLIB/NA
 *   expiry=2027-12-31
 *   reader=0123456789ABCD
 */
package reader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DictionaryFile {
    public String mark = "";
    public String expiry = "";
    public final ArrayList<String> readers = new ArrayList<>();

    /** Reads the file at path: 0 when it carries mark, -1 when it carries another or can't be read. */
    public int selectVersion(String path, String mark) throws FileNotFoundException, UnsupportedEncodingException {
        this.mark = "";
        expiry = "";
        readers.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.trim().startsWith("#") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                if (key.equals("mark")) {
                    this.mark = value;
                } else if (key.equals("expiry")) {
                    expiry = value;
                } else if (key.equals("reader")) {
                    readers.add(value);
                }
            }
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            return -1;
        }
        return this.mark.equals(mark) ? 0 : -1;
    }

    public String getMark() {
        return mark;
    }

    /** The licence's expiry date, null when the file gives none. */
    public Date computeDate() {
        try {
            return expiry.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(expiry);
        } catch (ParseException e) {
            return null;
        }
    }

    /** 0 when the file licenses the reader with this identifying text, -2 when it does not. */
    public int verifyKey(String readerId) {
        return readers.contains(readerId) ? 0 : -2;
    }
}
