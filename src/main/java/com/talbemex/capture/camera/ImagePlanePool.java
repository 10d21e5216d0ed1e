/*
 * A synchronized first-in, first-out store of reusable ImagePlane arrays, seeded with one
 * single-plane array of bufferSize bytes; acquire returns null when the store is empty, and
 * release appends without any check.
 */
package com.talbemex.capture.camera;

import java.util.ArrayList;
import java.util.List;

class ImagePlanePool
{
   private final List<ImagePlane[]> planes = new ArrayList<>();

   public synchronized ImagePlane[] acquire()
   {
      ImagePlane[] ret = null;
      if (!planes.isEmpty())
      {
         ret = planes.remove(0);
      }
      return ret;
   }

   public synchronized void release(ImagePlane[] planes)
   {
      this.planes.add(planes);
   }

   ImagePlanePool(int bufferSize)
   {
      planes.add(new ImagePlane[] {
         ImagePlane.allocate(bufferSize)
      });
   }
}
