/*
 * A process-wide singleton that pushes reader options into shared subsystems and exposes camera
 * recommendations and error text. BaseReader.initialize hands its options to applyOptions, which
 * loads them into an options store and then starts the knowledge-base manager, configures metrics
 * reporting and sets scheduler statistics from that store. The camera getters delegate to the
 * KbManager singleton, and the static getDescriptionForErrorCode overloads turn reader and
 * resolver error enums into localized strings from the application context.
 */
package com.talbemex.dms.readers;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.resolver.Resolver;

import options.ReaderOptionsStore;

import loader.Logging;

import scan.scheduler.ScanScheduler;

import session.KbManager;

import usage.metrics.MetricsReporter;

public class Manager {
  // Hosts callbacks for logging messages.
  public static final Logging.LogSink mLogger = new Logging.LogSink() {
    @Override
    public void log(String message) {
      Log.i("DMSDK", message);
    }
  };

  private final ReaderOptionsStore optionsStore = new ReaderOptionsStore();

  /**
   * Private so instances come only from getInstance; calling both getInstance methods here makes
   * the KbManager and MetricsReporter singletons exist as soon as the Manager does.
   */
  private Manager() {
    KbManager.getInstance();
    MetricsReporter.getInstance();
  }

  public String getCameraSettingsKBCurrentRuleName() {
    return KbManager.getInstance().getRuleName();
  }

  public String getCameraSettingsKBVersion() {
    return KbManager.getInstance().getKbVersion();
  }

  public Point getRecommendedResolution(int id) {
    return KbManager.getInstance().getPreviewSize(id);
  }

  public Object getRecommendedCameraParameters(int id, Object defValue) {
    return KbManager.getInstance().processValue(id, defValue);
  }

  public String getSdkVersion() {
    return "3.7.1";
  }

  void applyOptions(ReaderOptions options) {
    // The store must be loaded first because each getter used on the following lines reads from
    // it; BaseReader always passes a non-null options object, substituting a new ReaderOptions
    // when given null.
    optionsStore.load(options);
    KbManager.getInstance().start(optionsStore.getKbSource(), optionsStore.getKbLogListener());
    MetricsReporter.getInstance().configure(optionsStore.getSession());
    ScanScheduler.getInstance().setCollectingStats(optionsStore.isCollectingStats());
  }

  private static Manager sInstance;
  /**
   * Created on the first call and the same instance is returned for every later call.
   */
  public static Manager getInstance() {
    if (sInstance == null) {
      sInstance = new Manager();
    }
    return sInstance;
  }

  public static String getDescriptionForErrorCode(BaseReader.ReaderError reader_error) {
    // Strings are looked up through the application context held by SdkInitProvider, so that
    // context must be available before this is called.
    Context context = SdkInitProvider.getAppContext();
    String response;
    
    switch (reader_error) {
      case None:
        response = context.getString(R.string.error_success);
        break;
        
      case Error_Invalid_License_Key:
        response = context.getString(R.string.error_dms_invalid_key);
        break;
        
      case Error_No_Valid_Symbology:
        response = context.getString(R.string.error_dms_reader_no_valid_symbology);
        break;
        
      case Error_Invalid_Symbology:
        response = context.getString(R.string.error_dms_reader_invalid_symbology);
        break;
        
      case Error_Unsupported_Audio_Format:
        response = context.getString(R.string.error_dms_reader_audio_unsupported_audio_config);
        break;
        
      case Error_Unsupported_Bitmap_Format:
        response = context.getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
        break;
        
      case Error_Unsupported_Read_Type:
        response = context.getString(R.string.error_dms_reader_image_unsupported_read_type);
        break;
        
      case Error_Invalid_Reader_Option:
        response = context.getString(R.string.error_dms_reader_invalid_option);
        break;
        
      case Error_Allocation_Failed:
        response = context.getString(R.string.error_dms_reader_image_alloc_failed);
        break;
        
      case Error_Missing_Module:
        response = context.getString(R.string.error_dms_reader_missing_module);
        break;
        
      case Error_Invalid_Image_Region:
        response = context.getString(R.string.error_dms_reader_invalid_image_region);
        break;
        
      case Error_Not_Initialized:
        response = context.getString(R.string.error_dms_reader_not_initialized);
        break;
        
      // Of the ReaderError values, only Error_Internal reaches this branch and gets the
      // internal-error text.
      default:
        response = context.getString(R.string.error_dms_reader_internal);
        break;
    }
    
    return response;
  }

  public static String getDescriptionForErrorCode(Resolver.ResolveError resolve_error) {
    Context context = SdkInitProvider.getAppContext();
    String response;
    
    switch (resolve_error) {
      case None:
        response = context.getString(R.string.error_success);
        break;
        
      case Error_Invalid_License_Key:
        response = context.getString(R.string.error_dms_invalid_key);
        break;
        
      case Error_Network:
        response = context.getString(R.string.error_dms_resolver_network);
        break;
        
      case Error_Unsupported_Resolver:
        response = context.getString(R.string.error_dms_resolver_unsupported_resolver);
        break;
        
      case Error_Unsupported_Symbology:
        response = context.getString(R.string.error_dms_resolver_unsupported_symbology);
        break;
        
      case Error_Secure_Watermark_Failure:
        response = context.getString(R.string.error_dms_resolver_secure_failure);
        break;
        
      // Any resolver error not listed above is described with the invalid-response message.
      default:
        response = context.getString(R.string.error_dms_resolver_invalid_response);
        break;
    }
    
    return response;
  }
}
