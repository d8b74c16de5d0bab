// Stand-in for the device's M3G (JSR 184): no registry serves it. Keeps what it is given, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable {
   private float[] orientation = {0.0f, 0.0f, 0.0f, 0.0f};

   public void setOrientation(float angle, float ax, float ay, float az) {
      // Any axis is accepted here; M3G throws ArithmeticException for a zero axis with a nonzero
      // angle.
      orientation = new float[] {angle, ax, ay, az};
   }
}
