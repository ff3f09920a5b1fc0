/*
 * Undecorated startup window that shows a splash image with the application version drawn on it,
 * centered on the screen. The constructor picks the USB or normal image, sizes and centers the
 * window and starts a polling thread. show makes the window visible on the event thread, and the
 * polling thread disposes it once any other window is visible.
 */
package galvovan.gui;

import galvovan.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

public class SplashScreen {

  private JWindow mWindow = new JWindow() {

    @Override
    public void paint(Graphics gr) {

      Graphics2D g2 = (Graphics2D)gr;
      
      g2.setBackground(new Color(0,0,0,0));
      Rectangle clip = g2.getClipBounds();
      g2.clearRect(clip.x, clip.y, clip.width, clip.height);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
      mImage.paintIcon(this, g2, 0, 0);
      g2.setColor(UIColorScheme.PELRABEX_GRAY_LIGHT);
      g2.drawRect(clip.x, clip.y, clip.width-1, clip.height-1);
      // draw version text
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
              RenderingHints.VALUE_ANTIALIAS_ON);
      
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
              RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      Font font = new Font("Arial",Font.PLAIN , 14);
      g2.setFont(font);
      g2.setColor(Color.BLACK);
      String str = "Version "+Application.getVersionName();
        
      Point location = new Point(15, 293);
     
      g2.drawString(str,location.x,location.y);
    }
  };
  private ImageIcon mImage;

  public SplashScreen() {
    mWindow.setBackground(new Color(0, 0, 0, 0));
    if(Application.isUSBMode())
        mImage = new ImageIcon(getClass().getResource("/images/splashUSB.png"));
    else
        mImage = new ImageIcon(getClass().getResource("/images/splash.png"));
    mWindow.setSize(700,303);
  
    // position the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int width = mWindow.getWidth();
    int height = mWindow.getHeight();
    // Centering example: on a 1920x1080 screen, the 700x303 window is placed at x = 610 and y =
    // 388 (integer division).
    int x = (screenSize.width - width) / 2;
    int y = (screenSize.height - height) / 2;
    mWindow.setBounds(x, y, width, height);
    new HideThread().start();
  }

  public void show() {
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        mWindow.setLocationRelativeTo(null);
        mWindow.setVisible(true);
      }

    });
  }

  private void hide() {
    // Disposes only while the window is displayable, so HideThread's repeated calls after the
    // first one do nothing.
    if (mWindow.isDisplayable()) {
      mWindow.dispose();
    }
  }

  // closes the splash as soon as any other window becomes visible
  private class HideThread extends Thread {

    @Override
    public void run() {
      // Scans all windows every 200 ms. Any exception from the sleep is swallowed and the loop
      // continues.
      while (true) {
        for (Window window : Window.getWindows()) {
          if (window.isVisible() && window != mWindow) {
            hide();
          }
        }
        try {
          Thread.sleep(200);
        } catch (Throwable e) {
        }
      }
    }
  }
}
