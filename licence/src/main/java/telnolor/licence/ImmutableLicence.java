package telnolor.licence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The base data object for a licence. It basically represents a key-value map, loaded from a stream.
 */
final class ImmutableLicence implements Serializable, Licence {

	/**
	 * The digest algorithm used to compute the checksum of this licence
	 */
	public static final String digestAlgorithm = "SHA-256";

	private static final Logger logger = Logger.getLogger("telnolor.licence");

	/**
	 * Format used to store dates into the licence
	 */
	private static final String dateFormatPattern = "yyyy-MM-dd";
	/**
	 * Identify the form version to be used for storing information.
	 */
	private static final long formatVersion = 1;
	/**
	 * Entries in the licence data
	 */
	private List<LicenceRecord> entries = new ArrayList<LicenceRecord>();
	/**
	 * Key-value access to the data
	 */
	private Map<String, LicenceRecord> entryMap = new HashMap<String, LicenceRecord>();
	/**
	 * Used to digest-validate the data for tampering
	 */
	private LicenceVerifier verifier;

	/**
	 * Return the result of the validation
	 */
	@Override
	public LicenceValidator.ValidationResult check()
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, ParseException {
		return verifier.check(this);
	}

	/**
	 * Exports licence to a bytearray
	 *
	 * @return serialized licence
	 */
	@Override
	public synchronized byte[] getBytes() {
		// Includes only records that have a key, contain '=', do not start with '#' and are not
		// the signature line. Each is rebuilt as key=value plus newline, so comments, blank lines
		// and whitespace around '=' do not affect the bytes or the digest.
		StringBuilder sb = new StringBuilder();
		for (LicenceRecord lr : entries) {
			if (lr.key != null && !lr.key.startsWith("#") && lr.hasSeparator() &&
					!"signature".equals(lr.key)) {
				sb.append(new String(lr.toBytes()));
			}
		}

		return sb.toString().getBytes();
	}

	@Override
	public String getLicenceDigest() {
		String result = null;

		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			// The digest covers getBytes() only. SHA-256 gives 64 lowercase hex characters.
			byte[] digest = md.digest(this.getBytes());
			String t = toHex(digest);
			if (t != null && !t.isEmpty()) {
				result = t;
			}

		} catch (NoSuchAlgorithmException ex) {
			logger.log(Level.FINE, "There was a problem with creating a licence digest");
		}

		return result;
	}

	@Override
	public Boolean getPropertyAsBoolean(String key) {
		String rawVal = getRawProperty(key);

		// "yes" in any case or "true" gives true, any other text gives false, and a missing key
		// gives null.
		return (rawVal == null) ? null : rawVal.trim().equalsIgnoreCase("yes") || Boolean.valueOf(rawVal.trim());
	}

	@Override
	public Calendar getPropertyAsCalendar(String key) throws ParseException {
		String rawVal = getRawProperty(key);
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
		// Throws ParseException on unparsable text. Only the leading yyyy-MM-dd part needs to
		// match.
		Date date = (rawVal == null) ? null : dateFormat.parse(rawVal);

		if (date != null) {
			calendar.setTime(date);
		} else {
			calendar = null;
		}

		// A valid-until day D parses to midnight of D. Plus one day minus 1 ms gives 23:59:59.999
		// of D.
		if (key.equals("valid-until")) {
			// we add one day (minus 1ms) to be sure the licence is valid until end of the given day
			if (calendar != null) {
				calendar.add(Calendar.DATE, 1);
				calendar.add(Calendar.MILLISECOND, -1);
			}
		}

		return calendar;
	}

	@Override
	public Date getPropertyAsDate(String key) throws ParseException {
		String rawVal = getRawProperty(key);
		DateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
		Date date = (rawVal == null) ? null : dateFormat.parse(rawVal);

		if (key.equals("valid-until")) {
			// we add one day (minus 1ms) to be sure the licence is valid until end of the given day
			if (date != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				calendar.add(Calendar.DATE, 1);
				calendar.add(Calendar.MILLISECOND, -1);
				date = calendar.getTime();
			}
		}

		return date;
	}

	@Override
	public Double getPropertyAsDouble(String key) {
		String rawVal = getRawProperty(key);

		return (rawVal == null) ? null : Double.valueOf(rawVal);
	}

	@Override
	public Integer getPropertyAsInteger(String key) {
		String rawVal = getRawProperty(key);

		return (rawVal == null) ? null : Integer.valueOf(rawVal);
	}

	@Override
	public String getPropertyAsString(String key) {
		return getRawProperty(key);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ImmutableLicence: ");
		entries.forEach(item -> sb.append(item.key).append(": ").append(item.value).append(", "));

		return sb.toString();
	}

	/**
	 * Writes every record, comments and blank lines included, and restores '=' only where the
	 * source line had one. Keys and values are written trimmed. Closes the writer.
	 */
	void writeTo(Writer os) throws IOException {
		for (LicenceRecord lr : entries) {
			os.write(lr.key);
			if (lr.key != null && lr.key.trim().length() > 0 && lr.hasSeparator()) {
				os.write("=");
			}
			if (lr.value != null) {
				os.write(lr.value);
			}
			os.write('\n');
		}

		os.close();
	}

	/**
	 * Replaces all previous contents. Reads with the platform charset and closes the stream.
	 */
	void readFrom(InputStream inputStream) throws IOException {
		String line;
		BufferedReader isr = new BufferedReader(new InputStreamReader(inputStream));
		entries.clear();
		entryMap.clear();
		while ((line = isr.readLine()) != null) {
			parseLine(line);
		}
		isr.close();
	}

	/**
	 * Set the verifier used by {@link #check()}.
	 */
	void setVerifier(LicenceVerifier verifier) {
		this.verifier = verifier;
	}

	/**
	 * Convert bytearray to hex string format
	 */
	private String toHex(byte[] arr) {
		String result = "";
		for (byte b : arr) {
			// Adding 0x100 always yields three hex digits, and dropping the first keeps a
			// zero-padded pair. For example, 0x0a becomes 0x10a, then "10a", then "0a".
			result += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}

	/**
	 * Get the value of a raw property as a String.
	 *
	 * @param key the key of the licence record.
	 * @return the value of the licence record.
	 */
	private String getRawProperty(String key) {
		LicenceRecord record = entryMap.get(key);

		return (record == null) ? null : record.value;
	}

	/**
	 * Parse a line from the source data. The data is put into a MAP after parsing.
	 */
	private void parseLine(String line) {
		if (line == null) {
			return;
		}

		// Only the first '=' splits, so values may contain '='. A line starting with '=' keeps the
		// whole line as its key but is still marked as having a separator. A line without '=' is
		// kept untrimmed as the key.
		int idx = line.indexOf("=");
		String key = null;
		String value = null;

		if (idx > 0) {
			key = line.substring(0, idx).trim();
			value = line.substring(idx + 1).trim();
		} else {
			key = line;
		}

		LicenceRecord lr = new LicenceRecord();
		lr.setKey(key);
		lr.setValue(value);
		lr.setHasSeparator(idx != -1);

		entries.add(lr);
		// With duplicate keys, every record stays in entries and in getBytes, but lookups return
		// the last one.
		entryMap.put(key, lr);
	}

	/**
	 * Holds one source line of the licence.
	 */
	private static final class LicenceRecord implements Serializable {

		private static final long serialVersionUID = 8338663780387437875L;
		private String key;
		private String value;

		// We need to record if this line contained a '=' separator for
		// reconstruction of the original licence.
		private boolean hasSeparator;

		/**
		 * @return a bytearray representing this licence record in "key=value{newline}" format.
		 */
		public byte[] toBytes() {
			// Always writes '=', even for a record without a separator. getBytes only calls this
			// for records that have one.
			return (key + "=" + (value == null ? "" : value) + new String(new byte[]{'\n'})).getBytes();
		}

		public boolean hasSeparator() {
			return hasSeparator;
		}

		public void setHasSeparator(boolean hasSeparator) {
			this.hasSeparator = hasSeparator;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

}
