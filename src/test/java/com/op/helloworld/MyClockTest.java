/*
 * Launches MyClock in a headless MicroEmulator and keeps its host, display and the private Date
 * field t, which the tests treat as the live shown time. Later tests rely on state left by earlier
 * ones: e expects the 5:30 that c leaves after its shifts cancel out, and f ends the MIDlet, so it
 * runs last. Helpers either paint the canvas into an offscreen image and read its pixels, or press
 * a key and wait for the event queue to drain.
 */
package com.op.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

// MyClock launched and driven by MicroEmulator, one host per JVM: the tests run in name order,
// exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyClockTest {

   static MyClock clock;
   static MIDletAccess host;
   static DisplayAccess display;
   static Date shown;

   @BeforeClass
   public static void launch() throws Exception {
      // Runs on its own daemon thread so the test JVM can finish without stopping the emulator.
      Thread phone = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--quiet",
            "--device", VibratingDevice.class.getName(), MyClock.class.getName()}));
      phone.setDaemon(true);
      phone.start();
      // await returns quietly after about 10 s, so a launch that never completes shows up as a
      // failure on the following lines.
      await(() -> MIDletBridge.getCurrentMIDlet() instanceof MyClock);
      clock = (MyClock) MIDletBridge.getCurrentMIDlet();
      host = MIDletBridge.getMIDletAccess(clock);
      display = host.getDisplayAccess();
      await(() -> display.getCurrent() != null);
      // Setting this same Date is how the tests move the clock's time.
      Field t = MyClock.class.getDeclaredField("t");
      t.setAccessible(true);
      shown = (Date) t.get(clock);
   }

   @Test
   public void a_startShowsTheDialInTheHoursBrightnessWithArmsAndExit() throws Exception {
      assertTrue(display.getCurrent() instanceof Canvas);
      assertEquals("Exit", exitCommand().getLabel());
      showTime(15, 0);
      int[] screen = paint();
      assertEquals(0xff7f00, dial(screen));
      // the second arm, at 12, lies over the minute and hour arms just above the centre
      assertEquals(0xff0000, at(screen, width() / 2 + 2, height() / 2 - 4));
   }

   @Test
   public void b_theTimerMovesTheShownTimeOnAndRepaints() throws Exception {
      // hostScreen reads what the emulator itself drew, so a change within 400 ms shows that a
      // timer tick repainted on its own.
      int[] before = hostScreen();
      Thread.sleep(400);
      assertFalse(Arrays.equals(before, hostScreen()));
   }

   @Test
   public void c_keysSetTheShownTime() throws Exception {
      showTime(5, 30);
      assertEquals(0x552a00, dial(paint()));
      // The 1000 ms delta absorbs a timer tick that lands between reading the time and pressing
      // the key.
      assertEquals(3600000L, shiftBy(Canvas.KEY_NUM6), 1000);
      // Now 6:30, and the dial is brighter than at 5:30.
      assertEquals(0x6a3500, dial(paint()));
      assertEquals(-3600000L, shiftBy(Canvas.KEY_NUM4), 1000);
      assertEquals(60000L, shiftBy(Canvas.KEY_NUM2), 1000);
      assertEquals(-60000L, shiftBy(Canvas.KEY_NUM8), 1000);
      // Key 1 has no binding, so the time is unchanged.
      assertEquals(0L, shiftBy(Canvas.KEY_NUM1), 1000);
   }

   @Test
   public void d_key5VibratesAndLeavesTheTime() throws Exception {
      // Reset so the check below proves that this press set the value.
      VibratingDevice.vibrated = -1;
      assertEquals(0L, shiftBy(Canvas.KEY_NUM5), 1000);
      assertEquals(500, VibratingDevice.vibrated);
   }

   @Test
   public void e_pausedDrawsNothingUntilStartedAgain() throws Exception {
      host.pauseApp();
      // A new mutable image starts white, so white means paint drew nothing while paused.
      assertEquals(0xffffff, dial(paint()));
      host.startApp();
      assertEquals(0x552a00, dial(paint()));
   }

   @Test
   public void f_exitGoesBackToTheLauncher() throws Exception {
      display.commandAction(exitCommand(), display.getCurrent());
      await(() -> MIDletBridge.getCurrentMIDlet() != clock);
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
      // and the timer no longer moves the shown time on
      Thread.sleep(50);
      long stopped = shown.getTime();
      Thread.sleep(100);
      assertEquals(stopped, shown.getTime());
   }

   static void await(BooleanSupplier done) throws InterruptedException {
      // Checks up to 200 times, 50 ms apart, then gives up without failing.
      for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
         Thread.sleep(50);
      }
   }

   static Command exitCommand() {
      // Relies on Exit being the first command on the current screen.
      return ((CommandUI) display.getCurrentUI().getCommandsUI().firstElement()).getCommand();
   }

   static void showTime(int hour, int minute) throws InterruptedException {
      Calendar c = Calendar.getInstance();
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, minute);
      c.set(Calendar.SECOND, 0);
      // the timer may write its tick over ours: set it until it holds
      do {
         // If the timer writes its own tick over this value, the loop sets it again, accepting up
         // to 1 s of drift.
         shown.setTime(c.getTimeInMillis());
         Thread.sleep(30);
      } while (Math.abs(shown.getTime() - c.getTimeInMillis()) > 1000);
   }

   static long shiftBy(int key) throws InterruptedException {
      long before = shown.getTime();
      display.keyPressed(key);
      CountDownLatch handled = new CountDownLatch(1);
      // callSerially runs after the queued key event, so when the latch opens the key has been
      // handled.
      Display.getDisplay(clock).callSerially(handled::countDown);
      assertTrue(handled.await(5, TimeUnit.SECONDS));
      return shown.getTime() - before;
   }

   static int[] hostScreen() {
      return pixels(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage());
   }

   static int[] paint() {
      // Paints the clock directly rather than waiting for the host to repaint.
      Image image = Image.createImage(width(), height());
      clock.paint(image.getGraphics());
      return pixels(image);
   }

   static int[] pixels(Image image) {
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return rgb;
   }

   // a point of the dial that no arm reaches at hours 5, 6 and 15
   static int dial(int[] screen) {
      return at(screen, width() * 3 / 10, height() * 7 / 10);
   }

   static int at(int[] screen, int x, int y) {
      // Drops the alpha byte so results compare as plain RGB.
      return screen[y * width() + x] & 0xffffff;
   }

   static int width() {
      // Measures whichever screen is current, which is the clock's canvas until exit.
      return display.getCurrent().getWidth();
   }

   static int height() {
      return display.getCurrent().getHeight();
   }
}
