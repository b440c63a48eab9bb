package telnolor.push;

/**
 * The push notifications component the server loads. The register-device command, the providers,
 * the device repository and the affiliation module are its beans: they name it as their parent.
 */
public class PushNotificationsComponent {

}
