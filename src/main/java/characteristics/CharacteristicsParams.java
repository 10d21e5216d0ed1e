package characteristics;

/**
 * The feature key a session was built with, and the transport that carries the session.
 */
public class CharacteristicsParams {
    final String featureKey;
    final CharacteristicsTransport transport;

    public CharacteristicsParams(String featureKey, CharacteristicsTransport transport) {
        this.featureKey = featureKey;
        this.transport = transport;
    }
}
