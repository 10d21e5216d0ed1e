/*
 * Holds one image plane as a ByteBuffer plus its pixel and row strides. The copying constructors
 * and copy methods take a private direct-buffer copy of an Image.Plane or another ImagePlane,
 * reusing the current buffer when it is large enough. attach and attachToPlane instead share the
 * plane's own buffer without copying.
 */
package com.talbemex.capture.camera;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImagePlane
{
   public ByteBuffer mPlane;
   public int mPixelStride;
   public int mRowStride;

   public int capacity()
   {
      // A missing buffer counts as capacity 0.
      if (mPlane != null) return mPlane.capacity();
      return 0;
   }

   private ByteBuffer copyBuffer(ByteBuffer buffer)
   {
      ByteBuffer copy = null;

      if (buffer != null)
      {
         // The source is rewound before and after, so everything up to its limit is copied and the
         // source's position ends at 0; a null source gives a null copy.
         buffer.rewind();
         copy = ByteBuffer.allocateDirect(buffer.capacity());
         copy.put(buffer);
         copy.rewind();
         buffer.rewind();
      }

      return copy;
   }

   private void copyBuffers(ByteBuffer dest, ByteBuffer source)
   {
      // put throws if the source has more bytes left than dest; both copy methods come here only
      // when dest's capacity is at least the source's.
      dest.rewind();
      source.rewind();
      dest.put(source);
      dest.rewind();
      source.rewind();
   }

   public ImagePlane(ByteBuffer mPlane, int mPixelStride, int mRowStride)
   {
      this.mPlane       = mPlane;
      this.mPixelStride = mPixelStride;
      this.mRowStride   = mRowStride;
   }

   public ImagePlane(Image.Plane plane)
   {
      mPlane       = copyBuffer(plane.getBuffer());
      mPixelStride = plane.getPixelStride();
      mRowStride   = plane.getRowStride();
   }

   public ImagePlane(ImagePlane plane)
   {
      mPlane       = copyBuffer(plane.mPlane);
      mPixelStride = plane.mPixelStride;
      mRowStride   = plane.mRowStride;
   }

   public void copy(Image.Plane plane)
   {
      if (mPlane != null && (mPlane.capacity() >= plane.getBuffer().capacity()))
         copyBuffers(mPlane, plane.getBuffer());
      else
         mPlane = copyBuffer(plane.getBuffer());

      mPixelStride = plane.getPixelStride();
      mRowStride   = plane.getRowStride();
   }

   public void copy(ImagePlane plane)
   {
      // A null source skips reuse, and copyBuffer returns null, so this plane ends with no buffer
      // and capacity 0.
      if (mPlane != null && plane.mPlane != null && (mPlane.capacity() >= plane.mPlane.capacity()))
         copyBuffers(mPlane, plane.mPlane);
      else
         mPlane = copyBuffer(plane.mPlane);

      mPixelStride = plane.mPixelStride;
      mRowStride   = plane.mRowStride;
   }

   public void rewind()
   {
      if (mPlane != null)
         mPlane.rewind();
   }

   private ImagePlane()
   {
      super();
   }

   public void attach(Image.Plane plane)
   {
      mPlane = plane.getBuffer();
      mPixelStride = plane.getPixelStride();
      mRowStride = plane.getRowStride();
   }

   public static ImagePlane attachToPlane(Image.Plane plane)
   {
      ImagePlane ret = new ImagePlane();
      ret.attach(plane);
      return ret;
   }

   public static ImagePlane allocate(int capacity)
   {
      ImagePlane ret = new ImagePlane();
      // The strides stay 0 until a copy or attach sets them.
      ret.mPlane = ByteBuffer.allocateDirect(capacity);
      return ret;
   }
}
