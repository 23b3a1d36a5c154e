/*
 * Stand-in for the FTReader SDK's exception (com.ftsafe.readerScheme), which our registries don't
 * serve.
 */
package com.ftsafe.readerScheme;

public class FTException extends Exception {
    public FTException(String message) {
        super(message);
    }
}
