/*
 * Supplies header names mapped to values for authorizing requests.
 */
package de.elvivio.http;

import java.util.Map;

public interface Authenticator {
	public Map<String, String> getAuthorizationHeaders();
}
