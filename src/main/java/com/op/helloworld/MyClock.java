/*
 * Runs an analog clock whose dial brightness and hand length follow the hour of the day. A Timer
 * task moves the shared Date t forward by timerInt ms every timerInt ms and asks for a repaint.
 * The canvas passes paint and key events back to the MIDlet. paint reads t through a Calendar and
 * draws a shaded dial and three triangular hands, each with an offset shadow. Number keys shift t
 * by an hour or a minute, and the Exit command vibrates the phone before ending the app.
 */
package com.op.helloworld;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MyClock extends MIDlet 
   implements CommandListener {

   // brightness level (out of 12) of the dial for each hour of the day
   private static int hourBrightness[][] ={
      {0,5},{1,4},{2,4},{3,4},{4,4},{5,4},{6,5},{7,6},{8,6},
      {9,7}, {10,8}, {11,9}, {12,10}, {13,10}, {14,11}, {15,12},
      {16,11}, {17,10}, {18,9}, {19,8}, {20,7}, {21,6}, {22,6},
      {23,5}, {0,5}};
   
   private Display myDisplay = null;
   private CallbackCanvas myCanvas = null;
   
   // User Interface Commands
   private Command exitCommand = new Command("Exit", Command.ITEM, 1);
   
   // Top level M3G objects
   private World myWorld = null;
   
   // Group to logically group objects
   private Group rootGroup = null;

   // clock related
   private Date t = new Date();
   
   private Timer timer;
   private AnimateTimerTask timertask;
   /**
    * Used both as the timer period and as the step added to t, so the clock keeps time only as
    * well as the timer keeps its schedule.
    */
   private long timerInt = 10L;

   // Paint related
   int phoneCol = 0;
   /**
    * Set in paint, and read for shadows, including the dial shadow drawn before it is updated.
    */
   int bgCol;
   int shX=2;
   int shY=2;
   int flashT = 500;
   int timerT = 50;
   
   public MyClock() {
      
      // Create the display, canvas, and set the commands
      myDisplay = Display.getDisplay(this);
      myCanvas = new CallbackCanvas(this, this);
      
      myCanvas.setCommandListener(this);
      myCanvas.addCommand(exitCommand);
      
      // started thread.
      timer = new Timer();
      timertask = new AnimateTimerTask(this, myCanvas);
      // Ticks start before startApp; until then paint returns early because myWorld is null.
      timer.schedule(timertask, 0L, timerInt);
   }
   
   public void startApp() throws MIDletStateChangeException {
      try {
         
         // Create M3G objects
         myWorld = new World();
         
         // This local shadows the field; the field becomes a second group nested inside it.
         Group rootGroup = new Group();
         myWorld.addChild(rootGroup);
         
         rootGroup.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
         
         this.rootGroup = new Group();
         rootGroup.addChild(this.rootGroup);
         
         // Cameras
         Camera myCamera = new Camera();
         myWorld.addChild(myCamera);
         myWorld.setActiveCamera(myCamera);

         // Display the canvas
         myDisplay.setCurrent(myCanvas);
         myCanvas.repaint();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   public void paint(Graphics g) {
      // Returns early after pauseApp or destroyApp null these fields, so nothing is drawn.
      if (myCanvas == null || myWorld == null) return;
      
      int h = myCanvas.getHeight();
      int w = myCanvas.getWidth();
      
      g.setColor( phoneCol, phoneCol, phoneCol );
      g.fillRect( 0, 0 , w, h);
      
      int cH = h/2;
      int cW = w/2;
      
      Calendar c = Calendar.getInstance();
      c.setTime(t);

      int hour = c.get(Calendar.HOUR_OF_DAY);
      int min = c.get(Calendar.MINUTE);
      int msec = c.get(Calendar.MILLISECOND);
      int sec = c.get(Calendar.SECOND);
      
      // For hour 15 this is 12/12 = 1.0, giving bgCol 255; for hour 3 it is 4/12, giving bgCol 85.
      double hrLen = hourBrightness[hour][1]/12.0;

      int offW = cW/4;
      int offH = cH/4;
      // Uses bgCol from the previous paint, which is 0 on the first frame.
      int shCol = bgCol/2;
      
      // paint shadowed circle
      g.setColor( shCol, shCol/2, 0 );
      g.fillArc( offW+shX, offH+shY, w-(2*offW)+shX, h-(2*offH)+shY, 0, 360 );
      
      // paint main circle
      bgCol = (int)(hrLen*255);
      g.setColor( bgCol, bgCol/2, 0 );
      g.fillArc( offW, offH, w-(2*offW), h-(2*offH), 0, 360 );
      
      // calculate angle of each arm
      double secAng = Math.PI/2 - (sec * 2 * Math.PI/60) - (msec * 2 * Math.PI/60000);
      double minAng = Math.PI/2 - (min * 2 * Math.PI/60) - (sec * 2 * Math.PI/3600);
      double hrAng = Math.PI/2 - (hour * 2 * Math.PI/12) - (min * 2 * Math.PI/720);

      // get radius for each arm
      double sRad = h/8 + (h/4) * hrLen;
      double mRad = (4*sRad)/5;
      double hRad = (3*mRad)/4;
      
      paintArms( g, cH, cW, secAng, minAng, hrAng, sRad, mRad, hRad);
   }
   
   private void paintArms( Graphics g,
                           int cH, int cW, double secAng, double minAng,
                           double hrAng, double sRad, double mRad, double hRad )
   {
      // each arms is triangle
      paintArm( g, cH, cW, hrAng, hRad, 7, 0, 0, 0 );
      // Each later hand is offset one more pixel so it is drawn on top and slightly apart.
      paintArm( g, cH+1, cW+1, minAng, mRad, 5, 127, 127, 127 );
      paintArm( g, cH+2, cW+2, secAng, sRad, 3, 255, 0, 0 );
   }
   
   // each arm is triangle shaped
   private void paintArm( Graphics g, int cH, int cW,
                          double ang, double rad, int armThick,
                          int rr, int gg, int bb )
   {
      // c1 and c3 lie armThick pixels to either side of the center, at right angles to the hand,
      // and c2 is the tip. Y values are subtracted because screen y grows downward.
      int c1x = cW + (int)(armThick*Math.cos(ang-Math.PI/2));
      int c1y = cH - (int)(armThick*Math.sin(ang-Math.PI/2));
      int c2x = (int)(rad*Math.cos(ang)) + cW;
      int c2y = cH - (int)(rad*Math.sin(ang));
      int c3x = cW + (int)(armThick*Math.cos(ang+Math.PI/2));
      int c3y = cH - (int)(armThick*Math.sin(ang+Math.PI/2));

      // paint triangles shadowed
      int shCol = bgCol/2;
      g.setColor( shCol, shCol/2, 0 );
      g.fillTriangle(c1x+shX, c1y+shY, c2x+shX, c2y+shY, c3x+shX, c3y+shY);

      // paint triangles
      g.setColor( rr, gg, bb );
      g.fillTriangle(c1x,c1y,c2x,c2y,c3x,c3y);
   }
   
   static class AnimateTimerTask extends TimerTask {
      CallbackCanvas can;
      final MyClock clock;

      public AnimateTimerTask(MyClock m, CallbackCanvas can) {
         this.clock = m;
         this.can = can;
      }

      public final void run() {
         // Locks the same monitor as the synchronized keyPressed, so timer steps and key
         // adjustments to t do not interleave.
         synchronized (clock) {
            clock.t.setTime( clock.t.getTime()+ clock.timerInt );
         }
         can.repaint();
      }
   }
   
   public void pauseApp() {
      // The timer keeps advancing t while paused; paint draws nothing until startApp builds a new
      // World.
      myWorld = null;
   }
   
   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      myWorld = null;
      myCanvas = null;
      // Stops the task so no further repaint requests reach the canvas.
      timer.cancel();
   }
   
   public void commandAction(Command c, Displayable s) {
      if (c == exitCommand) {
      	exitApp();
      }
   }
   
   private void exitApp(){
   	try {
   		// Vibrates and flashes for flashT ms before leaving the app.
   		flashAndVibrate(flashT);
		destroyApp(false);
	    notifyDestroyed();
	} catch (Exception e) {
		e.printStackTrace();
	}
   }

   /**
    * Runs on the event thread through CallbackCanvas, while run changes t on the timer thread.
    */
   public synchronized void keyPressed(int keyCode) {
      System.out.println(keyCode);
      if( keyCode==Canvas.KEY_NUM5 ){
         System.out.println("5");
         flashAndVibrate(flashT);
      }else if( keyCode==Canvas.KEY_NUM6 ){
         System.out.println("6");
         // 3600000 ms is one hour and 60000 ms is one minute: keys 6 and 4 move t an hour forward
         // or back, and keys 2 and 8 move it a minute.
         t.setTime( t.getTime()+3600000L );
         flashAndVibrate(timerT);
         myCanvas.repaint();
      }else if( keyCode==Canvas.KEY_NUM4 ){
         System.out.println("4");
         t.setTime( t.getTime()-3600000L );
         flashAndVibrate(timerT);
         myCanvas.repaint();
      }else if( keyCode==Canvas.KEY_NUM2 ){
         System.out.println("2");
         t.setTime( t.getTime()+60000L );
         flashAndVibrate(timerT);
         myCanvas.repaint();
      }else if( keyCode==Canvas.KEY_NUM8 ){
         System.out.println("8");
         t.setTime( t.getTime()-60000L );
         flashAndVibrate(timerT);
         myCanvas.repaint();
      }
   }

   private void flashAndVibrate(int duration) {
      Display.getDisplay(this).vibrate(duration);
      Display.getDisplay(this).flashBacklight(duration);
   }
   
   private static class CallbackCanvas extends Canvas {
      
      MyClock mymidlet;
      
      /**
       * paint and key events are delegated to jform.
       */
      CallbackCanvas(MyClock mymidlet, MyClock jform) {
         this.mymidlet = jform;
      }
      
      void init() {}
      void destroy() {}
      
      protected void paint(Graphics g) {
         mymidlet.paint(g);
      }
      
      protected void keyPressed(int keyCode) {
         mymidlet.keyPressed(keyCode);
      }
   }
}
