/*
 * Tests LicenceChecker's per-component registry and validateLicence against licence files written
 * under etc/. Each case is compared with LicenceVerifier's raw result read through
 * FileLicenceLoader. Log lines are counted through TestFiles to show how often a warning or a
 * server request happens. Licences written here are not signed with the issuer's key, so any
 * licence that passes dates and vhosts ends with invalidSignature.
 */
package telnolor.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telnolor.kernel.beans.config.AbstractBeanConfigurator;
import telnolor.server.XMPPServer;
import telnolor.xml.Element;

class LicenceCheckerTest {

	/**
	 * A year ahead, so date checks pass and failures come from vhosts or signature.
	 */
	private static final LocalDate future = LocalDate.now().plusYears(1);

	@BeforeEach
	void clean() throws Exception {
		TestFiles.clean();
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("virtual-hosts", "example.com");
	}

	private LicenceValidator.ValidationResult checkFile(String component) throws Exception {
		// Reads etc/<component>.licence relative to the working directory and returns the
		// verifier's raw result, without LicenceChecker's logging or server requests.
		return new FileLicenceLoader().loadLicence(new FileInputStream("etc/" + component + ".licence")).check();
	}

	@Test
	void registryKeepsOneCheckerPerComponent() {
		LicenceChecker checker = LicenceChecker.getLicenceChecker("registry");
		// Identity comparison: the registry hands out one instance per name.
		assertTrue(checker == LicenceChecker.getLicenceChecker("registry"));
		assertTrue(LicenceChecker.getLicencedComponents().contains("registry"));
		assertTrue(checker.getUpdateCallback() instanceof LicenceCheckerUpdateCallbackImpl);

		LicenceCheckerUpdateCallback own = new LicenceCheckerUpdateCallbackImpl("registry");
		// Passing a callback for an existing name returns the same checker and replaces its
		// callback.
		assertTrue(checker == LicenceChecker.getLicenceChecker("registry", own));
		assertTrue(checker.getUpdateCallback() == own);
		// A later lookup without a callback keeps the replaced one.
		LicenceChecker.getLicenceChecker("registry");
		assertTrue(checker.getUpdateCallback() == own);
	}

	@Test
	void expiredLicenceIsRejected() throws Exception {
		TestFiles.write("expired", TestFiles.licence("expired", LocalDate.now().minusDays(1), "example.com", "id-1"));
		assertFalse(LicenceChecker.getLicenceChecker("expired").validateLicence());
		assertEquals(LicenceValidator.ValidationResult.invalidDates, checkFile("expired"));
		assertEquals(1, TestFiles.count("Licence expired."));
	}

	@Test
	void licenceValidUntilTodayAndSinceTomorrow() throws Exception {
		TestFiles.write("today", TestFiles.licence("today", LocalDate.now(), "example.com", "id-1"));
		// valid-until today passes the dates, so the check reaches the signature and fails there.
		assertEquals(LicenceValidator.ValidationResult.invalidSignature, checkFile("today"));
		// The replace targets the valid-since line the licence helper writes; a start date of
		// tomorrow makes now.before true.
		TestFiles.write("today", TestFiles.licence("today", future, "example.com", "id-1")
				.replace("valid-since=2020-01-01", "valid-since=" + LocalDate.now().plusDays(1)));
		assertEquals(LicenceValidator.ValidationResult.invalidDates, checkFile("today"));
	}

	@Test
	void vhostsMustCoverTheServers() throws Exception {
		TestFiles.write("vhosts", TestFiles.licence("vhosts", future, "other.com", "id-1"));
		assertFalse(LicenceChecker.getLicenceChecker("vhosts").validateLicence());
		assertEquals(LicenceValidator.ValidationResult.invalidVHosts, checkFile("vhosts"));
		assertEquals(1, TestFiles.count("VHost list does not match."));

		// The spaced, mixed-case entry still matches example.com, so vhosts pass and the signature
		// fails.
		TestFiles.write("vhosts", TestFiles.licence("vhosts", future, "other.com, Example.com", "id-1"));
		assertEquals(LicenceValidator.ValidationResult.invalidSignature, checkFile("vhosts"));
		// third.com is managed but not licensed, so the vhost check fails again.
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("virtual-hosts", "example.com,third.com");
		assertEquals(LicenceValidator.ValidationResult.invalidVHosts, checkFile("vhosts"));
	}

	@Test
	void licenceMadeHereFailsOnItsSignature() throws Exception {
		TestFiles.write("signed", TestFiles.licence("signed", future, "example.com", "id-1"));
		assertFalse(LicenceChecker.getLicenceChecker("signed").validateLicence());
		assertEquals(1, TestFiles.count("Licence file has been tempered with!"));

		// With no vhosts line there is no vhost limit; removing the signature line makes the
		// signature property null.
		TestFiles.write("signed", TestFiles.licence("signed", future, null, "id-1").replace("signature=c2lnbmF0dXJl\n", ""));
		assertEquals(LicenceValidator.ValidationResult.invalidSignature, checkFile("signed"));
		// A value that is not Base64 gives invalidSignature instead of an exception.
		TestFiles.write("signed", TestFiles.licence("signed", future, null, "id-1").replace("c2lnbmF0dXJl", "not*base64"));
		assertEquals(LicenceValidator.ValidationResult.invalidSignature, checkFile("signed"));
	}

	@Test
	void licenceOfAnotherComponentIsRejected() throws Exception {
		TestFiles.write("mine", TestFiles.licence("other", future, "example.com", "id-1"));
		LicenceChecker checker = LicenceChecker.getLicenceChecker("mine");
		// the signature check comes first, so a licence made here never reaches the app-id check
		assertFalse(checker.validateLicence());
		// A rejected licence is still kept and readable through the checker.
		assertNotNull(checker.getLicence());
		assertEquals("other", checker.getLicence().getPropertyAsString("app-id"));
		// Converts through the system zone to compare calendar days only.
		assertEquals(future, checker.getValidUntil().toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate());
	}

	@Test
	void missingLicenceWarnsOnce() {
		LicenceChecker checker = LicenceChecker.getLicenceChecker("missing");
		assertFalse(checker.validateLicence());
		assertFalse(checker.validateLicence());
		// The banner is shown once per checker however often validation runs.
		assertEquals(1, TestFiles.count("No valid licence found for component: missing"));
		// The missing-file message, by contrast, is logged on every call.
		assertEquals(2, TestFiles.count("Missing licence file (etc/missing.licence)!"));
		assertTrue(checker.isLicenceShown());
	}

	@Test
	void serverRefusalKeepsFileLicence() throws Exception {
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("installation-id", "id-1");
		TestFiles.forgetInstallationId();
		// Valid only until tomorrow, which counts as near expiry and makes validateLicence ask the
		// server.
		TestFiles.write("reload", TestFiles.licence("reload", LocalDate.now().plusDays(1), "example.com", "id-1"));
		LicenceChecker checker = LicenceChecker.getLicenceChecker("reload");

		// near expiry: the server is asked and refuses, the file licence stays
		assertFalse(checker.validateLicence());
		// One server request, refused; the file's app-id shows that the file licence is kept.
		assertEquals(1, TestFiles.count("Loading licence for component: reload from server"));
		assertEquals("reload", checker.getLicence().getPropertyAsString("app-id"));

		// forced reload: the server, then the file, which is near expiry, so the server again
		Licence reloaded = checker.reloadLicenceFromServer();
		assertEquals(3, TestFiles.count("Loading licence for component: reload from server"));
		// Equal digests show that the returned licence is the file's one.
		assertEquals(checker.getLicenceDigest(), reloaded.getLicenceDigest());

		// legacy licence without installation-id
		TestFiles.write("reload", TestFiles.licence("reload", future, "example.com", null));
		// A licence without installation-id triggers a server request even a year from expiry; the
		// file licence is kept.
		assertFalse(checker.validateLicence());
		assertEquals(4, TestFiles.count("Loading licence for component: reload from server"));
		assertEquals(future.toString(), checker.getLicence().getPropertyAsString("valid-until"));
	}

	@Test
	void statisticsListEveryComponentWithItsMetrics() {
		LicenceChecker.getLicenceChecker("stats", new LicenceCheckerUpdateCallbackImpl("stats") {
			@Override
			public Optional<Map<String, String>> getServerVerifiableMetrics() {
				return Optional.of(Map.of("users", "7"));
			}
		});
		// Resets the shared data; checkers registered by earlier tests stay in the registry, so
		// the assertion only looks for this component's element.
		LicenceCheckerUpdater.init();
		Element data = LicenceCheckerUpdater.updateData().toElement(Boolean.FALSE);
		assertTrue(data.toString().contains("<component><name>stats</name><item><var>users</var><value>7</value></item></component>"),
				   data.toString());
		assertEquals("", LicenceCheckerUpdater.updateData().getAdditionalData());
	}
}
