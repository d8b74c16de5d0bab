// Stand-in for the device's M3G (JSR 184): no registry serves it. Keeps what it is given, draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
}
