/*
 * Wraps a System.getProperty lookup as a PrivilegedAction; run substitutes defaultValue when the
 * property is unset.
 */
package reader;

import java.security.PrivilegedAction;

/**
 * Reads a system property, falling back to a default value when it is not set.
 */
public class SystemPropertyAction implements PrivilegedAction<String> {
	public String key;
	public String defaultValue;

	/**
	 * Leaves defaultValue null, so run then returns null for an unset key.
	 */
	public SystemPropertyAction(String key) {
		super();
		this.key = key;
	}

	public SystemPropertyAction(String key, String defaultValue) {
		super();
		this.key = key;
		this.defaultValue = defaultValue;
	}

	@Override
	public String run() {
		String result = System.getProperty(key);
		return (result == null) ? defaultValue : result;
	}

}
