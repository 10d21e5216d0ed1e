/*
 * Validates a license string through a native call and keeps the decoded credentials and status on
 * the instance. validate passes a non-empty license to the native validator, parses the JSON reply
 * into user name, password, server and status, and returns that status. The getters expose the
 * credentials only while the status is Valid. Status starts as Unknown and carries over between
 * calls.
 */
package com.talbemex.dms.internal;

import com.talbemex.dms.readers.Manager;

import org.json.JSONException;
import org.json.JSONObject;

import loader.Logging;

/**
 * License validation helper
 */
public class License {

    private String userName;
    private String password;
    private String server;
    private LicenseStatus status = LicenseStatus.Unknown;

    static {
        // The native library must be loaded before validateLicense can run, so it is loaded once
        // when the class initialises.
        Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getContext(), "ImageWatermark");
    }

    /**
     * The {@link LicenseStatus} represents the possible states of the license
     */
    public enum LicenseStatus {
        /** License is Valid */
        Valid,
        /** License is Expired */
        Expired,
        /** License is Invalid */
        Invalid,
        /** License is Unknown */
        Unknown
    }

    /**
     * Validate the provided license information.
     *
     * @param license The license content
     * @return A {@link LicenseStatus} object indicating status of validation
     */
    public LicenseStatus validate(String license) {
        String licenseString = null;
        // The license must not be null. An empty license skips native validation, so the status
        // from an earlier call, or Unknown, is returned unchanged.
        if (!license.isEmpty()) {
            licenseString = validateLicense(license);
        }
        if (licenseString != null) {
            parseResponse(licenseString);
        }

        return status;
    }

    /**
     * Gets the user name, if the {@link LicenseStatus} is Valid
     *
     * @return  The user name or, if not Valid, null
     */
    public String getUserName() {
        if (status == LicenseStatus.Valid) {
            return userName;
        }
        return null;
    }

    /**
     * Gets the password, if the {@link LicenseStatus} is Valid
     *
     * @return  The password or, if not Valid, null
     */
    public String getPassword() {
        if (status == LicenseStatus.Valid) {
            return password;
        }
        return null;
    }

    /**
     * Gets the server, if the {@link LicenseStatus} is Valid
     *
     * @return  The server or, if not Valid, null
     */
    public String getServer() {
        if (status == LicenseStatus.Valid) {
            return server;
        }
        return null;
    }

    private void parseResponse(String licenseString) {
        try {
            JSONObject jsonObject = new JSONObject(licenseString);
            userName = jsonObject.getString("user");
            password = jsonObject.getString("pass");
            server = jsonObject.getString("server");
            // The result integer is an ordinal into LicenseStatus: 0 is Valid, 1 Expired, 2
            // Invalid and 3 Unknown.
            status = LicenseStatus.values()[jsonObject.getInt("result")];
        } catch (JSONException e) {
            // On a JSON error the status keeps its earlier value, though fields read before the
            // failing key may already have been overwritten.
            e.printStackTrace();
        }
    }

    private String validateLicense(String license) { return natives.ImageWatermark.validateLicense(license); }
}
