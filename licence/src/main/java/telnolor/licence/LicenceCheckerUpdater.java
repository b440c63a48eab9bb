/*
 * Builds the statistics that the daily upload sends. It walks LicenceChecker's registry of
 * component names and asks each checker's callback for metrics. init() replaces the shared data;
 * updateData() adds into whatever data is current.
 */
package telnolor.licence;

import telnolor.stats.collector.StatisticsData;
import telnolor.xml.Element;

/**
 * Collects the statistics that the daily task uploads: each registered component with its
 * server-verifiable metrics.
 */
class LicenceCheckerUpdater {

	/**
	 * Static and shared by both synchronized methods; updateData adds into it until init() swaps
	 * in a new one.
	 */
	private static StatisticsData data = new StatisticsData();

	static synchronized void init() {
		data = new StatisticsData();
	}

	static synchronized StatisticsData updateData() {
		for (String componentName : LicenceChecker.getLicencedComponents()) {
			Element component = new Element("component");
			component.addChild(new Element("name", componentName));
			// An empty Optional, as from the default callback, leaves a name-only element; metrics
			// {users=7} give
			// <component><name>stats</name><item><var>users</var><value>7</value></item></component>.
			LicenceChecker.getLicenceChecker(componentName).getUpdateCallback().getServerVerifiableMetrics()
					.ifPresent(metrics -> metrics.forEach((var, value) -> {
						Element item = new Element("item");
						item.addChild(new Element("var", var));
						item.addChild(new Element("value", value));
						component.addChild(item);
					}));
			data.add(component);
		}
		return data;
	}
}
