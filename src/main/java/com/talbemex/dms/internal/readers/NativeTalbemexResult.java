package com.talbemex.dms.internal.readers;

/**
 * One watermark read, as the native watermark reader reports it: the payload path, where the mark
 * lies in the frame and at what scale and rotation.
 */
public class NativeTalbemexResult {
    public String mPayloadPath;
    public int mIsPrivate;
    public double mFineScale;
    public double mRotation;
    public int mCoarseScale;
    public int mCenterX;
    public int mCenterY;
    public int mFineLocationX;
    public int mFineLocationY;
    public String mDecoderName;
}
