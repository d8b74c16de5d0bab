package com.op.helloworld;

import org.microemu.device.j2se.J2SEDevice;

// MicroEmulator's own device, but it remembers the last vibration asked of it.
public class VibratingDevice extends J2SEDevice {

   /**
    * Volatile: written by the emulator's thread and read by the test.
    */
   static volatile int vibrated = -1;

   public boolean vibrate(int duration) {
      vibrated = duration;
      return true;
   }
}
