/*
 * Ad hoc command that registers a device token with one of the configured push providers for the
 * requesting account. The first stage lists the available providers in a form. The submitted form
 * is checked and matched to a provider by name; then a stored registration for the sender,
 * provider and token is reused, or a new one is created in the repository. The reply carries the
 * node to publish to, the provider's optional payload limit and the namespaces of its features.
 */
package telnolor.push.adhoc;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.adhoc.AdHocCommandException;
import telnolor.component.adhoc.AdHocResponse;
import telnolor.component.adhoc.AdhHocRequest;
import telnolor.component.exceptions.RepositoryException;
import telnolor.form.Field;
import telnolor.form.Form;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Inject;
import telnolor.pubsub.Affiliation;
import telnolor.push.PushNotificationsComponent;
import telnolor.push.api.IPushProvider;
import telnolor.push.api.IPushRepository;
import telnolor.push.api.IPushSettings;
import telnolor.push.modules.AffiliationChangedModule;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

@Bean(name = "register-device", parent = PushNotificationsComponent.class, active = true)
public class RegisterDevice
		extends AbstractAdHocCommand {

	private static final Logger log = Logger.getLogger(RegisterDevice.class.getCanonicalName());

	@Inject
	private AffiliationChangedModule affiliationChangedModule;

	/**
	 * setPushProviders replaces null with an empty list; in that case the form offers no providers
	 * and every submission fails the provider lookup.
	 */
	@Inject(nullAllowed = true)
	private List<IPushProvider> pushProviders;
	@Inject
	private IPushRepository<?> repository;

	@Override
	public String getName() {
		return "Register device";
	}

	@Override
	public String getNode() {
		return "register-device";
	}

	@Override
	public boolean isAllowedFor(JID jid) {
		return true;
	}

	public void setPushProviders(List<IPushProvider> pushProviders) {
		if (pushProviders == null) {
			pushProviders = Collections.emptyList();
		}
		this.pushProviders = pushProviders;
	}

	@Override
	protected Form prepareForm(AdhHocRequest request, AdHocResponse response) throws AdHocCommandException {
		Form form = new Form("result", "Register device", "Use this form to register device for push notifications");
		// Both arrays follow the order of pushProviders, so index i of each belongs to the same
		// provider.
		String[] descriptions = new String[pushProviders.size()];
		String[] names = new String[pushProviders.size()];
		for (int i = 0; i < pushProviders.size(); i++) {
			IPushProvider provider = pushProviders.get(i);
			names[i] = provider.getName();
			descriptions[i] = provider.getDescription();
		}
		form.addField(Field.fieldListSingle("provider", "", "Provider", descriptions, names));
		form.addField(Field.fieldTextSingle("device-token", "", "Device token"));
		return form;
	}

	@Override
	protected Form submitForm(AdhHocRequest request, AdHocResponse response, Form data) throws AdHocCommandException {
		String providerName = data.getAsString("provider");
		String deviceToken = data.getAsString("device-token");

		// If either value is missing, the command ends with bad-request before the repository is
		// touched.
		if (providerName == null || deviceToken == null) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Provider and device token must not be empty");
		}

		// Names must match exactly; if two providers share a name, findAny may pick either.
		Optional<IPushProvider> optProvider = pushProviders.stream()
				.filter(provider -> provider.getName().equals(providerName))
				.findAny();
		if (!optProvider.isPresent()) {
			throw new AdHocCommandException(Authorization.BAD_REQUEST, "Unsupported push provider");
		}

		try {
			// Settings are searched by the sender's bare JID. Entries with version 0 are
			// unregistered and dropped by the filter. findFirst stops at the first entry with any
			// other version, so entries after it are neither examined nor removed.
			IPushSettings nodeSettings = repository.getNodeSettings(request.getSender().getBareJID(), providerName, deviceToken)
					.filter(nodeSetting -> {
						if (nodeSetting.getVersion() == 0) {
							try {
								IPushSettings pushSettings = repository.unregisterDevice(nodeSetting.getServiceJid(), nodeSetting.getOwnerJid(), providerName,
								                                                         deviceToken);
								// The affiliation is set to none only when unregistering left the
								// node with no devices.
								if (pushSettings != null && pushSettings.getDevices().isEmpty()) {
									affiliationChangedModule.notifyAffiliationChanged(nodeSetting.getServiceJid(), nodeSetting.getOwnerJid(),
									                                                  nodeSetting.getNode(), Affiliation.none);
								}
							} catch (Throwable t) {
								// A failed unregister is logged without its exception, and the
								// entry is still skipped.
								log.log(Level.FINE, "Could not unregister device");
							}
							return false;
						} else {
							return true;
						}
					})
					.findFirst()
					.orElseGet(() -> {
						// Reached only when no reusable entry exists; the request's recipient
						// becomes the service JID and its sender the owner. RepositoryException
						// cannot leave the lambda, so it is wrapped in a RuntimeException.
						try {
							return repository.registerDevice(request.getRecipient().getBareJID(),
							                                 request.getSender().getBareJID(), providerName, deviceToken);
						} catch (RepositoryException e) {
							throw new RuntimeException(e);
						}
					});


			Form nodeForm = new Form("result", "Device registered", "Use data from form to set notifications to push service");
			nodeForm.addField(Field.fieldTextSingle("node", nodeSettings.getNode(), "Node to publish notifications to"));
			// The payload limit field is added only for providers that declare one.
			optProvider.get()
					.maxPayloadSize()
					.ifPresent(
							maxPayloadSize -> nodeForm.addField(Field.fieldTextSingle("max-payload-size", String.valueOf(maxPayloadSize), "Maximal payload size")));

			// Each supported feature is sent as its XMLNS string.
			nodeForm.addField(Field.fieldTextMulti("features",
			                                       optProvider.get()
					                                       .supportedFeatures()
					                                       .stream()
					                                       .map(IPushProvider.Feature::getXMLNS)
					                                       .toArray(String[]::new),
			                                       "Supported features"));

			response.completeSession();

			return nodeForm;
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}
}
