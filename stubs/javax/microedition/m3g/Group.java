// Stand-in for the device's M3G (JSR 184): no registry serves it. Keeps what it is given, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
   private final Vector children = new Vector();

   public void addChild(Node child) {
      // A null child is kept here; M3G throws NullPointerException.
      children.addElement(child);
   }
}
