package com.talbemex.dms;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.talbemex.dms.internal.License;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.SecureWatermarkReadinessListener;

import java.util.Objects;

import characteristics.CharacteristicsParams;
import characteristics.CharacteristicsSource;
import characteristics.CharacteristicsTransport;
import session.ReadinessManager;

public final class SdkSession {

    /*package*/ final String licenseKey;
    /*package*/ final String featureKey;
    /*package*/ final String licenseToken;
    /*package*/ final License.LicenseStatus licenseStatus;
    /*package*/ final CharacteristicsSource resolver;

    private SdkSession(String licenseKey, String featureKey, String licenseToken, License.LicenseStatus licenseStatus, CharacteristicsSource resolver) {
        this.licenseKey = licenseKey;
        this.featureKey = featureKey;
        this.licenseToken = licenseToken;
        this.licenseStatus = licenseStatus;
        this.resolver = resolver;
    }

    /**
     * Used to create a new case-specific SdkSession
     *
     * @return a new Builder
     */
    public static Builder Builder(){
        return new Builder();
    }

    /**
     * Builder used to create a new case specific SdkSession
     */
    public static class Builder {
        private String licenseKey = "";
        private String featureKey = null;
        private SecureWatermarkReadinessListener readinessListener;

        /**
         * Private constructor. Use {@link SdkSession#Builder} to create a new SdkSession
         */
        private Builder() {
            try {
                PackageManager pm = SdkInitProvider.getContext().getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        SdkInitProvider.getContext().getPackageName(), PackageManager.GET_META_DATA
                );

                Bundle bundle = appInfo.metaData;
                licenseKey = bundle.getString("com.talbemex.LicenseKey", "");
                featureKey = bundle.getString("com.talbemex.FeatureKey", null);
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                // metadata unavailable; keep the defaults
            }
        }

        /**
         * By default, the value set in the manifest is used.
         * Set to override this key.
         *
         * @param licenseKey  to use when invoking the SDK
         * @return Builder
         */
        public Builder setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        /**
         * Sets the listener notified about secure watermark readiness.
         * A null listener clears any listener set before.
         *
         * @param listener Listener that will be notified about secure watermark readiness.
         * @return Builder
         */
        public Builder setEnableSecureWatermarks(SecureWatermarkReadinessListener listener) {
            readinessListener = listener;
            return this;
        }

        /**
         * Creates an SdkSession using the configuration values set
         * @return the new SdkSession
         */
        public SdkSession build() {
            return (createSession(licenseKey, readinessListener, featureKey));
        }
    }

    private static SdkSession createSession(
            String licenseKey,
            SecureWatermarkReadinessListener readinessListener,
            String featureKey)
    {
        License license = new License();
        License.LicenseStatus licenseStatus = license.validate(licenseKey);
        CharacteristicsTransport transport = new CharacteristicsTransport();
        CharacteristicsParams params = new CharacteristicsParams(featureKey,transport);
        CharacteristicsSource resolver = CharacteristicsSource.create(params);

        SdkSession newSdkSession = new SdkSession(
                license.getUserName(),
                license.getPassword(),
                license.getServer(),
                licenseStatus,
                resolver);

        //distribute SdkSession info to the other components that need it
        transport.setSession(newSdkSession);
        Manager.getInstance();
        ReadinessManager readinessManager = ReadinessManager.getInstance();

        if(newSdkSession.isLicenseValid())
        {
            readinessManager.setSession(newSdkSession);
        }

        if(readinessListener != null) {
            readinessManager.setReadinessListener(readinessListener);
        } else {
            readinessManager.clearReadinessListener();
        }

        return newSdkSession;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        SdkSession sdkSession = (SdkSession) object;
        return Objects.equals(licenseKey, sdkSession.licenseKey) &&
                Objects.equals(featureKey, sdkSession.featureKey) &&
                Objects.equals(licenseToken, sdkSession.licenseToken) &&
                licenseStatus == sdkSession.licenseStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenseKey, featureKey, licenseToken, licenseStatus);
    }

    private boolean isLicenseValid() {
        return (licenseStatus == License.LicenseStatus.Valid);
    }

}
