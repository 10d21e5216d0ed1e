/*
 * Exposes the package-private fields of a wrapped SdkSession through public read-only getters, so
 * code outside the package can read its keys, token, resolver and license validity.
 */
package com.talbemex.dms;

import com.talbemex.dms.internal.License;

import characteristics.CharacteristicsSource;

public class SdkSessionView {

    private SdkSession session;

    public SdkSessionView(SdkSession session)
    {
        this.session = session;
    }

    public String getFeatureKey() { return session.featureKey; }
    public CharacteristicsSource getResolver() { return session.resolver; }
    public String getLicenseToken() { return session.licenseToken; }
    public String getLicenseKey() { return session.licenseKey; }
    /**
     * True only when the stored status is exactly License.LicenseStatus.Valid; any other status,
     * null included, gives false.
     */
    public boolean isLicenseValid() { return (session.licenseStatus == License.LicenseStatus.Valid); }


}
