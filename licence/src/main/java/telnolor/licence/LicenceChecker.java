/*
 * Keeps one checker per component name in a shared static map and decides whether that component's
 * licence is usable, reading it from a file named after the component under etc/ or fetching it
 * from the server through LicenceRetriever and saving it back to that file. getLicenceChecker
 * creates a checker on first request, and the first checker ever built schedules one repeating
 * task over the shared map on a single-thread scheduler. validateLicence loads the licence,
 * records its valid-until date, runs the licence's own check and then requires app-id to equal the
 * component name. The installation id, the check delays and the demo flag are static, so every
 * checker shares them.
 */
package telnolor.licence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import telnolor.licence.utils.VHostsRetriever;
import telnolor.util.Base64;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class LicenceChecker {

	public static final String INSTALLATION_ID_KEY = "installation-id";
	private static final Map<String, LicenceChecker> checkers = new ConcurrentHashMap<String, LicenceChecker>(5);
	private static final Logger logger = Logger.getLogger("telnolor.licence");
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private static final String statisticsLogLevelProperty = "statistics-log-level";
	private static final String testModeProperty = "licence-library-test-mode";
	/**
	 * Stays null until loadInstallationId(true) fills it; while null, getCodeForLicenceRetrieval
	 * throws.
	 */
	static String installationId = null;
	/**
	 * Random start delay in seconds: nextDouble(1, 16) gives minutes in [1, 16), so for example
	 * 2.5 becomes 150 s, and the result always lies between 60 and just under 960 s.
	 */
	private static long initialCheckDelay = (long) (ThreadLocalRandom.current()
			.nextDouble(1d, 16d) * 60);
	private static LicenceCheckDailyTask dailyTask;
	/**
	 * 86,400 seconds, so the task runs once a day unless test mode shortens it before the first
	 * checker is built.
	 */
	private static long subsequentCheckDelay = TimeUnit.DAYS.toSeconds(1);
	private static boolean demoMode = false;
	private final File licenceFile;
	private final String componentName;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmm");
	private Licence licence;
	private boolean licenceShown = false;
	private LicenceCheckerUpdateCallback updateCallback;
	private Date validUntil;

	/**
	 * Produces Base64 of the UTF-8 request XML that LicenceRetriever would send, so the code can
	 * be carried to the server by other means. The installation id must already be loaded. If no
	 * checker exists for componentId, one is created with the default callback so that its metrics
	 * can be added.
	 */
	public static String getCodeForLicenceRetrieval(String componentId) throws Exception {
		if (installationId == null) {
			throw new Exception("Installation-id is missing - can't retrieve the code");
		}

		List<JID> managedVHosts = VHostsRetriever.getManagedVHosts();
		LicenceRetriever retriever = new LicenceRetriever();
		Optional<Map<String, String>> serverVerifiableMetrics = LicenceChecker.getLicenceChecker(componentId).getUpdateCallback()
				.getServerVerifiableMetrics();
		byte[] data = retriever.buildRequestData(installationId, componentId, managedVHosts, serverVerifiableMetrics.orElse(Collections.emptyMap()))
				.getBytes("UTF-8");

		return Base64.encode(data);
	}

	/**
	 * Fetches the id only when forceLoad is set and nothing is cached yet, so getInstallationId
	 * never triggers a lookup and may return null.
	 */
	static String loadInstallationId(boolean forceLoad) {
		if (forceLoad && installationId == null) {
			installationId = InstallationIdRetriever.getInstance().getInstallationId();
		}

		return installationId;
	}

	public static String getInstallationId() {
		return loadInstallationId(false);
	}

	public static LicenceChecker getLicenceChecker(String cmpName) {
		return getLicenceChecker(cmpName, null);
	}

	/**
	 * The first stack frame, which is getStackTrace itself, is skipped and the next five callers
	 * are joined for the FINEST log only. An existing checker keeps its callback unless a non-null
	 * one is passed. A new checker without a callback gets the default implementation for that
	 * name.
	 */
	public static LicenceChecker getLicenceChecker(String cmpName, LicenceCheckerUpdateCallback call) {
		String s = Arrays.stream(Thread.currentThread().getStackTrace())
				.skip(1).limit(5)
				.map(el -> el.getClassName() + "." + el.getMethodName())
				.collect(Collectors.joining(" > "));
		logger.log(Level.FINEST, "Getting logger for: {0} (from: {1}), callback: {2}, exists: {3}", new Object[]{cmpName, s, call, checkers.get(cmpName)});
		LicenceChecker licenceChecker = checkers.get(cmpName);
		if (licenceChecker == null) {
			if (call == null) {
				call = new LicenceCheckerUpdateCallbackImpl(cmpName);
			}
			licenceChecker = new LicenceChecker(cmpName, call);
			checkers.put(cmpName, licenceChecker);
		} else if (call != null) {
			licenceChecker.setUpdateCallback(call);
		}

		return licenceChecker;
	}

	public static Set<String> getLicencedComponents() {
		// Unmodifiable view backed by the map's keys, so components registered later appear in it
		// as well.
		return Collections.unmodifiableSet(checkers.keySet());
	}

	public static Element getLicencingDetails(String componentId) {
		Element el = new Element("licence-details");

		// Passes true, so building the details loads the installation id if it has not been
		// fetched yet.
		el.addChild(new Element(INSTALLATION_ID_KEY, loadInstallationId(true)));
		el.addChild(new Element("module", componentId));
		List<JID> managedVHosts = VHostsRetriever.getManagedVHosts();

		if (managedVHosts != null && !managedVHosts.isEmpty()) {
			el.addChild(new Element("vhosts",
									managedVHosts.stream().map(JID::toString).collect(Collectors.joining(","))));
		}

		return el;
	}

	/**
	 * Changes the static delays to 60 s initially and 180 s between runs. The constructor reads
	 * the delays when it schedules the task, so the change matters only if this runs before the
	 * first checker is created.
	 */
	static boolean enableTestModeIfSet() {
		boolean demoEnabled = (System.getProperty(testModeProperty) != null) && Boolean.valueOf(System.getProperty(
				testModeProperty));
		if (demoEnabled) {
			logger.log(Level.WARNING, "Licence library running in demo mode (faster checks!)");
			initialCheckDelay = 60;
			subsequentCheckDelay = TimeUnit.MINUTES.toSeconds(3);
		}
		return demoEnabled;
	}

	public static void main(String[] args) {
		System.setProperty("licence-library-test-mode", "true");
		getLicenceChecker("acs");
	}

	/**
	 * The test-mode property sets the delays to 60 s and 900 s here. This happens on every
	 * construction, before the one-time scheduling below reads the delays.
	 */
	private LicenceChecker(String cmpName, LicenceCheckerUpdateCallback call) {
		// we work in test mode if java property licence-library-test-mode is set to true
		String tm = System.getProperty(testModeProperty);
		if (null != tm && Boolean.valueOf(tm)) {
			logger.log(Level.WARNING, "Licence library running in demo mode (faster checks!)");
			demoMode = true;
			initialCheckDelay = 60;
			subsequentCheckDelay = TimeUnit.MINUTES.toSeconds(15);
		}

		String statsLogLevel = System.getProperty(statisticsLogLevelProperty);
		Level level = Level.ALL;
		if (null != statsLogLevel) {
			// Level.parse accepts a level name or an integer value and throws
			// IllegalArgumentException for anything else, which would abort construction.
			level = Level.parse(statsLogLevel);
		}
		// Runs for each new checker and adds a further file handler every time.
		configureLogging(level);

		this.updateCallback = call;
		this.componentName = cmpName;

		// dailyTask is static, so only the first checker schedules it. The task receives the live
		// map and so also sees checkers added later. All delays are in seconds.
		if (dailyTask == null) {
			dailyTask = new LicenceCheckDailyTask(checkers);
			logger.log(Level.FINEST, "initialCheckDelay: {0}, subsequentCheckDelay: {1}",
					   new Object[]{initialCheckDelay, subsequentCheckDelay});
			scheduler.scheduleAtFixedRate(dailyTask, initialCheckDelay, subsequentCheckDelay, TimeUnit.SECONDS);
		}

		logger.log(Level.CONFIG, "Created licence checker for {0}", cmpName);

		// Relative path, resolved against the process working directory; for example, component
		// "acs" gives etc/acs.licence.
		licenceFile = new File("etc/" + componentName + ".licence");
	}

	public boolean isLicenceShown() {
		return licenceShown;
	}

	public Licence reloadLicenceFromServer() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		return loadLicence(true);
	}

	public String getComponentName() {
		return componentName;
	}

	public String getLicenceDigest() {
		if (this.licence != null) {
			return this.licence.getLicenceDigest();
		}
		return null;
	}

	public Date getValidUntil() {
		return validUntil;
	}


	public void setLicenceShown() {
		this.licenceShown = true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("LicenceChecker{");
		sb.append("LICENCE_FILE=").append(licenceFile);
		sb.append(", componentName='").append(componentName).append('\'');
		sb.append(", initialCheckDelay=").append(initialCheckDelay);
		sb.append(", subsequentCheckDelay=").append(subsequentCheckDelay);
		sb.append(", updateCall=").append(updateCallback);
		sb.append(", lic=").append(licence);
		sb.append('}');
		return sb.toString();
	}

	boolean validateLicence() {
		return validateLicence(false);
	}

	/**
	 * Any exception, whether from loading, date parsing or checking, ends in false. The
	 * missing-licence warning from the callback is shown once per checker and only on calls that
	 * are not forced. validUntil is set before the signature and date check, so it is recorded
	 * even when that check fails.
	 */
	boolean validateLicence(boolean forceLoad) {
		try {
			licence = loadLicence(forceLoad);
			if (licence == null) {
				logger.log(Level.WARNING, "Missing licence file ({0})!", licenceFile);
				if (!forceLoad && !isLicenceShown()) {
					logger.log(Level.WARNING, this.getUpdateCallback().getMissingLicenseWarning());
					setLicenceShown();
				}

				return false;
			} else {
				validUntil = licence.getPropertyAsDate("valid-until");
			}
			try {
				// The validator's result enum drives the decision: each failure value returns
				// false at once, and valid falls through to the app-id test.
				LicenceValidator.ValidationResult result = licence.check();

				switch (result) {
					case invalidDates:
						logger.log(Level.WARNING, "Licence expired.");
						return false;
					case invalidVHosts:
						logger.log(Level.WARNING, "VHost list does not match.");
						return false;
					case invalidSignature:
						logger.log(Level.WARNING, "Licence file has been tempered with!");
						return false;
					case valid:
						logger.log(Level.INFO, "Licence OK");
						break;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Licence invalid", e);
				return false;
			}
			String appId = licence.getPropertyAsString("app-id");
			// Exact, case-sensitive match: the checker for "acs" rejects a licence whose app-id is
			// "muc" even if its signature is valid.
			if (appId == null || !appId.equals(componentName)) {
				logger.log(Level.WARNING, "This is not licence for {0} Component!", componentName);
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Can't load licence file. Error: {0}", e.getMessage());
			return false;
		}

		return true;
	}

	Licence getLicence() {
		return this.licence;
	}

	LicenceCheckerUpdateCallback getUpdateCallback() {
		return updateCallback;
	}

	private void setUpdateCallback(LicenceCheckerUpdateCallback callback) {
		this.updateCallback = callback;
	}

	/**
	 * Returns null when the server reply is null, empty or cannot be parsed by the loader, so
	 * callers treat every failure the same way.
	 */
	private Licence fetchLicenceFromServer(LicenceLoader licenceLoader) {
		String licenceData = new LicenceRetriever().retrieveLicence(componentName);
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Loading licence for component: {0} from server, licenceData: {1}", new Object[]{componentName, licenceData});
		}
		if (licenceData == null || licenceData.isEmpty()) {
			logger.info("Cannot load licence from Server.");
		} else {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(licenceData.getBytes());
				Licence record = licenceLoader.loadLicence(bais);
				bais.close();
				return record;
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot parse licence data.", e);
			}
		}
		return null;
	}

	/**
	 * Saves the fetched text back to licenceFile through ImmutableLicence.writeTo, in UTF-8. If
	 * the write fails, the fetched licence is still returned, so it works for this run but will
	 * not be found on disk next time.
	 */
	private Licence fetchAndStoreLicence(LicenceLoader licenceLoader) {
		Licence l = fetchLicenceFromServer(licenceLoader);
		if (l != null && l instanceof ImmutableLicence) {
			try {
				CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
				Writer os = new OutputStreamWriter(new FileOutputStream(licenceFile), encoder);
				((ImmutableLicence) l).writeTo(os);
				os.close();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Cannot store licence in file " + licenceFile, ex);
			}
		}

		return l;
	}

	/**
	 * Order of sources: a forced load tries the server first and falls back to the file if that
	 * fails. Otherwise the file is used, and if it is missing or empty the server is asked, unless
	 * the forced fetch has already failed.
	 */
	private Licence loadLicence(boolean forceLoad)
			throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
		Licence license = null;

		LicenceLoader licenceLoader = LicenceLoaderFactory.create();
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Trying to load licence file from file: {0} (exists: {1}, empty: {2}), forcing load from server: {3}",
					   new Object[]{licenceFile, licenceFile.exists(), licenceFile.length() == 0, forceLoad});
		}

		if (forceLoad) {
			license = fetchAndStoreLicence(licenceLoader);
			if (license != null) {
				this.licence = license;
				return license;
			}
		}

		if (licenceFile.exists() && licenceFile.length() != 0) {
			license = licenceLoader.loadLicence(licenceFile);

			try {
				Date validUntil = license.getPropertyAsDate("valid-until");

				// 2*24*60*60*1000 = 172,800,000 ms, or two days. Since getPropertyAsDate moves
				// valid-until to 23:59:59.999 of its day, renewal starts at the end of the day two
				// days earlier. If renewal fails, the file copy is kept.
				if (validUntil != null && System.currentTimeMillis() > (validUntil.getTime() - (2 * 24 * 60 * 60 * 1000))) {
					Licence l = fetchAndStoreLicence(licenceLoader);
					if (l != null) {
						license = l;
					}
				}

				String installIdLic = license.getPropertyAsString(INSTALLATION_ID_KEY);
				// A licence without installation-id is replaced from the server when possible;
				// otherwise the old one is still returned.
				if (installIdLic == null) {
					logger.log(Level.FINEST, "Legacy Licence! Force reload from server!");

					Licence l = fetchAndStoreLicence(licenceLoader);
					if (l != null) {
						logger.log(Level.FINEST, "Loaded new licence from server: " + l);
						license = l;
					}
				}

			} catch (ParseException ex) {
				logger.log(Level.WARNING, "Ouch! We can't load new licence from server! ", licenceFile);
			}
		} else {
			logger.log(Level.INFO, "Missing licence file ({0}), retrieving from the server!", licenceFile);
			if (!forceLoad) {
				license = fetchAndStoreLicence(licenceLoader);
			}
		}

		return license;
	}

	/**
	 * Sets both the statistics-collector logger and this class's logger to the level. Both log to
	 * a rotating logs/statistics.log: 10,000,000 bytes per file, 5 files, append mode. If the file
	 * cannot be opened, only the component name is logged.
	 */
	private void configureLogging(Level level) throws SecurityException {
		java.util.logging.Logger logger = Logger.getLogger("telnolor.stats.collector");

		logger.setLevel(level);
		LicenceChecker.logger.setLevel(level);

		try {
			FileHandler fh = new FileHandler("logs/statistics.log", 10 * 1000 * 1000, 5, true);

			fh.setLevel(level);
			logger.addHandler(fh);
			LicenceChecker.logger.addHandler(fh);
		} catch (IOException ex) {
			LicenceChecker.logger.log(Level.CONFIG, this.componentName);
		}
	}

}
