/*
 * Tests how InstallationIdRetriever picks an installation id. The repository comes first, then the
 * etc/installation-id file, then the configuration property. A found id is copied to the places
 * that lack it, and a retrieved value stays cached. The tests also cover parsing the server's
 * reply and the details and Base64 retrieval code LicenceChecker builds from that id and the
 * configured vhosts.
 */
package telnolor.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telnolor.db.UserRepository;
import telnolor.db.UserRepositoryMDImpl;
import telnolor.kernel.beans.config.AbstractBeanConfigurator;
import telnolor.server.XMPPServer;
import telnolor.xmpp.jid.BareJID;

class InstallationIdTest {

	private final UserRepository repo = XMPPServer.getComponent(UserRepositoryMDImpl.class).getRepo(null);
	private final BareJID library = BareJID.bareJIDInstanceNS("licence-library");

	/**
	 * Clears every source before each test; otherwise a value left by one test would win the
	 * precedence in the next.
	 */
	@BeforeEach
	void forget() throws Exception {
		TestFiles.clean();
		TestFiles.forgetInstallationId();
		repo.setData(library, "installation-id", null);
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().remove("installation-id");
	}

	private String retrieve() {
		return InstallationIdRetriever.getInstance().getInstallationId();
	}

	@Test
	void idFromFileIsWrittenToTheRepository() throws Exception {
		Files.createDirectories(TestFiles.etc);
		Files.writeString(TestFiles.etc.resolve("installation-id"), "file-id\n");
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("installation-id", "config-id");
		// The file beats the configuration, its trailing newline is dropped, and the value is
		// copied into the repository.
		assertEquals("file-id", retrieve());
		assertEquals("file-id", repo.getData(library, "installation-id"));
	}

	@Test
	void idFromConfigurationIsWrittenToFileAndRepository() throws Exception {
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("installation-id", "config-id");
		assertEquals("config-id", retrieve());
		// An id taken from configuration is written to the file without a newline.
		assertEquals("config-id", Files.readString(TestFiles.etc.resolve("installation-id")));
		assertEquals("config-id", repo.getData(library, "installation-id"));
	}

	@Test
	void idFromRepositoryComesFirst() throws Exception {
		repo.setData(library, "installation-id", "repo-id");
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("installation-id", "config-id");
		assertEquals("repo-id", retrieve());
		// cached for ten minutes
		repo.setData(library, "installation-id", "other-id");
		// The repository changed, but the cached value is still returned.
		assertEquals("repo-id", retrieve());
	}

	@Test
	void noSourceGivesNull() {
		assertNull(retrieve());
		// With no source, retrieval returns null and exactly one server error line is logged.
		assertEquals(1, TestFiles.count("Server returned error: "));
	}

	@Test
	void errorReplyIsLoggedAndReturned() throws Exception {
		// An error text in the reply is still returned as the id, not as null, and it is logged
		// once.
		assertEquals("Error: banned", InstallationIdRetriever.parseInstIdResponse(
				telnolor.xml.Element.parse("<command><fields><item><var>installation-id</var><value>Error: banned</value></item></fields></command>")));
		assertEquals(1, TestFiles.count("There was an error obtaining installation-id! Error: banned"));
		// A null reply gives null.
		assertNull(InstallationIdRetriever.parseInstIdResponse(null));
	}

	@Test
	void licencingDetailsAndRetrievalCode() throws Exception {
		// Without an installation id no retrieval code can be built.
		assertThrows(Exception.class, () -> LicenceChecker.getCodeForLicenceRetrieval("acs"));
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("installation-id", "config-id");
		XMPPServer.getComponent(AbstractBeanConfigurator.class).getProperties().put("virtual-hosts", "a.com,b.com");

		// The virtual-hosts property appears unchanged as a comma-separated string.
		assertEquals("<licence-details><installation-id>config-id</installation-id><module>acs</module><vhosts>a.com,b.com</vhosts></licence-details>",
					 LicenceChecker.getLicencingDetails("acs").toString());
		// The code is Base64 of a data document in which vhosts are split into one value per host.
		assertEquals("<data><fields><item><var>installation-id</var><value>config-id</value></item><item><var>module</var><value>acs</value></item>" +
							 "<item><var>vhosts</var><value>a.com</value><value>b.com</value></item></fields></data>",
					 new String(Base64.getDecoder().decode(LicenceChecker.getCodeForLicenceRetrieval("acs")), "UTF-8"));
	}
}
