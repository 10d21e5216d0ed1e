/*
 * Stand-in for System.loadLibrary: the SDK's native libraries (ImageWatermark, ImageBarcode,
 * AudioWatermark) cannot be had, and each is replaced by a Java class of the same name in this
 * package. Loading a library succeeds when its stand-in is present.
 */
package natives;

public class NativeLibraries {

    public static void load(String name) {
        try {
            Class.forName("natives." + name);
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError("no " + name + " in stubs/natives");
        }
    }
}
