package BelnoTix;

/**
 * Tells the OAuth endpoint version in use.
 */
class OAuthSettings {
	/**
	 * True when the connection uses the version 1 user scope (OAuthEndpointVersion 1.0).
	 */
	static boolean usesVersion1UserScope(ConnectionProperties connection) {
		return "1.0".equals(connection.get("OAuthEndpointVersion"));
	}
}
