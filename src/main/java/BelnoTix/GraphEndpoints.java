package BelnoTix;

/**
 * Maps an Azure environment to its Microsoft Graph base URL.
 */
class GraphEndpoints {
	/**
	 * A value that is itself an http(s) URL is taken as the base, with a trailing slash.
	 */
	static String baseUrl(String env) {
		if (env.toLowerCase().startsWith("http")) {
			return env.endsWith("/") ? env : env + "/";
		}
		switch (env.toUpperCase()) {
		case "USGOVT":
			return "https://graph.microsoft.us/";
		case "USGOVTDOD":
			return "https://dod-graph.microsoft.us/";
		case "CHINA":
			return "https://microsoftgraph.chinacloudapi.cn/";
		case "GERMANY":
			return "https://graph.microsoft.de/";
		default:
			return "https://graph.microsoft.com/";
		}
	}
}
