package telnolor.licence;

import java.util.Map;
import java.util.Optional;

import telnolor.xml.Element;

/**
 * What a licensed component adds to its licence checks and to the statistics.
 */
public interface LicenceCheckerUpdateCallback {

	Optional<Map<String, String>> getServerVerifiableMetrics();

	String getMissingLicenseWarning();

	boolean additionalValidation(Licence licence);

	Element getComponentAdditionalData();
}
