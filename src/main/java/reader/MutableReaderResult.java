/*
 * Builds a ReaderResult step by step. A reader sets the frame number and image size, takes an
 * image frame from the shared FrameBufferPool, and records each decoded payload with its
 * DataDictionary metadata through addMetadata. The payload list, the new-payload list and the
 * metadata map are created on first use, so their getters return null until something is added.
 * Payloads keep insertion order with no duplicates, judged by Payload equality.
 */
package reader;

import android.graphics.Point;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manufactured reading results
 */
public class MutableReaderResult implements ReaderResult {

    private int frameNumber = 0;
    private Point imageSize;
    private com.talbemex.dms.readers.ImageFrame imageFrame;

    private List<Payload> payloads;
    private Map<Payload, List<DataDictionary>> metadataByPayload;
    private List<Payload> newPayloads;
    private int symbologiesProcessed = 0;

    public MutableReaderResult() {
    }

    /**
     * Symbology flags are OR-ed into a bit set, so adding 3 and then 4 gives 7, and adding the
     * same bits again changes nothing.
     */
    public void addSymbologies(int symbologies) { this.symbologiesProcessed |= symbologies; }

    public void setFrameNumber(int frameIndex) {
        this.frameNumber = frameIndex;
    }

    public void setImageSize(Point imageSize) {
        this.imageSize = imageSize;
    }


    /**
     * Each call takes a new frame from the pool and replaces the stored reference to the previous
     * one.
     */
    public void createImageFrame(int imageFormat, ImageData data) {
        this.imageFrame = getFrameFactory().acquireFrame(imageFormat, data);
    }

    /**
     * A subclass can override this to supply a different frame pool.
     */
    protected com.talbemex.dms.internal.FrameBufferPool getFrameFactory() {
        return com.talbemex.dms.internal.FrameBufferPool.getInstance();
    }

    @Override
    public int getFrameNumber() {
        return frameNumber;
    }

    @Override
    public ImageFrame getImageFrame() {
        return imageFrame;
    }

    @Override
    public Point getImageSize() {
        return imageSize;
    }

    @Override
    public List<DataDictionary> getMetadata(Payload payload) {
        // Null means either that no metadata was ever added or that none was added for this
        // payload.
        return (metadataByPayload == null) ? null : metadataByPayload.get(payload);
    }

    /**
     * Retrieves a mapping of each payload to a list of its DataDictionary objects associated with the current frame.
     * Each DataDictionary contains additional information about the payload.
     *
     * @return a mapping of payload to the list of associated DataDictionary objects.
     * Or null if none found
     */
    @Override
    public Map<Payload, List<DataDictionary>> getMetadataForAllPayloads() {
        return metadataByPayload;
    }

    @Override
    public List<Payload> getNewPayloads() {
        return newPayloads;
    }

    @Override
    public List<Payload> getPayloads() {
        return payloads;
    }

    @Override
    public int getSymbologiesProcessed() {
        return symbologiesProcessed;
    }

    /**
     * A payload flagged as new goes into both lists. Every call appends one more dictionary, so
     * the same payload added twice has two metadata entries but still appears only once in each
     * list.
     */
    public void addMetadata(Payload payload, DataDictionary metadata, boolean isNew) {
        if (isNew) {
            addNewPayload(payload);
        }
        addPayload(payload);

        getOrCreateMetadata(payload).add(metadata);
    }

    private List<DataDictionary> getOrCreateMetadata(Payload payload) {
        if (metadataByPayload == null) {
            metadataByPayload = new HashMap<>();
        }
        if (metadataByPayload.containsKey(payload)) {
            return metadataByPayload.get(payload);
        } else {
            List<DataDictionary> metadata = new ArrayList<>();
            metadataByPayload.put(payload, metadata);
            return metadata;
        }
    }

    /**
     * The linear contains check keeps each list free of duplicates at O(n) cost per insertion.
     */
    private void addIfAbsent(List<Payload> payloads, Payload payload) {
        if (!payloads.contains(payload)) {
            payloads.add(payload);
        }
    }

    private void addPayload(Payload payload) {
        if (payloads == null) {
            payloads = new ArrayList<>();
        }
        addIfAbsent(payloads, payload);
    }

    private void addNewPayload(Payload payload) {
        if (newPayloads == null) {
            newPayloads = new ArrayList<>();
        }
        addIfAbsent(newPayloads, payload);
    }

}
