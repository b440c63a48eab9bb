/*
 * Runs the periodic licence verification; each TimerTask run schedules a check on a single-thread
 * scheduler. A check fetches the installation id if it is unknown, then validates every registered
 * LicenceChecker. If all are valid, it uploads statistics when a licence asks for that; otherwise
 * it reschedules itself with growing delays and shuts the runtime down once the retry limit is
 * reached. Licences flagged banned also trigger a shutdown. Upload results come back through
 * ResCall, which updates the static failure counter that the next check compares with
 * statisticsFailCountLimit.
 */
package telnolor.licence;

import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import telnolor.stats.collector.DefaultElementSigner;
import telnolor.stats.collector.ElementSigner;
import telnolor.stats.collector.StatisticsData;
import telnolor.stats.collector.provider.StatisticsUploader;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;

class LicenceCheckDailyTask
        extends TimerTask {

	protected static final int statisticsFailCountLimit = 10;
	/**
	 * Single shared thread, so all checks and their reschedules, across instances, run one at a
	 * time.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private static final String signingSecret = "0000";
	private static final SecretKeySpec signingKeySpec = new SecretKeySpec(signingSecret.getBytes(), "HmacSHA1");
	private static final ElementSigner elementSigner = new DefaultElementSigner(signingKeySpec);
	private static final long initialDelay = 60;
	private static final int shutdownCode = 402;
	/**
	 * Growth factor for retry delays; it is static, so test mode set by any instance changes it
	 * for all of them.
	 */
	private static double delayMultiplier = 1.9;
	private static Logger log = Logger.getLogger("telnolor.licence");
	private static int maxCheckRetries = 10;
	private static StatisticsUploader.ResultCallback uploadCallback;
	/**
	 * Upload failures counted after the first success; reset to 0 on each success and read at the
	 * start of every check.
	 */
	private static int statisticsUploadFailCount = 0;
	private static StatisticsUploader statisticsUploader = new StatisticsUploader(elementSigner);
	/**
	 * Until the first successful upload, any failure exits the process; after that, failures are
	 * only counted.
	 */
	private boolean uploadFailureFatal = true;
	private Map<String, LicenceChecker> checkers = null;

	LicenceCheckDailyTask(Map<String, LicenceChecker> checkers) {
		this.checkers = checkers;
		// Test mode shortens the retry chain to 3 retries with slower delay growth.
		if (LicenceChecker.enableTestModeIfSet()) {
			delayMultiplier = 1.3;
			maxCheckRetries = 3;
		}
	}
	
	@Override
	public void run() {

		// Each timer tick starts a fresh chain at run 0, with no delay and without forcing a
		// reload.
		scheduleCheck(false, 0, 0L);
	}

	private void scheduleCheck(boolean forceReload, int run, long delay) {
		log.log(Level.FINE, "==================================================================");
		log.log(Level.FINE, "Daily License verification runtime (run: {0} out of: {1}; force reloading: {2}, delay: {3}).",
				new Object[]{run, maxCheckRetries, forceReload, delay});

		scheduler.schedule(new TimerTask() {
			@Override
			public void run() {
				// getInstallationId throttles itself, so a null here can persist across several
				// checks.
				if (LicenceChecker.installationId == null) {
					LicenceChecker.installationId = InstallationIdRetriever.getInstance().getInstallationId();
				}
				log.log(Level.FINE, "statisticsUploadFailCount: {0}, STATISTICS_FAIL_COUNT_LIMIT: {1}", 
						new Object[]{statisticsUploadFailCount, LicenceCheckDailyTask.statisticsFailCountLimit});
				
				// The count must exceed the limit, so the 11th counted failure triggers the
				// runtime shutdown.
				if (statisticsUploadFailCount > statisticsFailCountLimit) {
					log.log(Level.FINE, "Could not upload statistics within required period of time ({0})", statisticsFailCountLimit);
					String[] msg = {"ERROR! Statistics upload failed!",
						"",
						"Could not upload statistics within required period of time" + statisticsFailCountLimit + ",",
						"shutting down the system!",
						"",
						"Your installation-id is: " + LicenceChecker.installationId};
					TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(msg, shutdownCode);
				}

				Element noLicenseComponentInfo = new Element("unlicensed-components");
				Set<String> invalidLicencePresent = new ConcurrentSkipListSet<>();
				boolean forceSendingStatistics = false;
				boolean bannedShutdown = false;
				boolean displayLicenceNotice = false;

				// The updater is initialised only when there is at least one checker.
				if (!checkers.isEmpty()) {
					LicenceCheckerUpdater.init();
				}

				for (String clazz : checkers.keySet()) {
					LicenceChecker licChecker = checkers.get(clazz);
					log.log(Level.FINEST, "[1]Checking licence for component: {0}, licChecker: {1}, licence: {2}", new Object[]{clazz, licChecker, licChecker.getLicence()});
					// A component counts as licensed only if validation succeeds, a licence is
					// present and the callback's extra validation accepts it. Otherwise its
					// warning is logged once, and its data and name are collected.
					if (!(licChecker.validateLicence(forceReload) && (licChecker.getLicence() != null) && licChecker.getUpdateCallback().additionalValidation(licChecker.getLicence()))) {
						if (!licChecker.isLicenceShown()) {
							log.log(Level.WARNING, licChecker.getUpdateCallback().getMissingLicenseWarning());
							licChecker.setLicenceShown();
						}
						noLicenseComponentInfo.addChild(licChecker.getUpdateCallback().getComponentAdditionalData());
						invalidLicencePresent.add(licChecker.getComponentName());
					} else {
						log.log(Level.INFO, "Licence valid until: {0}", licChecker.getValidUntil());
						Boolean propertyF = licChecker.getLicence().getPropertyAsBoolean("sendingStatistics");
						// sendingStatistics set on any valid licence enables the upload.
						forceSendingStatistics = forceSendingStatistics || ((propertyF != null) && propertyF);
						log.log(Level.INFO, "forceSendingStatistics: " + forceSendingStatistics);
					}
					
					if (licChecker != null && licChecker.getLicence() != null) {
						// banned and display-licence-notice are ORed over every licence that
						// exists, whether valid or not.
						Boolean property = licChecker.getLicence().getPropertyAsBoolean("banned");
						bannedShutdown = bannedShutdown || ((property != null) && property);
						Boolean property2 = licChecker.getLicence().getPropertyAsBoolean("display-licence-notice");
						displayLicenceNotice = displayLicenceNotice || ((property2 != null) && property2);						
					}						
					log.log(Level.FINEST, "[2]Checking licence for component: {0}, invalidLicencePresent: {1}, forceSendingStatistics: {2}, bannedShutdown: {3}, displayLicenceNotice: {4}, licenceShown: {5}", new Object[]{clazz, invalidLicencePresent, forceSendingStatistics, bannedShutdown, displayLicenceNotice, licChecker.isLicenceShown()});
					// Once any earlier licence asked for the notice, the current and every later
					// component's warning is shown once too.
					if (displayLicenceNotice) {
						if (!licChecker.isLicenceShown()) {
							log.log(Level.WARNING, licChecker.getUpdateCallback().getMissingLicenseWarning());
							licChecker.setLicenceShown();
						}
					}
				}
				log.log(Level.FINEST, "Checking result: invalidLicencePresent: {0}, LicenceChecker.installationId: {1}, count: {2}, maxCheckRetryCount: {3}, delay: {4}, bannedShutdown: {5}, forceSendingStatistics: {6}", new Object[]{invalidLicencePresent, LicenceChecker.installationId, run, maxCheckRetries, delay, bannedShutdown, forceSendingStatistics });

				// as we have both valid licence and we identified all installations/components we can safely continue...
				if (invalidLicencePresent.size() <= 0 && LicenceChecker.installationId != null) {
					if (forceSendingStatistics) {
						StatisticsData data = LicenceCheckerUpdater.updateData();
						// The installation-id element is prepended and the unlicensed-components
						// element appended to the additional data.
						data.setAdditionalData(new Element("installation-id", LicenceChecker.getInstallationId()).toString() + data.getAdditionalData());
						data.setAdditionalData(data.getAdditionalData() + noLicenseComponentInfo.toString());
						log.log(Level.FINEST, "Uploading data: " + data.toElement(Boolean.FALSE));
						uploadCallback = new ResCall();
						statisticsUploader.upload(data, uploadCallback);
					}
					// lets check if it's time to shut down the system or wait for correct license
				} else {
					// run starts at 0, so with maxCheckRetries 10 there are 11 checks before
					// shutdown, and 4 in test mode.
					if (run >= maxCheckRetries) {
						for (String notFound : invalidLicencePresent) {
							LicenceChecker licChecker = checkers.get(notFound);
							
							if (!licChecker.isLicenceShown()) {
								String msg = licChecker.getUpdateCallback().getMissingLicenseWarning();
								log.log(Level.WARNING, msg);
							}
						}
						String[] msg = {"ERROR! No valid licence found for listed components!", "",
							"Please obtain correct licence file for your installation.",
							"Your installation-id is: " + LicenceChecker.installationId};
						TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(msg, shutdownCode);
					} else {
						// Delays grow geometrically and the cast drops fractions: 0 becomes 60 s,
						// then 114 s and 216 s with 1.9, or 60, 78 and 101 s in test mode.
						long newDelay = (long) (delay == 0 ? initialDelay : (delay * delayMultiplier));
						log.log(Level.FINEST, "Invalid licence file detected! Remaining checks: {0} (next attempt in: {1}s)",
								new Object[]{maxCheckRetries - run, newDelay});
						// Passing forceReload true makes validateLicence reload on the retried
						// check.
						scheduleCheck(true, run + 1, newDelay);
					}
				}

				// in case we have a serious issue with this installation, time to shut down the system!
				if (bannedShutdown) {
					// Checked regardless of the branch above, so a banned licence stops the
					// runtime even while a retry is pending.
					String[] msg = {"ERROR! You are using licensed component and your license expired or the license limits have been exceeded. " +
								    "Please contact us at support@vendor.example and provide your installation-id: " + LicenceChecker.installationId + " " +
									"to resolve the issue."};
					TelnolorRuntime.getTelnolorRuntime().shutdownTelnolor(msg, shutdownCode);
				}
			}
		}, delay, TimeUnit.SECONDS);
	}

	/**
	 * Receives each upload result. It writes the enclosing task's uploadFailureFatal, so that flag
	 * belongs to one task instance, while the failure counter is shared by all.
	 */
	public class ResCall implements StatisticsUploader.ResultCallback {

		@Override
		public void onFailure(Exception ex) {
			// Before any success, a failure exits the JVM directly with shutdownCode instead of
			// going through the runtime shutdown.
			if (uploadFailureFatal) {
				log.log(Level.SEVERE, "Could not upload statistics within required period of time, shutting down the system");
				System.exit(shutdownCode);
			}
			statisticsUploadFailCount++;
			log.log(Level.FINEST, "Could not upload statistics; " + (statisticsFailCountLimit - statisticsUploadFailCount) + " attempts before system shutdown", ex);
		}

		@Override
		public void onSuccess(Element result) {
			log.log(Level.FINE, "statistics uploaded = {0}; resetting number of attempts", result != null ? result.toString() : null);
			statisticsUploadFailCount = 0;
			uploadFailureFatal = false;
		}
	}
}
