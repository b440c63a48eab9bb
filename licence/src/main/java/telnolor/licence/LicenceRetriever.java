/*
 * Builds an XML request carrying the installation id, the module, the managed vhosts and extra
 * metrics, sends it through DataLoader and turns the reply element into licence text.
 * retrieveLicence is the entry point LicenceChecker uses. It returns null when there is no
 * installation id, no reply or any exception, so callers see one failure value.
 */
package telnolor.licence;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.licence.utils.DataLoader;
import telnolor.licence.utils.VHostsRetriever;
import telnolor.stats.collector.provider.HTTPException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class LicenceRetriever {

	private static final Logger logger = Logger.getLogger("telnolor.licence");

	private final String defaultUrl = "https://licence-server.example/retrieve";

	private DataLoader dataLoader;

	public LicenceRetriever() {
		dataLoader = new DataLoader();
	}

	/**
	 * A null url falls back to the built-in default endpoint.
	 */
	public Element loadData(String url, String installId, String moduleName, List<JID> vhosts, Map<String,String> additionalItems) throws Exception {
		String encodedData = buildRequestData(installId, moduleName, vhosts, additionalItems);

		if (url == null) {
			url = defaultUrl;
		}

		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Loading data, encodedData: {0}, url: {1}", new Object[]{encodedData, url});
		}

		return dataLoader.loadData(url, encodedData);
	}

	String buildRequestData(String installId, String moduleName, List<JID> vhosts) {
		return buildRequestData(installId, moduleName, vhosts, Collections.emptyMap());
	}

	/**
	 * Null installId or moduleName are left out. The order is installation-id, module, vhosts,
	 * then the extra items, the last two added by DataLoader. For example, "abc" and "acs" give
	 * <data><fields><item><var>installation-id</var><value>abc</value></item><item><var>module</var><value>acs</value></item>…</fields></data>.
	 */
	String buildRequestData(String installId, String moduleName, List<JID> vhosts, Map<String,String> additionalItems) {
		StringBuffer sb = new StringBuffer();

		sb.append("<data><fields>");
		if (installId != null) {
			sb.append("<item><var>").append(LicenceChecker.INSTALLATION_ID_KEY).append("</var><value>").append(installId).append("</value></item>");
		}
		if (moduleName != null) {
			sb.append("<item><var>module</var><value>").append(moduleName).append("</value></item>");
		}
		DataLoader.addRequestItems(sb, "vhosts", vhosts);
		DataLoader.addRequestItems(sb, additionalItems);
		sb.append("</fields></data>");

		return sb.toString();
	}

	/**
	 * Asks InstallationIdRetriever directly instead of using LicenceChecker's cached id. Calling
	 * getLicenceChecker creates a checker for the component if none exists yet, only to get its
	 * callback's metrics.
	 */
	String retrieveLicence(String component) {
		try {
			String installationId = InstallationIdRetriever.getInstance().getInstallationId();
			if (null == installationId)
				return null;

			List<JID> managedVHosts = VHostsRetriever.getManagedVHosts();
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Loading data, installationId: {0}, managedVHosts: {1}", new Object[]{installationId, managedVHosts});
			}

			LicenceChecker licenceChecker = LicenceChecker.getLicenceChecker(component);
			Element e = loadData(null, installationId, component, managedVHosts, licenceChecker.getUpdateCallback().getServerVerifiableMetrics().orElse(Collections.emptyMap()));
			if (e == null) {
				return null;
			}

			return extractLicenceText(e);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Cannot retrieve licence: " + ex.getMessage());
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Cannot retrieve licence: " + ex.getMessage() + (ex instanceof HTTPException ? ", code: " + ((HTTPException) ex).getStatusCode() : ""), ex);
			}

			return null;
		}
	}

	protected String extractLicenceText(Element e) {
		// Takes the text of each value under command/fields/item and adds a newline after each
		// one. If none are found, the text is empty.
		List<Element> items = e.getChildrenStaticStr(new String[]{"command", "fields", "item", "value"});
		String licenceText = "";
		for (Element item : items) {
			licenceText += item.getCData() + "\n";
		}

		// Text containing "signature=" is taken as plain licence data. Anything else goes through
		// LicenceTextDecoder first.
		if (licenceText.contains("signature=")) {
			return licenceText;
		}

		return new String(LicenceTextDecoder.decode(licenceText));
	}

}
