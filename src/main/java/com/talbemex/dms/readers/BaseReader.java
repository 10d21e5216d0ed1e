package com.talbemex.dms.readers;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The BaseReader class provides the common base functionality for all reading devices and types.
 */
public class BaseReader {
  /**
   * The ReaderType enumeration specifies known reader types.
   */
  public enum ReaderType {
    ImageReader,
    AudioReader
  }

  /**
   * The ResultType enumeration specifies known reader result types.
   */
  public enum ResultType {
    Image,
    Audio
  }

  /**
   * The ReaderError enumeration lists all known reader error types.
   */
  public enum ReaderError {
    None,
    Error_Invalid_License_Key,
    Error_No_Valid_Symbology,
    Error_Invalid_Symbology,
    Error_Unsupported_Audio_Format,
    Error_Unsupported_Bitmap_Format,
    Error_Unsupported_Read_Type,
    Error_Invalid_Reader_Option,
    Error_Allocation_Failed,
    Error_Missing_Module,
    Error_Invalid_Image_Region,
    Error_Not_Initialized,
    Error_Internal
  }

  /**
   * The ImageDetectionType enumeration selects between two supported detection methods.
   */
  public enum ImageDetectionType {
    Quick,
    Intensive;
    /**
     * Default detection type
     */
    public static final ImageDetectionType Default = Quick;
  }

  /**
   * The interface Symbology manages all possible symbology values.
   */
  public interface Symbology {
    public String getName();
    public int getBitmaskValue();
    public int addSymbology(int iMask);
    public boolean withinMask(int iMask);
  }

  /**
   * Undefined symbology.
   */
  public enum UndefinedSymbology implements Symbology {
    Undefined("Undefined", 0x00000000);

    protected final String mName;
    protected final int mId;

    /**
     * Instantiates a new Undefined symbology.
     *
     * @param name the name
     * @param id   the id
     */
    UndefinedSymbology(String name, int id) {
      mName = name;
      mId = id;
    }

    @Override
    public String getName() {
      return mName;
    }

    @Override
    public int getBitmaskValue() {
      return mId;
    }

    @Override
    public int addSymbology(int iMask) {
      return iMask | getBitmaskValue();
    }

    @Override
    public boolean withinMask(int iMask) {
      return (iMask & mId) != 0;
    }
  }

  /**
   * Bitmask representing all 1d image decoders.
   */
  public static final int All_Barcode_1D_Readers = 0x00003FF0;

  /**
   * Bitmask representing all barcode decoders.
   */
  public static final int All_Barcode_Readers = 0x00033FF0;

  /**
   * Bitmask representing all image decoders.
   */
  public static final int All_Image_Readers = 0x00033FF1;

  /**
   * Bitmask representing all audio symbologies.
   */
  public static final int All_Audio_Readers = 0x01000000;

  public enum ImageSymbology implements Symbology {
    Image_Talbemex("Talbemex Barcode", 0x00000001),
    Image_1D_UPCA("UPC-A", 0x00000010),
    Image_1D_UPCE("UPC-E", 0x00000020),
    Image_1D_EAN13("EAN-13", 0x00000040),
    Image_1D_EAN8("EAN-8", 0x00000080),
    Image_1D_Code39("Code 39", 0x00000100),
    Image_1D_Code128("Code 128", 0x00000200),
    Image_1D_DataBar("DataBar", 0x00000400),
    @Deprecated Image_1D_DataBar_Expanded("DataBar Expanded", 0x00000800),
    Image_QRCode("QR Code", 0x00010000),
    Image_1D_ITF_GTIN_14("ITF-14", 0x00001000),
    Image_1D_ITF_Variable("ITF Variable", 0x00002000),
    Image_PDF417("PDF417", 0x00020000);

    protected final String mName;
    protected final int mId;

    /**
     * Instantiates a new Image symbology.
     *
     * @param name the name
     * @param id   the id
     */
    ImageSymbology(String name, int id) {
      mName = name;
      mId = id;
    }

    @Override
    public String getName() {
      return mName;
    }

    @Override
    public int getBitmaskValue() {
      return mId;
    }

    @Override
    public int addSymbology(int iMask) {
      return iMask | getBitmaskValue();
    }

    @Override
    public boolean withinMask(int iMask) {
      return (iMask & mId) != 0;
    }
  }

  public enum AudioSymbology implements Symbology {
    Audio_Talbemex("Talbemex Barcode", 0x01000000);

    protected final String mName;
    protected final int mId;

    /**
     * Instantiates a new Audio symbology.
     *
     * @param name the name
     * @param id   the id
     */
    AudioSymbology(String name, int id) {
      mName = name;
      mId = id;
    }

    @Override
    public String getName() {
      return mName;
    }

    @Override
    public int getBitmaskValue() {
      return mId;
    }

    @Override
    public int addSymbology(int iMask) {
      return iMask | getBitmaskValue();
    }

    @Override
    public boolean withinMask(int iMask) {
      return (iMask & mId) != 0;
    }
  }

  private void applyOptions(ReaderOptions options) {
    if (options != null) {
      mOptions = options;
    } else {
      mOptions = new ReaderOptions();
    }

    mOptions.setValue("InternalOption1", (0));
  }

  protected void createDetectors() throws ReaderException {
    releaseDetectors();
  }

  protected void releaseDetectors() {
  }

  public ReaderOptions getReaderOptions() {
    return mOptions;
  }

  /**
   * Convenience method to quickly mask multiple symbologies
   *
   * @param args      Symbologies to mask together
   */
  public static int buildSymbologyMask(Symbology ... args) {
    int mask = 0;

    for (Symbology bit : args) {
      mask = bit.addSymbology(mask);
    }

    return mask;
  }

  public int getSymbologies() {
    return mSymbologyMask;
  }

  public void release() {
  }

  public void clearCache() {
  }

  public void setAllowPerformanceScheduling(boolean allowPerformanceScheduling) {
    mAllowScheduling = allowPerformanceScheduling;
  }

  protected void initialize() throws ReaderException {
    Manager.getInstance().applyOptions(mOptions);
  }

  public void setReaderOptions(ReaderOptions options) throws ReaderException {
    applyOptions(options);

    initialize();
  }

  public void setSymbologies(int mask) throws ReaderException {
    mSymbologyMask = mask;
    mActionLock.lock();
    try {
      createDetectors();
    } finally {
      mActionLock.unlock();
    }
  }

  /**
   * Validate symbologies.
   *
   * @param iSymbology the symbology
   * @param type       the type of reader
   * @return true if symbology mask is valid for the specified type
   */
  protected boolean validateSymbologies(int iSymbology, ReaderType type) {
    boolean bSuccess = false;
    switch (type) {
      case ImageReader:
        for (ImageSymbology mask : ImageSymbology.values()) {
          if (mask.withinMask(iSymbology)) {
            bSuccess = true;
            break;
          }
        }
        break;
      case AudioReader:
        for (AudioSymbology mask : AudioSymbology.values()) {
          if (mask.withinMask(iSymbology)) {
            bSuccess = true;
            break;
          }
        }
        break;
    }

    return bSuccess;
  }

  protected BaseReader(int iSymbology, ReaderOptions options) throws ReaderException {
    mSymbologyMask = iSymbology;
    applyOptions(options);

    mActionLock = new ReentrantLock(true);
  }

  protected int mSymbologyMask;
  protected final ReentrantLock mActionLock;
  protected boolean mAllowScheduling = true;
  protected ReaderOptions mOptions = new ReaderOptions();
}
