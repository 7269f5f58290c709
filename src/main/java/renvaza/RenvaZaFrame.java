/*
 * Runs the RenvaZa component standalone inside an undecorated, screen-sized AWT window, reading
 * its configuration before init and start.
 */
package renvaza;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Toolkit;

/**
 * This class can be used to run RenvaZa as local frame windows application
 */
class RenvaZaFrame extends Frame {
	static RenvaZa app;
 public static void main(String args[]){
 	new RenvaZaFrame();
 	
 }
 public RenvaZaFrame()
 {
  Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
  int screenWidth = d.width;
  int screenHeight = d.height;
  int top = 0; int left = 0;
  setSize(d);
  setLocation(left,top);
  setBackground(Color.white);
  setUndecorated(true);
  setTitle("WebVisualization www.vendor.example");
  
  // Configuration is read before init and start, and key and window listeners are attached only
  // after the component is added.
  app = new RenvaZa();
  app.setAppletSource("http://localhost:8080/");
  app.standalone=true;
  app.setMainFrame(this);
  app.readConfigFile(app,this);
  app.init();
  app.start();
  add(app);
  this.addKeyListener(app);	
  this.addWindowListener(app);
  transferFocus();
  show();
 }
 /**
  * Both paths paint the component directly, so update skips the frame's default background clear.
  */
 public void update(Graphics g) {app.paint(g);}
 public void paint(Graphics g) {app.paint(g);}
}
