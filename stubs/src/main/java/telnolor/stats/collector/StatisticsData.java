/*
 * Stand-in for the maker's statistics collector: the data uploaded by the licence library.
 */
package telnolor.stats.collector;

import java.util.ArrayList;
import java.util.List;

import telnolor.xml.Element;

public class StatisticsData {

	private final List<Element> items = new ArrayList<>();
	private String additionalData = "";

	public void add(Element item) {
		items.add(item);
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	public Element toElement(Boolean withAdditionalData) {
		Element el = new Element("statistics");
		items.forEach(el::addChild);
		if (Boolean.TRUE.equals(withAdditionalData)) {
			el.addChild(new Element("additional-data", additionalData));
		}
		return el;
	}
}
