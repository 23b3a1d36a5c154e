/*
 * Privileged action that builds a ReaderFactory with a null argument whenever it runs.
 */
package reader;

import java.security.PrivilegedAction;

public final class PrivilegedCreator implements PrivilegedAction {
    /**
     * Creates a ReaderFactory.
     */
    @Override
    public final Object run() { return new ReaderFactory(null); }
}
