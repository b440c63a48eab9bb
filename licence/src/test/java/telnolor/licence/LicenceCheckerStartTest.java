package telnolor.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Starts LicenceChecker.main as the README does: in test mode it checks after 60 s, retries three
 * times (about five minutes in all) and shuts the server down.
 */
class LicenceCheckerStartTest {

	@Test
	void startWithExpiredLicenceShutsDownWith402() throws Exception {
		Path dir = Files.createTempDirectory("licence-start");
		Files.createDirectories(dir.resolve("etc"));
		Files.writeString(dir.resolve("etc/acs.licence"), TestFiles.licence("acs", LocalDate.now().minusDays(3), "localhost", "id-1"));
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, LicenceChecker.class.getName())
				.directory(dir.toFile())
				.redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.log").toFile())
				.start();
		assertTrue(process.waitFor(8, TimeUnit.MINUTES));
		String out = Files.readString(dir.resolve("out.log"));
		// the process ends with code 402, which the system reports modulo 256
		assertEquals(402 & 0xff, process.exitValue(), out);
		assertTrue(out.contains("Licence expired."), out);
		assertTrue(out.contains("ERROR! No valid licence found for listed components!"), out);
		assertTrue(out.contains("No valid licence found for component: acs"), out);
		assertTrue(new File(dir.toFile(), "etc/acs.licence").exists());
	}
}
