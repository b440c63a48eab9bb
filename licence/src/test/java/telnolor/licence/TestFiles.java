/*
 * Test helper for the licence tests: it writes licence files into etc relative to the working
 * directory, deletes them again, and captures the message of every record the telnolor.licence
 * logger passes to its handlers. The static block adds the capturing handler once, when the class
 * is first used. clean resets both the directory and the captured list, so a test calls it before
 * writing files and afterwards uses count to check what was logged. forgetInstallationId resets
 * static fields by reflection so the retriever runs again.
 */
package telnolor.licence;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Licence files under etc/ of the test working directory, and the log records the library writes.
 */
class TestFiles {

	static final Path etc = Paths.get("etc");
	/**
	 * Plain ArrayList filled from whatever thread logs, so every read and write here synchronizes
	 * on the list itself.
	 */
	static final List<String> logged = new ArrayList<>();
	private static final Logger logger = Logger.getLogger("telnolor.licence");

	static {
		SimpleFormatter formatter = new SimpleFormatter();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				synchronized (logged) {
					// formatMessage gives the message with its parameters filled in and without
					// the timestamp and level prefix that format would add, so count matches on
					// message text alone.
					logged.add(formatter.formatMessage(record));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// With the handler at ALL, only the logger's own level decides which records arrive.
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);
	}

	static void clean() throws IOException {
		if (Files.exists(etc)) {
			try (var files = Files.list(etc)) {
				// Casting the stream's iterator to Iterable allows a plain loop, so an IOException
				// from delete propagates instead of needing a wrapper inside a lambda.
				for (Path f : (Iterable<Path>) files::iterator) {
					Files.delete(f);
				}
			}
		}
		synchronized (logged) {
			logged.clear();
		}
	}

	/**
	 * Forgets the id the retriever cached and its ten-minute pause between retrievals.
	 */
	static void forgetInstallationId() throws ReflectiveOperationException {
		for (String name : new String[]{"cachedInstallationId", "lastRetrievalTime"}) {
			Field field = InstallationIdRetriever.class.getDeclaredField(name);
			field.setAccessible(true);
			// The time field takes 0L because null cannot be set on it; zero makes the last
			// retrieval look long past.
			field.set(null, name.equals("lastRetrievalTime") ? 0L : null);
		}
		// The checker keeps its own copy of the id, which resetting the retriever's fields alone
		// would leave in place.
		LicenceChecker.installationId = null;
	}

	static String licence(String appId, LocalDate validUntil, String vhosts, String installationId) {
		// The vhosts and installation-id lines are left out when their argument is null, so
		// licence(app, date, null, null) yields only the comment, app-id, valid-since, valid-until
		// and signature lines.
		return "# licence made for tests\n" +
				"app-id=" + appId + "\n" +
				"valid-since=2020-01-01\n" +
				"valid-until=" + validUntil + "\n" +
				(vhosts == null ? "" : "vhosts=" + vhosts + "\n") +
				(installationId == null ? "" : "installation-id=" + installationId + "\n") +
				"signature=c2lnbmF0dXJl\n";
	}

	static void write(String component, String text) throws IOException {
		Files.createDirectories(etc);
		// The file name is the component plus .licence; an existing file of that name is
		// overwritten.
		Files.writeString(etc.resolve(component + ".licence"), text);
	}

	static long count(String message) {
		synchronized (logged) {
			// Counts messages containing the text as a substring, so one message can match several
			// patterns; null messages are skipped.
			return logged.stream().filter(m -> m != null && m.contains(message)).count();
		}
	}
}
