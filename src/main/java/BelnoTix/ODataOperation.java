package BelnoTix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base of the OData operations: the context, its input and the connection.
 */
public class ODataOperation {
	protected OperationContext context;
	/** The operation's input; its url is the service root. */
	protected Item input;
	protected ConnectionProperties connection;
	/** The service wants a CSRF token, as SAP gateways do. */
	protected boolean wantsCsrfToken;
	protected boolean f;

	/**
	 * Takes the context, its connection, and an input whose url is the service root that the
	 * connection's Url names.
	 */
	protected void init(OperationContext context) {
		this.context = context;
		connection = (ConnectionProperties) context.get("CONNECTION");
		input = new Item();
		String url = connection == null ? null : connection.get("Url");
		if (url != null && url.toLowerCase().endsWith("$metadata")) {
			url = url.substring(0, url.length() - "$metadata".length());
		}
		input.set("url", url);
	}

	/**
	 * Reads the $metadata document under the input's url.
	 */
	public static ODataMetadata readMetadata(OperationContext context, Item input) throws DriverException {
		String root = input.get("url");
		String url = (root.endsWith("/") ? root : root + "/") + "$metadata";
		ODataMetadata metadata = new ODataMetadata();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element edmx = factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(
							PageFetcher.get((ConnectionProperties) context.get("CONNECTION"), url, null).body())))
					.getDocumentElement();
			metadata.version = edmx.getAttribute("Version");
			NodeList schemas = edmx.getElementsByTagNameNS("*", "Schema");
			for (int i = 0; i < schemas.getLength(); i++) {
				ODataSchema schema = new ODataSchema();
				for (Element child : children((Element) schemas.item(i))) {
					if (child.getLocalName().equals("EntityType")) {
						Map<String, String> properties = new LinkedHashMap<String, String>();
						for (Element property : children(child)) {
							if (property.getLocalName().equals("Property")) {
								properties.put(property.getAttribute("Name"), property.getAttribute("Type"));
							}
						}
						schema.types.put(child.getAttribute("Name"), properties);
					} else if (child.getLocalName().equals("EntityContainer")) {
						for (Element set : children(child)) {
							EntitySet entry = new EntitySet();
							entry.name = set.getAttribute("Name");
							entry.singleton = set.getLocalName().equals("Singleton");
							if (entry.singleton || set.getLocalName().equals("EntitySet")) {
								schema.entitySets.add(entry);
							}
						}
					}
				}
				metadata.schemas.add(schema);
			}
		} catch (DriverException e) {
			throw e;
		} catch (Exception e) {
			throw new DriverException("", "Unable to read the metadata document at " + url + ": " + e.getMessage());
		}
		return metadata;
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * The name under which a table is listed.
	 */
	protected String listedName(String name) {
		return name;
	}

	/**
	 * Keeps what a service-document row hands back: the CSRF token when the service wants one.
	 */
	protected void keepCsrfToken(boolean csrf, ConnectionProperties connection, Item row) {
		if (csrf && !StringHelpers.isEmpty(row.get("header:X-CSRF-Token"))) {
			connection.set("_sapcsrftoken", row.get("header:X-CSRF-Token"));
		}
	}
}
