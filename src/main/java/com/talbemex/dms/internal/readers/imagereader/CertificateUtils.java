package com.talbemex.dms.internal.readers.imagereader;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.Manager;

import loader.Logging;

/**
 * This class allows user to add certificates to the watermark reader.
 */
public class CertificateUtils {
    private static CertificateUtils instance = null;

    CertificateUtils() {
        // Load the native library if necessary.
        Logging.withLogger(Manager.mLogger).loadLibrary(SdkInitProvider.getAppContext(), "ImageWatermark");
    }

    public static CertificateUtils getInstance() {
        if (instance == null) {
            instance = new CertificateUtils();
        }
        return instance;
    }

    /**
     * Add a new watermark detection certificate.
     * @param cert contents of certificate file.
     * @return returns true if certificate is successfully added.
     */
    public boolean addCertificate(String cert){
        return nativeAddCertificate(cert);
    }

    /**
     * Clear all certificates.
     */
    public void clearCertificates(){
        nativeClearCertificate();
    }

    private static boolean nativeAddCertificate(String cert) { return natives.ImageWatermark.nativeAddCertificate(cert); }

    private static void nativeClearCertificate() { natives.ImageWatermark.nativeClearCertificate(); }
}
