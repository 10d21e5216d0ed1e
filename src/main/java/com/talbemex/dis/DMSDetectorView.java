package com.talbemex.dis;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dis.CameraSettingsWatcher;
import app.dis.ErrorReporter;
import app.listener.ValueListener;

import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraErrorListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.CameraNotifyListener;
import com.talbemex.capture.camera.CameraRegionListener;
import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISNotifyListener;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dis.internal.views.RegionHighlightView;
import com.talbemex.dis.internal.views.RegionOverlayView;
import com.talbemex.dis.internal.views.SpinnerView;
import com.talbemex.dis.internal.views.VisualizerView;
import com.talbemex.dis.utils.PayloadEntry;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.readers.SecureWatermarkReadinessListener;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.DetectionRegion;
import com.talbemex.dms.readers.image.PreviewDetectionRegion;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * DMSDetectorView is a configurable widget for reading barcodes.
 * <br> -- Call <code>initialize()</code> to connect to the SDK and set up the camera.
 * <br> -- Call <code>start()</code> to start reading codes.
 * <br> -- Call <code>stop()</code> to stop reading codes.
 * <br> -- Call <code>release()</code> to disconnect from the SDK, for example in response to an onDestroy() callback.
 *
 * <div class="special reference">
 * <h3>Modifiable XML attributes</h3>
 * <table>
 * <tr><th>Attribute</th><th>Format</th><th>Description</th></tr>
 * <tr><td><code>app:centerOffsetVertical</code></td><td>integer</td><td>Vertical offset of the aiming view and spinner, in percent, limited to -25 to 25</td></tr>
 * <tr><td><code>app:enableTapToFocus</code></td><td>boolean</td><td>Focus on the center of the camera preview when it is touched</td></tr>
 * <tr><td><code>app:overlayType</code></td><td>enum</td><td>Select a style "None" (no overlay), "Crosshairs", or "DetectRegion"</td></tr>
 * <tr><td><code>app:showDetectionLocations</code></td><td>boolean</td><td>Show the locations of detected codes on the live camera feed</td></tr>
 * <tr><td><code>app:imageOnly</code></td><td>boolean</td><td>Disable microphone (audio) reading</td></tr>
 * <tr><td><code>app:visualizerLocation</code></td><td>integer</td><td>Location for Audio Visualizer on Preview Pane</td></tr>
 * <tr><td><code>app:visualizerBelowHelp</code></td><td>boolean</td><td>Move Audio Visualizer beneath Help, if help prompts are shown</td></tr>
 * <tr><td><code>app:showHelpPrompts</code></td><td>boolean</td><td>Display cycling help prompts over the camera preview</td></tr>
 * <tr><td><code>app:aimingView</code></td><td>reference</td><td>Layout resource for a view to show in the center of the preview (might be affected by centerOffsetVertical) </td></tr>
 * <tr><td><code>app:showSpinner</code></td><td>boolean</td><td>Draw a spinner in the center of the camera preview during Payload Resolve</td></tr>
 * <tr><td><code>app:showAimingView</code></td><td>boolean</td><td>DEPRECATED IN FAVOR OF overlayType</td></tr>
 * <tr><td><code>app:visualizerType</code></td><td>integer</td><td>1 shows the microphone visualizer</td></tr>
 * <tr><td><code>app:showDetectRegion</code></td><td>boolean</td><td>DEPRECATED IN FAVOR OF overlayType</td></tr>
 * </table>
 * </div>
 */

public class DMSDetectorView extends LinearLayout implements View.OnTouchListener {

    /**
     * Message code that re-applies aiming view and spinner visibility from overlayType and the
     * resolving flag; refreshOverlay posts it.
     */
    private static final int REFRESH_OVERLAY = 1;

    /**
     * Help prompt message codes sit above this base, so they never collide with REFRESH_OVERLAY
     * in ViewHandler's switch.
     */
    private static final int SELF_MESSAGE_START = 100; //Add new self messages starting here.

    /**
     * SHOW_NEXT_HELP_PROMPT fades the next prompt in and WAIT_HELP_PROMPT fades the current one
     * out. Each schedules the other, so the two alternate while more than one prompt exists.
     */
    private static final int SHOW_NEXT_HELP_PROMPT = SELF_MESSAGE_START + 1;
    private static final int WAIT_HELP_PROMPT = SELF_MESSAGE_START + 2;
    /**
     * Milliseconds a prompt stays fully shown before it fades out. With the fade length below, one
     * prompt's cycle takes 250 + 6000 + 250 = 6500 ms.
     */
    private static final long HELP_PROMPT_DELAY = 6000;
    private static final long HELP_FADE_DURATION = 250;
    /**
     * Bound to the main looper and holding this view only weakly, so delayed prompt messages
     * update views on the UI thread and do not keep a discarded view reachable.
     */
    private final ViewHandler handler = new ViewHandler (this);

    /**
     * Applied to the session builder only inside initialize, so a change takes effect only at the
     * next initialize.
     */
    private String licenseKey;
    /**
     * Built anew on each pass through initialize and shared by both readers and the resolver.
     */
    private SdkSession sdkSession;
    /**
     * Stays null in edit mode, when the builder throws SecurityException, and after release;
     * initialize stops with Already_Released while it is null.
     */
    private CameraHelper cameraHelper = null;
    /**
     * Set only by the five-argument initialize and never cleared, so later initialize calls keep
     * enabling secure watermarks on the session.
     */
    private SecureWatermarkReadinessListener secureWatermarkListener;

    /**
     * Each reader is built in initialize only when its share of the symbology mask is non-zero,
     * and uninitialize releases it and sets it back to null.
     */
    private AudioCaptureReader audioReader = null;
    private VideoCaptureReader videoReader = null;
    /**
     * Recreated by createResolver at the end of each initialize; createResolver releases any
     * existing instance before building the next one.
     */
    private Resolver resolver = null;

    private CameraSurfaceView cameraSurface = null;
    private FrameLayout previewContainer = null;
    /**
     * Receives raw reader results and returns the payloads to resolve; it is null before
     * initialize and after uninitialize, and then results are not passed on.
     */
    private DISResultListener disResultListener = null;
    /**
     * Held weakly so the view does not keep the caller's listener alive; camera-available events
     * are dropped once the listener has been collected.
     */
    private WeakReference<DISNotifyListener> notifyListenerRef = null;
    private View spinnerView = null;
    /**
     * True from the moment a new payload goes to the resolver until the resolver reports success
     * or error. While it is set, the handler shows the spinner and hides the crosshairs.
     */
    private boolean resolving = false;

    View aimingView = null; //Built-in view unless a layout is given with the "aimingView" attribute.

    /**
     * Crosshairs makes the aiming view visible, DetectRegion shows detectRegionView, and None
     * hides both.
     */
    private OverlayType overlayType = OverlayType.Crosshairs;
    /**
     * When true, initialize drops every audio symbology, so no audio reader is built and the
     * visualizer is hidden; setImageOnly therefore matters only before initialize.
     */
    private boolean imageOnly;
    private VisualizerType visualizerType = VisualizerType.None;
    private VisualizerView visualizerView = null;
    private boolean tapToFocusEnabled;
    /**
     * Percent of the view height, clamped to -25..25 in the constructor. onLayout uses it to shift
     * the spinner, and it is passed to aiming views that implement ValueListener.
     */
    private int centerOffsetVertical;

    //Region of interest and its view.  The view is only visible if type is DetectRegion
    private RectF regionOfInterest = new RectF(0F,0F,1F,1F);
    RegionHighlightView detectRegionView = null;
    /**
     * Read from XML and changed by setShowImageDetectionLocation; while it is true, every image
     * result is also drawn by detectionLocationView.
     */
    private boolean showDetectionLocations;
    //Help prompt text
    private final boolean showHelpPrompts;
    /**
     * Used until setHelpPromptText replaces the list; each entry is a string resource id that is
     * passed to TextView.setText.
     */
    private static final List<Integer> defaultPrompts = Arrays.asList(R.string.prompt_distance,
            R.string.prompt_light,
            R.string.prompt_focus);

    /**
     * Normalized part of the camera frame that is actually visible on the surface, refreshed on
     * every visible-region change. The region of interest is expressed inside it; both use 0..1
     * units, where (0,0,1,1) is the whole area.
     */
    private RectF visibleRegion = new RectF(0F,0F,1F,1F);
    RegionOverlayView detectionLocationView = null;
    private TextView helpTextView = null;

    /**
     * False only after setHelpPromptText is called with no ids; prompts are then neither scheduled
     * nor shown.
     */
    private boolean hasHelpPrompts = true;
    /**
     * Gates frame delivery to the video reader and the handling of both image and audio results;
     * the readers stay built while it is false.
     */
    private boolean detectionEnabled = true;
    /**
     * Set at the end of a successful initialize and cleared by uninitialize. It blocks a second
     * initialize and guards setImageDetectionRegion(RectF).
     */
    private boolean initialized = false;
    private List<Integer> helpPrompts = defaultPrompts;
    /**
     * Index into helpPrompts of the text currently shown. After setHelpPromptText it can equal the
     * list size, so the next advance wraps to 0.
     */
    private int promptIndex = 0;
    private final ErrorReporter errorReporter;

    /**
     * Indexed by VisualizerType ordinal. The None slot is never inflated because the constructor
     * skips inflation for None; Microphone maps to the mic layout.
     */
    private static final int[] visualizerLayouts = {0, R.layout.visualizer_mic};

    /**
     * Constructor that is called when inflating the view in XML.
     * Adds the camera surface view to the internal layout.
     * @param context default Android Context
     * @param attrs default Android AttributeSet
     */
    public DMSDetectorView (Context context, AttributeSet attrs) {
        super (context, attrs);
        // Created before anything else because it is final and every error path, including those
        // in initialize, reports through it.
        errorReporter = new ErrorReporter (context);

        //Styled attributes.
        TypedArray array = context.getTheme ().obtainStyledAttributes (
                attrs,
                R.styleable.DMSDetectorView,
                0, 0);

        // These defaults mean that with no overlayType and no legacy attributes the overlay ends
        // up as Crosshairs.
        boolean showAimingView = true;
        boolean showDetectRegion = false;
        boolean showSpinner;
        int visualizerLocation,  aimingViewResource;
        boolean visualizerBelowHelp;
        centerOffsetVertical = 0;

        try {
            //Get flags from the styled attribute array
            imageOnly = array.getBoolean (R.styleable.DMSDetectorView_imageOnly, false);
            visualizerLocation = array.getInteger (R.styleable.DMSDetectorView_visualizerLocation, 0);
            visualizerBelowHelp = array.getBoolean (R.styleable.DMSDetectorView_visualizerBelowHelp, false);
            showHelpPrompts = array.getBoolean (R.styleable.DMSDetectorView_showHelpPrompts, false);
            tapToFocusEnabled = array.getBoolean (R.styleable.DMSDetectorView_enableTapToFocus, true);
            showDetectRegion = array.getBoolean (R.styleable.DMSDetectorView_showDetectRegion, false);
            aimingViewResource = array.getResourceId (R.styleable.DMSDetectorView_aimingView, 0);
            centerOffsetVertical = array.getInteger (R.styleable.DMSDetectorView_centerOffsetVertical, 0);
            showSpinner = array.getBoolean (R.styleable.DMSDetectorView_showSpinner, true);
            showAimingView = array.getBoolean (R.styleable.DMSDetectorView_showAimingView, true);
            showDetectionLocations = array.getBoolean (R.styleable.DMSDetectorView_showDetectionLocations, false);

            // Placing the visualizer below the help text needs the help TextView that its BELOW
            // rule anchors to, so the option is dropped when prompts are off.
            if (visualizerBelowHelp && ! showHelpPrompts) {
                visualizerBelowHelp = false;
            }

            // Locations 0 and 1 are the top corners. Adding 4 selects row 4 or 5 of locationRules,
            // which keeps only the left/right rule, so the BELOW rule sets the vertical position.
            // Example: location 1 with below-help becomes 5, giving ALIGN_PARENT_RIGHT alone.
            if (visualizerLocation < 2 && visualizerBelowHelp) visualizerLocation += 4;

            // Clamp to ±25: an attribute of 40 becomes 25, and -30 becomes -25.
            if (centerOffsetVertical > 25) {
                centerOffsetVertical = 25;
            } else if (centerOffsetVertical < -25) {
                centerOffsetVertical = -25;
            }

            //Read legacy values.
            int visualizerTypeInt = array.getInteger (R.styleable.DMSDetectorView_visualizerType, 0);
            // Only 1 selects the microphone visualizer; every other value, including the default
            // 0, means none.
            switch (visualizerTypeInt) {
                case 1:
                    visualizerType = VisualizerType.Microphone; 
                    break;
                default:
                    visualizerType = VisualizerType.None;
            }

            // An explicit overlayType overrides both legacy flags. Values other than 0-2 leave the
            // field at its Crosshairs default.
            if (array.hasValue (R.styleable.DMSDetectorView_overlayType)) {
                int overlayTypeInt = array.getInteger (R.styleable.DMSDetectorView_overlayType, 1);
                switch (overlayTypeInt) {
                    case 0:
                        overlayType = OverlayType.None;
                        break;
                    case 1:
                        overlayType = OverlayType.Crosshairs;
                        break;
                    case 2:
                        overlayType = OverlayType.DetectRegion;
                        break;
                }
            } else {
                //Without an overlay type, use the two legacy flags.
                if (showDetectRegion)
                    overlayType = OverlayType.DetectRegion;
                // This flag is checked after showDetectRegion and defaults to true, so
                // DetectRegion wins only when showAimingView is explicitly false. Example:
                // showDetectRegion=true on its own still yields Crosshairs.
                if (showAimingView)
                    overlayType = OverlayType.Crosshairs;
            }

        } finally {
            // The TypedArray must be recycled once read; the finally block runs even if one of the
            // getters throws.
            array.recycle();
        }

        this.setOrientation (LinearLayout.VERTICAL);

        // Any exception while building the view tree is logged by the catch below, and the later
        // fields are left null.
        try {
            //Create camera view
            cameraSurface = new CameraSurfaceView (context, attrs);
            //Add to the view hierarchy and keep the screen on
            cameraSurface.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Keeps the display awake whenever the surface is on screen, so it does not dim during
            // scanning.
            cameraSurface.setKeepScreenOn (true);

            // Layout-preview tooling runs in edit mode. There no camera helper or settings watcher
            // is created, so cameraHelper stays null.
            if (!this.isInEditMode ()) {
                //Building the camera helper can throw a SecurityException.
                try {
                    // A SecurityException is only printed and leaves cameraHelper null, which
                    // makes initialize return false later.
                    cameraHelper = CameraHelper.Builder ().setCameraSurfaceView (cameraSurface).build ();
                } catch (SecurityException se){
                    se.printStackTrace ();
                }
            }

            LayoutInflater inflater = LayoutInflater.from (context);

            // Computed after the below-help adjustment: rows 4 and 5 have no top rule, so
            // visualizerTop is false for them. A visualizerLocation outside 0..5 throws here, and
            // the outer catch ends construction.
            boolean visualizerTop = locationRules[visualizerLocation][0] == RelativeLayout.ALIGN_PARENT_TOP;


            //View covering camera preview that contains crosshairs, detect box, etc.
            previewContainer = new FrameLayout (context, attrs);
            // Zero height with weight 0.4 lets the vertical LinearLayout size the preview from its
            // weight instead of from its content.
            previewContainer.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4F));

            // Added first, so every later child draws on top of the camera surface.
            previewContainer.addView (cameraSurface);

            //Create aiming view.  Use the built-in view unless an aimingView layout is given.
            if (aimingViewResource == 0) {
                aimingView = new SpinnerView (context, attrs);
            } else {
                // With attachToRoot false, inflate returns the layout's own root view, which is
                // added below with its own params.
                aimingView = inflater.inflate (aimingViewResource, previewContainer, false);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            params.gravity = Gravity.CENTER;
            aimingView.setLayoutParams (params);

            //Make the background transparent
            aimingView.setBackgroundColor (getResources ().getColor (android.R.color.transparent));

            //If there is a non-zero offset and the view implements ValueListener, pass the offset to it
            if (centerOffsetVertical != 0 && aimingView instanceof ValueListener) {

                ((ValueListener) aimingView).onValue (centerOffsetVertical);
            }

            // Starts hidden. start and the REFRESH_OVERLAY message show it only in Crosshairs
            // mode, and start also requires camera permission.
            aimingView.setVisibility (INVISIBLE);
            previewContainer.addView (aimingView);

            // With showSpinner false, spinnerView stays null, resolvePayload never sets resolving,
            // and the aiming view is not hidden during resolves.
            if (showSpinner) {
                //Spinner view is shown instead of the crosshairs while resolving.
                ProgressBar indeterminateSpinner = new ProgressBar (context);
                indeterminateSpinner.setIndeterminate (true);
                indeterminateSpinner.setVisibility (INVISIBLE);
                // SRC_IN tints the spinner drawable's pixels with the dis_spinner color while
                // keeping its shape.
                indeterminateSpinner.getIndeterminateDrawable ().setColorFilter (context.getResources ().getColor (R.color.dis_spinner), PorterDuff.Mode.SRC_IN);
                spinnerView = indeterminateSpinner;

                FrameLayout.LayoutParams spinnerParams =
                        new FrameLayout.LayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Centered in the preview; onLayout later shifts it by centerOffsetVertical
                // percent of the view height.
                spinnerParams.gravity = Gravity.CENTER;
                spinnerView.setLayoutParams (spinnerParams);
                previewContainer.addView (spinnerView);
            }

            //Create detect region view and add it to the camera preview.  It inits to invisible.
            detectRegionView = new RegionHighlightView (context, attrs);
            detectRegionView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            detectRegionView.setVisibility (INVISIBLE);
            previewContainer.addView (detectRegionView);

            // Draws the locations of image results when showDetectionLocations is set;
            // onVisibleRegionChanged supplies its geometry.
            detectionLocationView = new RegionOverlayView (context, attrs);
            detectionLocationView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            detectionLocationView.setVisibility (showDetectionLocations ? VISIBLE : INVISIBLE);
            previewContainer.addView (detectionLocationView);

            //Visualizer/help container.  Only created if there is a visualizer or help prompts.
            RelativeLayout helpVisualizePane = null;

            // The visualizer and the help text share this pane; when neither is wanted it stays
            // null and is not added.
            if (visualizerType != VisualizerType.None || showHelpPrompts) {
                helpVisualizePane = new RelativeLayout (context, attrs);
                helpVisualizePane.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            //Visualizer
            View visualizerResource = null;
            if (visualizerType != VisualizerType.None) {
                // The ordinal selects the layout id. Inflating into the pane attaches the layout
                // and returns the pane itself, which is why findViewById follows.
                int visualizerLayoutId = visualizerLayouts[visualizerType.ordinal ()];
                visualizerResource = inflater.inflate (visualizerLayoutId, helpVisualizePane);

                View visualizerFrame = visualizerResource.findViewById (R.id.visualizer);
                // The cast holds because the view was inflated into helpVisualizePane, a
                // RelativeLayout, so its params are RelativeLayout params.
                RelativeLayout.LayoutParams visualizerParams = (RelativeLayout.LayoutParams) visualizerFrame.getLayoutParams ();

                int[] rules = locationRules[visualizerLocation];
                //Apply the location rules
                for (int rule : rules) {
                    // Each rule in the selected row is added: row 0 gives top-left, row 3 gives
                    // bottom-right.
                    visualizerParams.addRule (rule);
                }

                if (visualizerBelowHelp) {
                    // Anchors the visualizer below the help TextView that is inflated later into
                    // the same RelativeLayout; relative rules are resolved at layout time, so that
                    // order does not matter.
                    visualizerParams.addRule (RelativeLayout.BELOW, R.id.help_textview);
                }

                visualizerFrame.setLayoutParams (visualizerParams);

                // Wraps the inflated layout. initialize hides it when no audio symbologies are
                // active, and start and stop run it together with the audio reader.
                visualizerView = new VisualizerView (context, visualizerResource, attrs, R.id.visualizer);
            }

            //Help Prompts
            if (showHelpPrompts) {

                // Inflating into the pane returns the pane, so the TextView is then looked up by
                // its id.
                helpTextView = (TextView) inflater.inflate (R.layout.help_prompts, helpVisualizePane).findViewById (R.id.help_textview);

                //Get the layout parameters of the inflated text view
                RelativeLayout.LayoutParams textParams =
                        (RelativeLayout.LayoutParams) helpTextView.getLayoutParams ();

                textParams.addRule (RelativeLayout.CENTER_HORIZONTAL);

                //If visualizing the mic with location at the top and without "Visualizer Below Help", place
                //the help prompt below the microphone.
                if (visualizerResource == null || ! visualizerTop || visualizerBelowHelp) {
                    textParams.addRule (RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    textParams.addRule (RelativeLayout.BELOW, R.id.visualizer);
                }

                //Set layout parameters before the pane is added to the preview area.
                helpTextView.setLayoutParams (textParams);

            }

            //If the visualizer pane was created, add it to the preview container.
            if (helpVisualizePane != null) {
                // Added last among the overlays, so the help text and the visualizer draw above
                // them.
                previewContainer.addView (helpVisualizePane);
            }

            //Add camera preview view to the containing layout
            this.addView (previewContainer);
            // Touches on the preview container, not on this outer layout, drive tap-to-focus;
            // onTouch checks for this exact view.
            previewContainer.setOnTouchListener (this);

            // Not created in edit mode; uninitialize stops it when it exists.
            if (!this.isInEditMode ())
                settingsWatcher = new CameraSettingsWatcher (context, cameraSurface);

            //Thin black border around the view
            ShapeDrawable drawable = new ShapeDrawable(new RectShape());
            drawable.getPaint().setColor(Color.BLACK);
            drawable.getPaint().setStyle(Paint.Style.STROKE);
            drawable.getPaint().setStrokeWidth (1);
            // A one-pixel black stroke drawn as the background frames the widget.
            setBackgroundDrawable(drawable);

            resolving = false;
        } catch (Exception ex) {
            // Construction never throws to the inflater; failures are only logged.
            Log.e ("DMSDetectorView", "DISDropInView constructor", ex);
        }

    }

    /**
     * Settings watcher over the camera surface; in this class the only call made on it is stop, in
     * uninitialize.
     */
    private CameraSettingsWatcher settingsWatcher;

    private boolean isCrosshairs () {
        return overlayType == OverlayType.Crosshairs;
    }

    private boolean isDetectRegion () {
        return overlayType == OverlayType.DetectRegion;
    }

    /**
     * True when the region of interest is smaller than the full frame in either dimension.
     * Example: (0.25,0.25,0.75,0.75) has width 0.5, so the camera is told to focus on its center;
     * the default (0,0,1,1) gives false and focus is left alone.
     */
    private boolean hasRegionOfInterest () {
        return regionOfInterest.width () != 1.0f || regionOfInterest.height () != 1.0f;
    }

    private void disableDetection () {
        if (detectionEnabled) detectionEnabled = false;
    }

    private void enableDetection () {
        if (! detectionEnabled) detectionEnabled = true;
    }

    private void refreshOverlay() {
        // Posts a message instead of changing visibility directly, so the change always runs on
        // the main looper, whichever thread calls this.
        handler.obtainMessage(REFRESH_OVERLAY).sendToTarget();
    }

    /**
     * Clears last-read barcode/watermark from the capture event cache.
     */
    public void clearReadCache() {
        // Both readers clear their cache and both dedup entries are dropped, so the same payload
        // seen again is delivered and resolved anew; start calls this first.
        if (videoReader != null) videoReader.clearCache();
        if (audioReader != null) audioReader.clearCache();
        imagePayloadEntry = null;
        audioPayloadEntry = null;
    }

    /**
     * @return All the specified symbologies from any readers in the view.
     */
    public int getActiveSymbologies () {
        int result = 0;
        // The readers' masks are OR-ed together; when neither reader is built the result is 0.
        if (videoReader != null) result |= videoReader.getSymbologies ();
        if (audioReader != null) result |= audioReader.getSymbologies ();
        return result;
    }

    /**
     * @return Current resolution of the camera or NULL if Camera Helper is not initialized.
     */
    public Point getCameraResolution () {

        if (cameraHelper != null) {

            return cameraHelper.getResolution ();

        } else {

            return null;

        }

    }

    /**
     * @return Current rotation of the camera or 0 if Camera Helper is not initialized.
     */
    public int getCameraRotation () {

        if (cameraHelper != null) {

            return cameraHelper.getCameraRotation ();

        } else {

            return 0;

        }

    }

    /**
     * @return Whether detection is enabled
     */
    public boolean getDetectionEnabled () {
        return detectionEnabled;
    }

    /**
     * @return true if the torch feature is supported on this device
     */
    public boolean getIsTorchAvailable() {
        return cameraHelper != null && cameraHelper.isTorchSupported();
    }

    /**
     * Package visible; uninitialize and resolvePayload reach the resolver through this accessor.
     */
    Resolver getResolver () {
        return resolver;
    }

    /**
     * @return Version name of the SDK
     */
    public String getSdkVersion () {

        return "3.7.1";

    }

    SdkSession getSession () {
        return sdkSession;
    }

    /**
     * Results that can come back when a DMSDetectorView is trying to initialize
     */
    public enum DISError {
        /**
         * no error occurred
         */
        None,

        /**
         * Current device does not have a camera.
         */
        NoCamera,

        /**
         * Unrecoverable error during camera use.
         */
        Unexpected_Camera_Error,

        /**
         * The license key is invalid.
         * @see #Invalid_Credentials
         */
        Invalid_License_Key,

        /**
         * The resolve service is not available.
         */
        Resolver_Service_Not_Available,

        /**
         * Resolver does not support the content type of the payload.
         *
         */
        Unsupported_Resolver,

        /**
         * The credentials are invalid.
         */
        Invalid_Credentials,

        /**
         * A payload could not be resolved.
         */
        Network_Error,

        /**
         * An image reader error has occurred.
         */
        Camera_Reader_Error,

        /**
         * An audio reader error has occurred.
         */
        Audio_Reader_Error,

        /**
         * The client attempted to initialize the object while it was already initialized.
         */
        Already_Initialized,

        /**
         * The client called methods on the object after it had been released.
         */
        Already_Released
    }

    /**
     * Passed to setOverlayType; the constructor maps the XML values 0, 1 and 2 to these constants
     * in order.
     */
    public enum OverlayType {
        None,
        Crosshairs,
        DetectRegion,
    }

    /**
     * Its ordinal indexes visualizerLayouts, so the order of the constants must match that array.
     */
    private enum VisualizerType {
        None,
        Microphone
    }

    /**
     * Rows 0-3 are top-left, top-right, bottom-left and bottom-right. Rows 4 and 5 are used only
     * when the visualizer sits below the help text; they keep the horizontal rule and leave the
     * vertical position to the BELOW rule.
     */
    private static final int[][] locationRules = {
            //Abstract each location into rules.  These will be used for visualizer and help layout location.
            {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT},
            {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT},
            {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT},
            {RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT},
            {RelativeLayout.ALIGN_PARENT_LEFT},
            {RelativeLayout.ALIGN_PARENT_RIGHT},
    };

    /**
     * Processes the overlay and help-prompt messages on the main looper, reading and changing the
     * view's fields directly.
     */
    private static class ViewHandler extends Handler {
        private final WeakReference<DMSDetectorView> viewRef;

        ViewHandler (DMSDetectorView view) {
            super (Looper.getMainLooper ());
            // Weak, so queued delayed messages do not keep a discarded view reachable.
            viewRef = new WeakReference<> (view);
        }

        @Override
        public void handleMessage (Message message) {
            final DMSDetectorView view = viewRef.get ();
            // The view has been collected, so the message is dropped.
            if (view == null) return;

            switch (message.what) {
                case REFRESH_OVERLAY:
                    //If in crosshairs mode, show spinner OR Crosshairs, but not both.
                    final boolean showAiming = view.isCrosshairs () && ! view.resolving;

                    // The spinner and the aiming view are mutually exclusive: while resolving the
                    // aiming view hides, and outside Crosshairs mode it stays hidden either way.
                    if (view.aimingView != null) {
                        view.aimingView.setVisibility (showAiming ? VISIBLE : INVISIBLE);
                    }

                    //Show the spinner if resolving.
                    if (view.spinnerView != null) {
                        view.spinnerView.setVisibility (view.resolving ? VISIBLE : INVISIBLE);
                    }

                    break;
                case SHOW_NEXT_HELP_PROMPT:

                    // Advance with wrap-around. With 3 prompts, index 2 becomes 3 and wraps to 0;
                    // index 3, as left by setHelpPromptText, becomes 4 and also wraps to 0.
                    view.promptIndex++;
                    if (view.promptIndex >= view.helpPrompts.size ()) {
                        view.promptIndex = 0;
                    }
                    if (view.helpTextView != null) {
                        view.helpTextView.setText(view.helpPrompts.get(view.promptIndex));
                        // Fades the new text from transparent to opaque over HELP_FADE_DURATION.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view.helpTextView, "alpha", 0f, 1f);
                        AnimatorSet animationSet = new AnimatorSet();
                        animationSet.play(objectAnimator);

                        animationSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // The next fade-out is scheduled HELP_PROMPT_DELAY after the
                                // fade-in ends, and only when there is more than one prompt.
                                if (view.helpPrompts.size() > 1) {
                                    Message message = obtainMessage(WAIT_HELP_PROMPT);
                                    sendMessageDelayed(message, HELP_PROMPT_DELAY);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        animationSet.setDuration (HELP_FADE_DURATION);
                        animationSet.setInterpolator(new LinearInterpolator());
                        animationSet.start();
                    }

                    break;
                case WAIT_HELP_PROMPT:
                    // Fades the current prompt out. When the fade ends and more than one prompt
                    // exists, SHOW_NEXT_HELP_PROMPT is queued at once, continuing the cycle.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat (view.helpTextView, "alpha", 1f, 0f);

                    AnimatorSet animationSet = new AnimatorSet ();
                    animationSet.play (objectAnimator);
                    animationSet.addListener (new Animator.AnimatorListener () {
                        @Override
                        public void onAnimationStart (Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd (Animator animation) {

                            if (view.helpPrompts.size () > 1) {
                                obtainMessage (SHOW_NEXT_HELP_PROMPT).sendToTarget();
                            }
                        }

                        @Override
                        public void onAnimationCancel (Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat (Animator animation) {

                        }
                    });

                    animationSet.setDuration (HELP_FADE_DURATION);
                    animationSet.setInterpolator (new LinearInterpolator ());
                    animationSet.start ();

                    break;
                default:
                    super.dispatchMessage (message);
                    break;
            }
        }
    }

    /**
     * Style for the detection-location overlay, handed to RegionOverlayView by
     * setImageDetectionLocationStyle; its fields cannot change after construction.
     */
    public static class ImageDetectionLocationStyle {
        private final float borderWidth;
        private final int borderColor;
        private final int fillColor;

        public int getBorderColor () { return borderColor; }
        /**
         * The width is stored in dp and converted to pixels with the context's display metrics.
         * Example: 2.0 on a screen with density 3.0 gives 6.0 px.
         */
        public float getBorderWidth (Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, metrics);
        }
        public int getFillColor () { return fillColor; }

        /**
         * Private, so instances come only from Builder or DEFAULT.
         */
        private ImageDetectionLocationStyle (float borderWidth, int borderColor, int fillColor) {
            this.borderWidth = borderWidth;
            this.borderColor = borderColor;
            this.fillColor = fillColor;
        }

        /**
         * Ready-made style with a 1 dp border and identical border and fill colors.
         */
        public static final ImageDetectionLocationStyle DEFAULT =
                new Builder ()
                        .setBorderWidth(1.0f)
                        .setBorderColor(0x99FFFFFF)
                        .setFillColor(0x99FFFFFF)
                        .build ();

        public static class Builder {
            /**
             * Builder defaults give a 1 dp border with fully transparent border and fill, so a
             * style built without colors draws nothing visible.
             */
            float borderWidth = 1.0f;
            int borderColor = Color.TRANSPARENT;
            int fillColor = Color.TRANSPARENT;

            public ImageDetectionLocationStyle build () {
                return new ImageDetectionLocationStyle (borderWidth, borderColor, fillColor);
            }

            public Builder setBorderColor (int color) {
                this.borderColor = color;
                return this;
            }

            public Builder setBorderWidth (float width) {
                this.borderWidth = width;
                return this;
            }

            public Builder setFillColor (int color) {
                this.fillColor = color;
                return this;
            }
        }
    }

    /**
     * Scan all symbology types.
     */
    public static final int All_Symbologies = BaseReader.All_Image_Readers | BaseReader.All_Audio_Readers;
    /**
     * Scan all image symbology types.
     */
    public static final int All_Image_Symbologies = BaseReader.All_Image_Readers;
    /**
     * Scan all audio symbology types.
     */
    public static final int All_Audio_Symbologies = BaseReader.All_Audio_Readers;

    /**
     * Shared by both readers; the result type tells which reader produced a result, and errors
     * from either reader go to handleReaderError.
     */
    private final ResultListener readerResultListener = new ResultListener () {

        @Override
        public void onError (BaseReader.ReaderError errorCode, BaseReader.ResultType resultType) {
            handleReaderError (errorCode);
        }

        @Override
        public void onReaderResult (ReaderResult readerResult, BaseReader.ResultType resultType) {
            // Image results are passed on even when detection is off, because handleImageResult
            // applies the detectionEnabled check itself.
            if (resultType == BaseReader.ResultType.Image) {
                handleImageResult (readerResult);
            } else if (detectionEnabled){
                //audio results only while detection is enabled
                handleAudioResult (readerResult);
            }
        }
    };

    /**
     * Receives every camera preview frame. Frames are dropped while detection is off or no video
     * reader exists, and a reader failure is only printed, so the stream continues.
     */
    private final CameraDataListener cameraDataListener = new CameraDataListener () {
        @Override
        public void onPreviewFrame (ImageData imageData) {

            try {

                if (videoReader != null && detectionEnabled) {

                    videoReader.processImageFrame (imageData);
                }

            } catch (ReaderException readerException) {

                readerException.printStackTrace ();

            }
        }
    };

    private final CameraErrorListener cameraErrorListener = new CameraErrorListener () {
        @Override
        public void onError (CameraHelper.CameraError errorCode) {

            // Every camera error is reported as Unexpected_Camera_Error, with the helper's
            // description of the specific code as the message.
            errorReporter.reportErrorResMsg (DISError.Unexpected_Camera_Error,
                    R.string.error_dis_title_camera_exception,
                    CameraHelper.getDescriptionForErrorCode (errorCode));

        }
    };

    private final CameraNotifyListener cameraNotifyListener = new CameraNotifyListener () {
        @Override
        public void onCameraAvailable () {
            // The listener may never have been set or may already be collected; in both cases the
            // event is dropped.
            if (notifyListenerRef != null) {
                DISNotifyListener notifyListener = notifyListenerRef.get ();
                if (notifyListener != null) {
                    notifyListener.onCameraAvailable ();
                }
            }
        }
    };

    private final CameraRegionListener cameraRegionListener = new CameraRegionListener () {
        @Override
        public void onVisibleRegionChanged () {
            // Re-reads the visible part of the surface and re-applies the stored region of
            // interest to it, so the detection area follows changes in preview size or
            // orientation.
            visibleRegion = cameraHelper.getRectForVisibleSurface ();
            try {

                setImageDetectionRegion (PreviewDetectionRegion.Builder (visibleRegion)
                        .setRegionOfInterest (regionOfInterest).build ());

                // If the camera resolution is not yet known, requireNonNull throws and the
                // geometry update is skipped; an IllegalArgumentException from the region builder
                // is skipped the same way, and the next region change tries again.
                detectionLocationView.setDetectionGeometry (visibleRegion, Objects.requireNonNull (cameraHelper.getResolution ()), cameraHelper.getCameraRotation ());

            } catch (IllegalArgumentException |
                    NullPointerException ignored) {
            }
        }
    };

    /**
     * Initializes the SDK. This must be called prior to the start of reading.
     * @param symbologies The result types that should be enabled for the reader
     * @param readerOptions Options to pass into the reader
     * @param resultListener A listener for reader and resolve results
     * @param errorListener A listener for receiving error call backs
     * @return True if the SDK can initialize and pass internal checks; otherwise, false. This call can be unsuccessful due to an invalid license key.
     */
    public boolean initialize (int symbologies,
                               ReaderOptions readerOptions,
                               DISResultListener resultListener,
                               DISErrorListener errorListener) {

        // The error listener is installed first, so even the early failure paths below can report
        // through it.
        errorReporter.setErrorListener (errorListener);

        // A second initialize without uninitialize is refused and leaves the existing readers and
        // resolver untouched.
        if (initialized) {
            if (errorReporter.hasErrorListener()) {
                errorReporter.reportErrorRes(DISError.Already_Initialized, R.string.error_dis_title_already_initialized,
                        R.string.error_dis_text_already_initialized);
            }

            return false;
        }

        SdkSession.Builder sessionBuilder = SdkSession.Builder ();
        // The license key and the secure-watermark listener are applied only when set; otherwise
        // the builder's own defaults apply.
        if (licenseKey != null) {
            sessionBuilder = sessionBuilder.setLicenseKey (licenseKey);
        }
        if (secureWatermarkListener != null) {
            sessionBuilder.setEnableSecureWatermarks (secureWatermarkListener);
        }

        sdkSession = sessionBuilder.build ();

        // The license check comes before any camera or reader work. On failure the new session
        // stays assigned, but initialized remains false.
        if (! new SdkSessionView (sdkSession).isLicenseValid ()) {

            if (errorReporter.hasErrorListener ()) {
                errorReporter.reportErrorRes (DISError.Invalid_License_Key,
                        R.string.error_dis_title_invalid_license,
                        R.string.error_dms_invalid_key);
            }

            return false;
        }

        // Reported only when camera permission is granted but the device has no camera;
        // initialization continues after this report.
        if (! hasCamera () && CameraHelper.haveCameraPermission ()) {
            errorReporter.reportErrorRes (DISError.NoCamera,
                    R.string.error_dis_title_no_camera,
                    R.string.error_dis_text_no_camera);
        }

        //Possible initialization failure mode.
        if (cameraHelper == null) {
            // cameraHelper is null after release, in edit mode, or when building it threw; in each
            // case initialize stops here with Already_Released.
            if (errorReporter.hasErrorListener ()) {
                errorReporter.reportErrorRes (DISError.Already_Released,
                        R.string.error_dis_title_already_released,
                        R.string.error_dis_text_already_released);
            }
            return false;
        }

        // The listeners are attached before the readers exist; cameraDataListener checks for a
        // video reader, so frames arriving in between are ignored. uninitialize detaches all four.
        cameraHelper.setDataListener (cameraDataListener);
        cameraHelper.setErrorListener (cameraErrorListener);
        cameraHelper.setNotifyListener (cameraNotifyListener);
        cameraHelper.setRegionListener (cameraRegionListener);

        disResultListener = resultListener;

        //Split the requested symbologies between the image and audio readers.
        int audioSymbologies = symbologies & All_Audio_Symbologies;
        // Bits in All_Audio_Symbologies go to the audio reader and every other bit goes to the
        // video reader. Example: passing All_Audio_Symbologies alone leaves imageSymbologies at 0,
        // so no video reader is built.
        int imageSymbologies = symbologies & ~All_Audio_Symbologies;
        // imageOnly removes audio entirely, even when audio symbologies were requested.
        if (imageOnly) audioSymbologies = 0;

        if (imageSymbologies != 0) {
            try {

                videoReader = VideoCaptureReader.Builder ()
                        .setSdkSession (sdkSession)
                        .setSymbologies (imageSymbologies)
                        .setReaderOptions (readerOptions)
                        .setResultListener (readerResultListener)
                        .build ();

            } catch (ReaderException readerException) {
                // A failed reader build is reported but does not fail initialize; videoReader
                // stays null and frames are ignored.
                errorReporter.reportErrorResMsg (DISError.Camera_Reader_Error,
                        R.string.error_dis_title_reader,
                        readerException.getMessage ());
            }
        }

        // Without microphone permission the audio reader is skipped without any error report.
        if (audioSymbologies != 0 && AudioHelper.haveAudioPermission ()) {

            try {
                audioReader = AudioCaptureReader.Builder ()
                        .setSdkSession (sdkSession)
                        .setSymbologies (audioSymbologies)
                        .setResultListener (readerResultListener)
                        .setReaderOptions (readerOptions)
                        .build ();

            } catch (ReaderException readerException) {
                errorReporter.reportErrorResMsg (DISError.Audio_Reader_Error,
                        R.string.error_dis_title_reader,
                        readerException.getMessage ());
            }
        }

        // The visualizer is hidden only when no audio was requested. If audio was requested but no
        // reader was built, it stays visible, but onLayout and start run it only when an audio
        // reader exists.
        if (audioSymbologies == 0 && visualizerView != null) {
            //Hide the visualizer if we're only looking for images.
            visualizerView.setVisibility (GONE);
        }

        // The resolver is built last, from the session created above.
        createResolver ();
        initialized = true;

        // Returns true even when a reader failed to build; those failures arrive only through the
        // error listener.
        return true;

    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout (changed, left, top, right, bottom);

        if (changed) {

            if (this.spinnerView != null && centerOffsetVertical != 0) {
                //Apply offset
                float currentY = spinnerView.getTop ();
                // The nudge is a percentage of this view's height. Example: in a 1000 px tall view
                // an offset of 10 moves the spinner down 100 px, and -10 moves it up 100 px. It is
                // added to the spinner's laid-out top on every changed layout, so it never adds up.
                float nudge = (bottom - top) * centerOffsetVertical / 100.0f;

                this.spinnerView.setY (currentY + nudge);
            }

            // Starts the visualizer once it has been laid out, provided audio reading is active.
            if (audioReader != null && visualizerView != null && visualizerView.getVisibility () == VISIBLE) {
                visualizerView.startWave ();
            }
        }
    }

    boolean hasCamera () {
        return CameraHelper.deviceHasCamera ();
    }

    @Override
    public boolean onTouch (final View view, MotionEvent motionEvent) {
        // Only the first press on the preview container triggers center focus; other actions and
        // other views fall through.
        if (tapToFocusEnabled && cameraHelper != null && view == previewContainer && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                cameraHelper.triggerCenterFocus();
            } catch (SecurityException se) {
                se.printStackTrace ();
            }
        }
        //call performClick for accessibility; the touch is not consumed
        view.performClick();
        // Returning false leaves the event unconsumed for other handlers.
        return false;
    }

    private void handleAudioResult (ReaderResult readerResult) {
        // detectionEnabled is checked again here because a result can arrive after detection has
        // been turned off.
        if (detectionEnabled) {
            if (disResultListener != null && readerResult.getPayloads() != null) {
                // The caller's listener picks which payloads to resolve by returning them; a null
                // return resolves nothing.
                List<Payload> payloads = disResultListener.onAudioResult(readerResult);

                if (payloads != null) {
                    for (Payload payload : payloads) {
                        resolvePayload(payload, true);
                    }
                }
            }
        }
    }

    private void handleImageResult (ReaderResult readerResult) {
        if (detectionEnabled) {
            // Locations are drawn before the caller sees the result, even when the result has no
            // payloads.
            if (showDetectionLocations) {
                detectionLocationView.addReaderResult (readerResult);
            }

            if (disResultListener != null && readerResult.getPayloads () != null) {
                List<Payload> payloads = disResultListener.onImageResult (readerResult);
                if (payloads != null) {
                    for (Payload payload : payloads) {
                        resolvePayload (payload, false);
                    }
                }
            }
        }
    }

    private void handleReaderError (BaseReader.ReaderError errorCode) {

        // Every reader error is mapped to a DISError and reported with the resolve title and the
        // manager's description of the code.
        errorReporter.reportErrorResMsg(mapReaderError(errorCode),
                R.string.error_dis_title_resolve,
                Manager.getDescriptionForErrorCode(errorCode));

    }

    /**
     * Stores the secure watermark listener, then runs the four-argument initialize, which hands
     * the listener to the session builder.
     */
    public boolean initialize (int symbologies,
                               ReaderOptions readerOptions,
                               DISResultListener resultListener,
                               DISErrorListener errorListener,
                               SecureWatermarkReadinessListener listener)
    {
        this.secureWatermarkListener = listener;
        return initialize (symbologies, readerOptions, resultListener, errorListener);
    }

    /**
     * Uninitializes the view and releases the camera
     */
    public void release () {

        // Readers and resolver are released first, then the camera. cameraHelper becomes null, so
        // any later initialize fails with Already_Released.
        uninitialize ();

        if (cameraHelper != null) {
            cameraHelper.release ();

            cameraHelper = null;
        }
    }

    /**
     * Set a new aiming view
     * @param aimingView the view to load
     * @param params Layout params specific to placement of the given view
     */
    @Deprecated
    public void setAimingView (View aimingView, FrameLayout.LayoutParams params) {
        // The old aiming view is removed before a new one is added; passing null leaves no aiming
        // view at all.
        if (this.aimingView != null) {
            previewContainer.removeView (this.aimingView);
            this.aimingView = null;
        }
        if (aimingView != null) {
            this.aimingView = aimingView;
            // The default placement centers the view at its natural size.
            if (params == null) {
                params = new FrameLayout.LayoutParams (new LinearLayout.LayoutParams (
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
                params.gravity = Gravity.CENTER;
            }
            previewContainer.addView (this.aimingView, params);
            // Raises the aiming view above the camera surface and the other overlays.
            this.aimingView.bringToFront ();
        }
    }

    public void setDetectionEnabled (boolean enabled){
        if (enabled) {
            enableDetection ();
        } else {
            disableDetection ();
        }
    }

    public void setHelpPromptText (int...prompts) {
        // Pending fade messages are cancelled first, so an old cycle cannot index into the new
        // list.
        handler.removeMessages (WAIT_HELP_PROMPT);
        handler.removeMessages (SHOW_NEXT_HELP_PROMPT);
        List<Integer> newPrompts = new ArrayList<> ();
        for (int prompt : prompts) {
            newPrompts.add (prompt);
        }
        this.helpPrompts = newPrompts;

        // Setting the index to the list size makes the next SHOW_NEXT_HELP_PROMPT wrap to 0, so
        // the first new prompt is shown first.
        promptIndex = helpPrompts.size ();
        hasHelpPrompts = !helpPrompts.isEmpty ();
        if (showHelpPrompts && hasHelpPrompts) {
            handler.obtainMessage (SHOW_NEXT_HELP_PROMPT).sendToTarget ();
        }
        if (helpTextView != null) {
            // Help text is visible only with camera permission, with help prompts enabled in XML,
            // and with at least one prompt.
            helpTextView.setVisibility (!CameraHelper.haveCameraPermission() || !showHelpPrompts || !hasHelpPrompts ? GONE : VISIBLE);
        }
    }


    public void setImageDetectionLocationStyle(ImageDetectionLocationStyle style) {
        detectionLocationView.setDisplayConfiguration(style);
    }

    /**
     * Sets the detection region for the Image Reader, defaults to whole camera preview
     * @param region the detection area
     * @return TRUE if successfully calculating scaled region (if a region was supplied)
     * @throws ReaderException if the view is not initialized
     */
    public boolean setImageDetectionRegion (RectF region) throws ReaderException {
        // A region can be set only after initialize; before that a ReaderException is thrown and
        // the region is not stored.
        if (initialized) {
            try {
                // The region is validated against the visible area first, and regionOfInterest
                // changes only if the build succeeds, so an invalid region returns false and keeps
                // the old one.
                PreviewDetectionRegion detectionRegion = PreviewDetectionRegion
                        .Builder (visibleRegion)
                        .setRegionOfInterest(region).build();

                regionOfInterest = region;

                setImageDetectionRegion (detectionRegion);

                return true;
            } catch (IllegalArgumentException iae) {
                return false;
            }
        } else {
            throw new ReaderException(R.string.error_dms_reader_not_initialized);
        }
    }

    public void setImageOnly (boolean imageOnly) {
        // Read only in initialize, so it must be set before that call.
        this.imageOnly = imageOnly;
    }

    /**
     * Sets the license key used to create the SDK session.
     * @param licenseKey license key
     */
    public void setLicenseKey (String licenseKey) {
        this.licenseKey = licenseKey;

    }

    /**
     * Sets the specified NotifyListener for camera call backs.
     *
     * @param notifyListener Listener for call backs from the camera.
     */
    public void setNotifyListener (DISNotifyListener notifyListener) {
        // Wrapped weakly, so the caller must keep its own reference for events to keep arriving.
        this.notifyListenerRef = new WeakReference<>(notifyListener);
    }

    public void setOverlayType (OverlayType overlayType) {
        this.overlayType = overlayType;

        // The highlight view shows only in DetectRegion mode; the aiming view and spinner follow
        // through refreshOverlay.
        if (detectRegionView != null) {
            detectRegionView.setVisibility (isDetectRegion () ? VISIBLE : INVISIBLE);
        }

        refreshOverlay ();
    }

    /**
     * Shows or hides the aiming view.
     * @param showAimingView True will show the aiming view, False will hide it
     */
    @Deprecated
    public void setShowAimingView (boolean showAimingView) {
        // true selects Crosshairs; false selects None, which also hides the region highlight.
        setOverlayType (showAimingView ? OverlayType.Crosshairs : OverlayType.None);
    }

    public void setShowImageDetectionLocation (boolean show) {
        showDetectionLocations = show;
        detectionLocationView.setVisibility (showDetectionLocations ? VISIBLE : INVISIBLE);
    }

    /**
     * Set a new spinner View
     * @param spinnerView the view to load
     * @param params Layout params specific to placement of the given view
     */
    public void setSpinner (View spinnerView, FrameLayout.LayoutParams params) {
        if (this.spinnerView != null) {
            previewContainer.removeView (this.spinnerView);
            this.spinnerView = null;
        }

        this.spinnerView = spinnerView;

        if (params == null) {
            params = new FrameLayout.LayoutParams (new LinearLayout.LayoutParams (
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            params.gravity = Gravity.CENTER;
        }
        // Added with the given or default params and raised above the other children; it stays
        // hidden until a resolve starts.
        previewContainer.addView (this.spinnerView, params);
        this.spinnerView.bringToFront ();
        this.spinnerView.setVisibility (View.INVISIBLE);

        // Resets the resolving flag, so the next refresh treats the view as idle.
        resolving = false;


    }

    /**
     * Sets the state of the tap-to-focus function
     * @param enable if the tap to focus should be enabled or disabled
     */
    public void setTapFocusState (boolean enable) {

        tapToFocusEnabled = enable;

    }

    /**
     * Sets the state of the torch/flash
     * @param enableTorch true to turn torch on, false to turn it off
     */
    public void setTorchOn(boolean enableTorch){
        try {
            if (cameraHelper != null) {
                cameraHelper.setTorch(enableTorch);
            }
        } catch (SecurityException se) {
            se.printStackTrace ();
        }
    }

    @Deprecated
    public void showDetectRegion(Context context, boolean show) {
        // true selects DetectRegion; false selects None, which hides the crosshairs as well.
        setOverlayType (show ? OverlayType.DetectRegion : OverlayType.None);
    }

    public void showError(String title, String message) {
        showMsg(title, message);
    }

    public void showMsg (String title, String message) {

        // showError, showWarning and showMsg all end here, so they display the same kind of
        // dialog.
        errorReporter.showErrorDialog (title, message);

    }

    public void showWarning(String title, String message) {
        showMsg(title, message);
    }

    /**
     * Begins orchestrated functions (camera, animation, reading,attempting resolving Payloads)
     * @return true if started, false if an error occurred
     */
    public boolean start () {
        try {
            // Clearing first lets a code that is still in view be reported again after a restart.
            clearReadCache ();

            // Audio and its visualizer start only with microphone permission and an existing audio
            // reader.
            if (AudioHelper.haveAudioPermission () && audioReader != null) {
                audioReader.start ();
                if (visualizerView != null && visualizerView.getVisibility () == VISIBLE) {
                    visualizerView.startWave ();
                }
            }

            if (CameraHelper.haveCameraPermission ()) {
                // The prompt cycle starts with the current prompt fully shown; with more than one
                // prompt, the first fade-out is scheduled HELP_PROMPT_DELAY later.
                if (showHelpPrompts && hasHelpPrompts) {
                    if (helpTextView != null) {
                        helpTextView.setAlpha (1f); //For fade pulse.
                        // Clamps an index left at the list size by setHelpPromptText. Example:
                        // with 3 prompts and index 3, prompt 0 is shown.
                        if (promptIndex >= helpPrompts.size ()) {
                            promptIndex = 0;
                        }

                        helpTextView.setText (helpPrompts.get (promptIndex));
                    }
                    // Removing pending fade messages first keeps a repeated start from running two
                    // prompt cycles at once.
                    handler.removeMessages (WAIT_HELP_PROMPT);
                    handler.removeMessages (SHOW_NEXT_HELP_PROMPT);

                    if (helpPrompts.size () > 1) {
                        Message message = handler.obtainMessage (WAIT_HELP_PROMPT);
                        handler.sendMessageDelayed (message, HELP_PROMPT_DELAY);
                    }

                }
            }

            if (resolver != null) {
                resolver.start ();
            }

            if (spinnerView != null) {
                spinnerView.setVisibility (View.INVISIBLE);
            }

            if (aimingView != null) {
                // Crosshairs show only in Crosshairs mode and only when camera permission is
                // granted.
                aimingView.setVisibility (CameraHelper.haveCameraPermission () && isCrosshairs () ? VISIBLE : INVISIBLE);
            }

            if (helpTextView != null) {
                helpTextView.setVisibility (!CameraHelper.haveCameraPermission () || !showHelpPrompts || !hasHelpPrompts ? GONE : VISIBLE);
            }
            return true;
        } catch (Exception ex) {
            // Any failure is logged and returned to the caller as false.
            Log.e ("DMSDetectorView", "Error starting view", ex);
        }

        return false;
    }

    /**
     * Pauses all orchestrated functions
     */
    public void stop () {

        // Only the audio reader, its visualizer, the resolver and the prompt cycle are paused
        // here; nothing is released, so start can resume them.
        if (audioReader != null) {
            audioReader.stop ();
            if (visualizerView != null && visualizerView.getVisibility () == VISIBLE) {
                visualizerView.stopWave ();
            }
        }

        if (resolver != null) {
            resolver.stop ();
        }

        handler.removeMessages (WAIT_HELP_PROMPT);
        handler.removeMessages (SHOW_NEXT_HELP_PROMPT);

        // An in-flight resolve is treated as finished, so the spinner hides and the crosshairs may
        // return.
        if (spinnerView != null) {
            resolving = false;
            refreshOverlay ();
        }

    }

    /**
     * Releases the Resolver, Image Reader and Audio Reader
     */
    public void uninitialize () {

        // Stops the settings watcher, releases the resolver and both readers, and detaches the
        // camera listeners; the camera itself stays open until release.
        if (settingsWatcher != null) {
            settingsWatcher.stop ();
        }

        if (getResolver () != null) {
            getResolver ().release ();
        }

        if (videoReader != null) {
            videoReader.release ();
            videoReader = null;
        }

        if (audioReader != null) {
            audioReader.release ();
            audioReader = null;
        }

        if (cameraHelper != null) {
            // Listeners are detached, so camera callbacks no longer reach this view.
            cameraHelper.setDataListener (null);
            cameraHelper.setErrorListener (null);
            cameraHelper.setNotifyListener (null);
            cameraHelper.setRegionListener (null);
        }

        disResultListener = null;
        errorReporter.setErrorListener (null);

        // Allows initialize to run again as long as the camera helper still exists.
        initialized = false;

    }

    private void createResolver () {

        // Any previous resolver is released before a new one is built.
        if (resolver != null) {
            resolver.release ();
            resolver = null;
        }

        try {
            ResolveListener resolveListener = new ResolveListener () {
                @Override
                public void onError (Payload payload, Resolver.ResolveError resolveError) {
                    // The spinner state changes only when a spinner exists, matching
                    // resolvePayload, which sets resolving under the same condition.
                    if (spinnerView != null) {
                        resolving = false;
                        refreshOverlay();
                    }

                    // Resolve failures are mapped through mapResolveError; codes without their own
                    // mapping become Network_Error.
                    DISError disError = mapResolveError (resolveError);
                    errorReporter.reportErrorResMsg (disError,
                            R.string.error_dis_title_resolve,
                            Manager.getDescriptionForErrorCode (resolveError));

                }

                @Override
                public void onPayloadResolved (ResolvedContent payloadContent) {
                    if (spinnerView != null) {
                        resolving = false;
                        refreshOverlay();
                    }

                    if (disResultListener != null) {
                        // Resolved content is forwarded only while a result listener is set.
                        disResultListener.onResolved (payloadContent);
                    }
                }
            };
            resolver = Resolver.Builder().setSdkSession(sdkSession).setResultListener(resolveListener).build();
        } catch (ReaderException readerException) {
            // A build failure is reported as Invalid_License_Key and leaves resolver null, so
            // payloads are then never resolved.
            errorReporter.reportErrorResMsg(DISError.Invalid_License_Key,
                    R.string.error_dms_resolver_invalid_response,
                    readerException.getMessage());
        }
    }

    /**
     * Last payload sent for resolving from each source. They are kept separately, so an audio
     * payload never suppresses an image payload or the other way round.
     */
    private PayloadEntry imagePayloadEntry;
    private PayloadEntry audioPayloadEntry;

    private void resolvePayload (Payload payload, boolean isAudio) {
        Resolver resolver = getResolver ();
        if (resolver != null) {
            boolean newPayload;
            // PayloadEntry decides whether this payload differs from the last one from the same
            // source; with no previous entry the payload always counts as new.
            PayloadEntry payloadEntry = isAudio ? audioPayloadEntry : imagePayloadEntry;
            if (payloadEntry != null) {
                newPayload = payloadEntry.isNewPayload(payload);
            } else {
                newPayload = true;
            }

            if (newPayload) {

                if (isAudio) {
                    audioPayloadEntry = new PayloadEntry (payload);
                } else {
                    imagePayloadEntry = new PayloadEntry (payload);
                }

                if (spinnerView != null) {
                    // Shows the spinner while this payload resolves; the resolver's success or
                    // error callback clears the flag again.
                    resolving = true;
                    refreshOverlay ();
                }

                resolver.resolve (payload);
            }
        }
    }

    private void setImageDetectionRegion(DetectionRegion detectionRegion) {

        if (videoReader != null) {
            // Pushes the new region to the video reader, redraws the highlight from the normalized
            // regionOfInterest and, for a reduced region, moves camera focus to its center.
            videoReader.setImageDetectionRegion (detectionRegion);
        }

        if (detectRegionView != null) {
            detectRegionView.setRegion (regionOfInterest);
        }

        // Focus coordinates are the region's normalized center scaled by the surface size.
        // Example: a center at (0.5, 0.4) on a 1080 by 1920 surface focuses at pixel (540, 768).
        if (cameraHelper != null && cameraSurface != null && hasRegionOfInterest ()) {
            //Get the surface rotation for focus
            int deviceRotation = 0;
            WindowManager wm = (WindowManager) getContext ().getSystemService (Context.WINDOW_SERVICE);
            if (wm != null) {
                // Display rotation constants run from 0 to 3, so multiplying by 90 gives degrees:
                // ROTATION_90 becomes 90.
                deviceRotation = wm.getDefaultDisplay ().getRotation () * 90;
            }

            //Focus on the center of the region
            cameraHelper.setFocusPoint (
                    detectionRegion.getRect ().centerX () * cameraSurface.getWidth (),
                    detectionRegion.getRect ().centerY () * cameraSurface.getHeight (), deviceRotation, CameraHelper.MeteringRegion.AUTO_ALL);
        }

        // Only the built-in aiming view follows the region's center; an inflated custom layout
        // stays where it was placed.
        if (aimingView instanceof SpinnerView) {
            ((SpinnerView) aimingView).setOffset(regionOfInterest.centerX(), regionOfInterest.centerY());
        }
    }

    private DISError mapResolveError (Resolver.ResolveError resolveError) {
        // Only None, an invalid license and an unsupported resolver get their own DISError; every
        // other resolve error is reported as Network_Error.
        switch (resolveError) {
            default:
                return DISError.Network_Error;
            case None:
                return DISError.None;
            case Error_Invalid_License_Key:
                return DISError.Invalid_License_Key;
            case Error_Unsupported_Resolver:
                return DISError.Unsupported_Resolver;
        }
    }

    private DISError mapReaderError (BaseReader.ReaderError readerError) {
        // None and an invalid license map directly, both unsupported-format errors map to
        // Audio_Reader_Error, and every other code becomes Camera_Reader_Error.
        switch (readerError) {
            default:
                return DISError.Camera_Reader_Error;
            case None:
                return DISError.None;
            case Error_Invalid_License_Key:
                return DISError.Invalid_License_Key;
            case Error_Unsupported_Bitmap_Format:
            case Error_Unsupported_Audio_Format:
                return DISError.Audio_Reader_Error;

        }
    }

}
