/*
 * Stand-in for the maker's statistics collector: an HMAC over the element's XML, added as a
 * signature child in Base64.
 */
package telnolor.stats.collector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import telnolor.xml.Element;

public class DefaultElementSigner implements ElementSigner {

	private final SecretKeySpec key;

	public DefaultElementSigner(SecretKeySpec key) {
		this.key = key;
	}

	@Override
	public Element sign(Element element) throws Exception {
		Mac mac = Mac.getInstance(key.getAlgorithm());
		mac.init(key);
		byte[] signature = mac.doFinal(element.toString().getBytes(StandardCharsets.UTF_8));
		element.addChild(new Element("signature", Base64.getEncoder().encodeToString(signature)));
		return element;
	}
}
