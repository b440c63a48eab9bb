/*
 * Obtains the installation id for the licence subsystem and stores it. getInstallationId limits
 * lookups to one every ten minutes and retries when the server answers with a rate limit. The
 * lookup itself is done by loadInstallationId. It tries, in order: the repository entry of the
 * licence-library user, the etc/installation-id file, the installation-id config property, a
 * registration request built from managed vhosts, legacy licence digests and a TOTP, and finally
 * the ids carried by *.licence files. A found id is written back to both the repository and the
 * file, and is kept in a static field that every later call returns.
 */
package telnolor.licence;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.db.UserRepository;
import telnolor.db.UserRepositoryMDImpl;
import telnolor.kernel.beans.config.AbstractBeanConfigurator;
import telnolor.licence.utils.DataLoader;
import telnolor.licence.utils.TooManyRequestsHTTPException;
import telnolor.licence.utils.VHostsRetriever;
import telnolor.server.XMPPServer;
import telnolor.stats.collector.provider.HTTPException;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class InstallationIdRetriever {

	private static final Logger   log         		= Logger.getLogger(InstallationIdRetriever.class.getCanonicalName());
	private static final String   registerUrl 		= "https://license.vendor.example/register"; 
	/**
	 * Shared by all callers; once non-null, getInstallationId returns it without any further
	 * lookup.
	 */
	private static String   		  cachedInstallationId	= null;

	private static InstallationIdRetriever instance = null;
	/**
	 * Time of the last lookup attempt in epoch millis; starting at 0 means the first call always
	 * passes the ten-minute throttle.
	 */
	private static long lastRetrievalTime = 0;

	private final Path installationIdFile = Paths.get("etc/installation-id");
	/**
	 * Repository user whose data holds the id under the key installation-id; the constructor
	 * creates this user if it is absent.
	 */
	private final BareJID licenceLibraryJid = BareJID.bareJIDInstanceNS("licence-library");
	private DataLoader dataLoader = new DataLoader();

	/**
	 * Lazily creates the single instance. The first call runs the constructor, which touches the
	 * user repository; if server components are not available then, the user creation is only
	 * logged as failed.
	 */
	static InstallationIdRetriever getInstance() {
		if (instance == null) {
			instance = new InstallationIdRetriever();
		}
		return instance;
	}

	protected static String parseInstIdResponse(Element resp) {
		if (resp == null) {
			return null;
		}
		// Reads var and value at the path command/fields/item. The value is returned even when var
		// is not installation-id or the value starts with Error, so callers filter it with
		// isValidId.
		boolean correct = "installation-id".equals(resp.getCDataStaticStr(new String[]{"command", "fields", "item", "var"}));
		String instId = resp.getCDataStaticStr(new String[]{"command", "fields", "item", "value"});
		if (correct && instId.startsWith("Error")) {
			log.log(Level.WARNING, "There was an error obtaining installation-id! "+instId);
		}
		log.log(Level.FINE, "Retrieved installationId: {0} from request: {1}", new Object[]{instId, resp});

		return instId;
	}
	
	/**
	 * Ensures the licence-library user exists so the later getData/setData calls keyed on it have
	 * a target; failures are logged and otherwise ignored.
	 */
	private InstallationIdRetriever() {
		try {
			UserRepositoryMDImpl userRepo = XMPPServer.getComponent(UserRepositoryMDImpl.class);
			UserRepository repo = userRepo.getRepo(null);
			if (!repo.userExists(licenceLibraryJid)) {
				repo.addUser(licenceLibraryJid);
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "There was a problem adding user {0} to the repository! Please make sure your database is configured correctly", new Object[]{licenceLibraryJid});
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "There was a problem adding user " + licenceLibraryJid + " to the repository! Please make sure your database is configured correctly", e);
			}
		}		
	}

	
	synchronized String getInstallationId() {		
		// Whole minutes since the last attempt; integer division rounds down, so 9 min 59 s gives
		// 9 and still returns the cached value, which may be null.
		long minutes = (System.currentTimeMillis() - lastRetrievalTime) / 1000 / 60;

		// skip checking if there was an attempt to retrieve it within the last 10 minutes
		if (minutes < 10) {
			return cachedInstallationId;
		} else {
			// Stamped before the lookup, so a failed attempt also blocks further lookups for the
			// next ten minutes.
			lastRetrievalTime = System.currentTimeMillis();
		}
		
		// quiting early if installation id has been generated, no refresh is needed frequently.
		if (cachedInstallationId != null) {
			return cachedInstallationId;
		}
		
		boolean finished = false;
		double retryToAddDelay = 1.35;
		long delay = 2;
		// One attempt by default; only a rate-limit response raises the limit to 10.
		int retries = 1;
		int retry = 0;
		do {
			try {
				cachedInstallationId = loadInstallationId();
			} catch (TooManyRequestsHTTPException ex) {
				retries = 10;
				// Waits the server's retry-after plus 5 seconds before the next attempt, e.g. 30
				// gives a 35 s sleep.
				delay = ex.getRetryAfter() + 5;
				log.log(Level.WARNING, "Server returned error {0}: {1}; next retry in {2}s (retries left: {3})", 
						new Object[]{ex.getStatusCode(), 
									 ex.getMessage(),
									 delay,
									 retries - retry});
				try {
					Thread.sleep(delay * 1000);
				} catch (InterruptedException ex1) {
					log.log(Level.FINE, "There was a problem delaying the subsequent request");
				}
			} catch (IOException e) {
				log.log(Level.WARNING, "Server returned error: {0}{1}; next retry in {2}s (retries left: {3})", 
						new Object[]{e.getMessage(),
							(e instanceof HTTPException) ? ", code: " + ((HTTPException) e).getStatusCode() : "",
							delay, 
							retries - retry});
			}

			retry++;
			// Ends on the first non-null id, or when the attempt count reaches the limit.
			finished = (cachedInstallationId != null) || (retry >= retries);
		} while (!finished);

		return cachedInstallationId;
	}

	/**
	 * A null server selects the default registration URL; the request body comes from
	 * buildRequestData.
	 */
	protected Element loadData(String server, List<JID> vhosts, List<String> licenceNrs) throws TooManyRequestsHTTPException, GeneralSecurityException, IOException {
		String req = buildRequestData(vhosts, licenceNrs);
		String serverUrl = server == null ? registerUrl : server;
		return dataLoader.loadData(serverUrl, req);
	}

	
	/**
	 * Returns null when ./etc/ does not exist. Otherwise it returns the *.licence files there,
	 * filtered on paramName: with getIfPresentParam true only licences that have the property,
	 * with false only those that lack it.
	 */
	private List<Licence> loadLicences(String paramName, boolean getIfPresentParam) throws NoSuchAlgorithmException, InvalidKeySpecException {
		List<Licence> licences = new ArrayList<>();

		Path licencesDir = Paths.get("./etc/");
		if (!licencesDir.toFile().exists()) {
			return null;
		}
		
		try (DirectoryStream<Path> files = Files.newDirectoryStream(licencesDir, "*.licence")) {
			LicenceLoader licLoader = new FileLicenceLoader();
			for (Path f : files) {
				Licence lic = licLoader.loadLicence(f.toFile());
				String propertyVal = lic.getPropertyAsString(paramName);
				if (getIfPresentParam) {
					if (propertyVal != null) {
						licences.add(lic);
					}
				} else {
					if (propertyVal == null) {
						licences.add(lic);
					}
				}
			}
		} catch (IOException ex) {
			log.log(Level.WARNING, "There was a problem reading current licence files", ex);
		}

		return licences;
	}
	
	
	/**
	 * Builds a <data><fields> body with vhosts and legacy-hash items plus a totp item; the code is
	 * generated anew for each request.
	 */
	private String buildRequestData(List<JID> vhosts, List<String> licenceNrs) {
        StringBuffer data = new StringBuffer();

        data.append("<data>");
		
		// required parameters
		data.append("<fields>");
		
		DataLoader.addRequestItems(data, "vhosts", vhosts);
		DataLoader.addRequestItems(data, "legacy-hash", licenceNrs);
		TOTP totp = new TOTP();
		data.append("<item><var>totp</var><value>").append(totp.generateTOTP()).append("</value></item>");
		data.append("</fields>");
        data.append("</data>");
        
        return data.toString();
	}

	/**
	 * Sources are tried in a fixed order, and each later one is consulted only while instID is
	 * still null.
	 */
	private String loadInstallationId() throws TooManyRequestsHTTPException, IOException {
		String instID = null;

		try {
			UserRepositoryMDImpl userRepo = XMPPServer.getComponent(UserRepositoryMDImpl.class);
			UserRepository repo = userRepo.getRepo(null);
			instID = repo.getData(licenceLibraryJid, "installation-id");
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "Retrieved installationID from database: {0}", instID);
			}
			// A valid database id is returned at once, which skips the write-back at the end.
			if (isValidId(instID)) {
				if (log.isLoggable(Level.WARNING)) {
					log.log(Level.WARNING, "Retrieved installationID from database: {0}", instID);
				}
				return instID;
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "There was a problem accessing repository to retrieve ID", e.getMessage());
			if (log.isLoggable(Level.WARNING)) {
				log.log(Level.WARNING, "There was a problem accessing repository to retrieve ID", e);
			}
			return null;
		}

		// Lines are joined without separators, so a trailing newline in the file does not end up
		// in the id.
		if (installationIdFile.toFile().exists() && installationIdFile.toFile().length() != 0) {
			Scanner sc = new Scanner(installationIdFile);
			StringBuilder content = new StringBuilder();
			while (sc.hasNextLine()) {
				content.append(sc.nextLine());
			}
			if (isValidId(content.toString())) {
				log.log(Level.WARNING, "\n\n\n  =====================================\n" +
										 "  You already obtained installation-id: " + content.toString() + "\n" +
										 "  However it's not stored in the database which may result in cluster\n" + 
										 "  not obtaining correct licences!\n  \n"
										 + "  Please make sure that database and cluster is working correctly!\n  =====================================\n\n");
				instID = content.toString();
			}
		}

		AbstractBeanConfigurator configurator = XMPPServer.getComponent(AbstractBeanConfigurator.class);
		String configInstID = (String) configurator.getProperties().get("installation-id");
		// The config property is used only if neither the database nor the file yielded a valid
		// id.
		if (instID == null && configInstID != null) {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "Retrieved installationID from file: {0}", configInstID);
			}
			instID = configInstID;
		}

		// The server is asked only when no local source had an id; security errors are logged and
		// leave instID null.
		if (instID == null) {
			try {
				String srvInstID = requestInstallationIdFromServer();
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Retrieved installationID from server: {0}", srvInstID);
				}
				// An empty server reply or an error value is treated as no id.
				if (isValidId(srvInstID) && !srvInstID.isEmpty()) {
					instID = srvInstID;
				}
			} catch (GeneralSecurityException ex) {
				log.log(Level.WARNING, "There was a problem retrieving installation-id from the server", ex);
			}
		}

		// Last resort: the installation-id property carried by existing licence files.
		if (instID == null) {
			try {
				boolean readyToUse = false;

				List<Licence> licenceLst = loadLicences("installation-id", true);
				if (licenceLst != null && !licenceLst.isEmpty()) {
					String licences = null;
					for (Licence l : licenceLst) {
						if (l == null) {
							continue;
						}
						String currentID = l.getPropertyAsString("installation-id");
						if (currentID == null) {
							continue;
						}
						// The first id seen becomes the candidate, and each later licence sets
						// readyToUse to whether it matches. So ids A, B give no result, while A,
						// B, A gives A.
						if ((licences == null) || licences.equals(currentID)) {
							licences = currentID;
							readyToUse = true;
						} else {
							if (!licences.equals(currentID)) {
								readyToUse = false;
							}
						}
					}

					if (readyToUse && (licences != null)) {
						instID = licences;
					}				
				}
			} catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
				log.log(Level.WARNING, "There was a problem retrieving installation-id from existing files", ex);
			}
		}

		// The id is written to the repository and to the file independently; a failure of one does
		// not stop the other.
		if (instID != null) {
			try {
				UserRepositoryMDImpl userRepo = XMPPServer.getComponent(UserRepositoryMDImpl.class);
				UserRepository repo = userRepo.getRepo(null);
				repo.setData(licenceLibraryJid, "installation-id", instID);
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Stored installationID in database: {0}", repo.getResourceUri());
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "There was a problem accessing repository to store ID", e.getMessage());
			}

			try {
				// Creates etc/ if needed so the write below can succeed.
				if (!installationIdFile.getParent().toFile().exists()) {
					installationIdFile.getParent().toFile().mkdirs();;
				}
				Files.write(installationIdFile, instID.getBytes());
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Stored installationID in file: {0}", installationIdFile.toAbsolutePath());
				}
			} catch (IOException ex) {
				log.log(Level.WARNING, "There was a problem writing ID to a file", ex);
			}

			log.log(Level.WARNING, "Your installation-id is: {0} and it has been written to database and to the file: {1}", new Object[]{instID, installationIdFile.toAbsolutePath()});
		} else {
			log.log(Level.WARNING, "There was a problem obtaining installation-id! " + 
					"Please read 'Licensing' chapter from Vendor Administration Guide for more information how to obtain installation-id");
		}

		return instID;
	}	
	
	/**
	 * Rejects null and values starting with Error; any other string, including an empty one,
	 * passes.
	 */
	private boolean isValidId(String id) {
		return (id != null) && !id.startsWith("Error");
	}

	private String requestInstallationIdFromServer() throws TooManyRequestsHTTPException, GeneralSecurityException, IOException {
		List<String> licenceNrs = new ArrayList<>();
		// Licences without a licence-nr property count as legacy; their digests are sent as legacy
		// hashes together with the managed vhosts to the default registration URL.
		List<Licence> licences = loadLicences("licence-nr", false);
		if (licences != null && !licences.isEmpty()) {
			licences.forEach((l) -> {
				String licenceNr = l.getLicenceDigest();
				licenceNrs.add(licenceNr);
			});
		}

		if (!licenceNrs.isEmpty()) {
			log.log(Level.WARNING, "Legacy licences present, if you want to obtain installation-id manually please include following digest codes in the form: {0})", licenceNrs);
		}
		
		return parseInstIdResponse(loadData(null, VHostsRetriever.getManagedVHosts(), licenceNrs));
	}
}
