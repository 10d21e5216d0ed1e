package characteristics;

import com.talbemex.dms.SdkSession;

/**
 * Carries the session a {@link CharacteristicsSource} resolves options for.
 */
public class CharacteristicsTransport {
    private SdkSession session;

    public void setSession(SdkSession session) {
        this.session = session;
    }

    SdkSession getSession() {
        return session;
    }
}
