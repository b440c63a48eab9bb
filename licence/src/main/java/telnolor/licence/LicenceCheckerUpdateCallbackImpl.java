/*
 * Default callback for a licensed component, keyed by component name. It reports no metrics,
 * accepts every licence and builds the missing-licence banner and the statistics element from the
 * name.
 */
package telnolor.licence;

import java.util.Map;
import java.util.Optional;

import telnolor.xml.Element;

/**
 * The default callback: no metrics, and any licence that passed the checks is accepted.
 */
public class LicenceCheckerUpdateCallbackImpl implements LicenceCheckerUpdateCallback {

	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	@Override
	public Optional<Map<String, String>> getServerVerifiableMetrics() {
		return Optional.empty();
	}

	@Override
	public String getMissingLicenseWarning() {
		// The banner pulls the installation id from LicenceChecker and names
		// etc/<component>.licence as the file to create; the warning test counts its second line.
		return "\n  =====================================\n" +
				"  No valid licence found for component: " + componentName + "\n" +
				"  Please obtain a licence for your installation-id: " + LicenceChecker.getInstallationId() + "\n" +
				"  and place it in the file etc/" + componentName + ".licence\n" +
				"  =====================================\n";
	}

	@Override
	public boolean additionalValidation(Licence licence) {
		// Always true, so only the verifier's checks decide.
		return true;
	}

	@Override
	public Element getComponentAdditionalData() {
		return new Element("component", componentName);
	}
}
