/*
 * Acts as a controller for two other views: a visualizer container and a WaveView that it finds by
 * id inside a supplied layout. Both are bound once in the constructor. After that, visibility
 * changes are mirrored onto the container, and startWave and stopWave are passed to the wave. Any
 * view that was not found makes the matching call do nothing.
 */
package com.talbemex.dis.internal.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.dms.R;

/**
 * Visualizer View
 * <p>Controls the visibility of the visualizer layout and its wave animation</p>
 */
public class VisualizerView extends View {

    private View visualizer = null;
    private WaveView waveView = null;

    public VisualizerView(Context context, View layoutView, AttributeSet attrs, int id) {
        super(context, attrs);
        bindViews(layoutView, id);
    }

    private void bindViews(Object inflatedLayout, int id) {
        //Default to standard viz layout Ids if id not provided
        if (id == 0) {
            id = R.id.visualizer;
        }
        if (inflatedLayout instanceof Activity) {
            Activity activity = (Activity) inflatedLayout;
            visualizer = activity.findViewById(id);
            // If the viz_wave id exists but is not a WaveView, the cast throws. If it is absent,
            // waveView stays null and the wave calls become no-ops.
            waveView = (WaveView) activity.findViewById(R.id.viz_wave);
        }
        else if (inflatedLayout instanceof View) {
            View view = (View) inflatedLayout;
            visualizer = view.findViewById(id);
            waveView = (WaveView) view.findViewById(R.id.viz_wave);
        }
        else {
            visualizer = this.findViewById(id);
            waveView = (WaveView) this.findViewById(R.id.viz_wave);
        }
    }

    public void stopWave() {
        if (waveView != null) {
            waveView.cancelAnimation();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The bound container is shown or hidden together with this view.
        super.setVisibility(visibility);
        if (visualizer != null) {
            visualizer.setVisibility(visibility);
        }
    }

    public void startWave() {
        if (waveView != null) {
            waveView.startAnimation();
        }
    }
}
