/*
 * Shows a full-screen splash of a centred logo, title and subtitle, then leaves it for the GUI's
 * welcome screen when a key is pressed or a one-shot timer fires. restartTimer arms the timer with
 * a SplashTimerTask, which calls back into dismiss on the timer's thread. dismiss cancels the
 * timer and calls showWelcome once; before restartTimer has set the timer it does nothing.
 */
package com.dalvivik.splash;

import com.dalvivik.buddylocator2.BuddyLocatorGUI;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that displays a splash screen. The splash screen will be displayed
 * for 5.5 seconds, or until a key is pressed, before it exits and transfers to
 * the welcome screen of the GUI given to the constructor of this class.
 * 
 */
public final class SplashCanvas extends Canvas {

	private String subtitle;
	private String title;
	private Image logo;

	/**
	 * Protected so SplashTimerTask, in the same package, can check it before dismissing.
	 */
	protected Timer timer;
	private BuddyLocatorGUI gui;

	public SplashCanvas(String title, String subtitle, BuddyLocatorGUI gui,
			Image logo) {
		this.subtitle = subtitle;
		this.title = title;
		this.gui = gui;
		this.logo = logo;

		this.setFullScreenMode(true);
	}

	/**
	 * Will reset the timer and start a new timer. Will be dismissed after
	 * a timeout of 5.5 seconds.
	 */
	public final void restartTimer() {
		// Stop any running timers...
		if (timer != null) {
			timer.cancel();
		}

		// A cancelled java.util.Timer cannot schedule again, so each restart needs a fresh one.
		timer = new Timer();
		SplashTimerTask task = new SplashTimerTask(this);

		// Execute the task after 5.5 seconds
		timer.schedule(task, 5500L);
	}

	protected final synchronized void dismiss() {
		// A key and the timer may both dismiss: only the first shows the welcome screen.
		if (timer == null) {
			return;
		}
		// cancel the timer so we don't fire again in the future.
		timer.cancel();
		timer = null;
		gui.showWelcome();
	}

	public final void paint(Graphics g) {

		int imageH = (logo != null) ? logo.getHeight() : 0;
		int screenW = this.getWidth();
		int screenH = this.getHeight();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		// Draw background first.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenW, screenH);

		// Centres the logo plus one text line vertically. For example, screenH 200, imageH 100 and
		// font height 12 give 200-100=100; since 200 >= 116 this drops by 16 to 84, then halves to
		// 42, which puts the title at 146 and the subtitle at 162.
		int yPos = screenH - imageH;
		// Leave room for a line of text below the image if the screen is tall enough.
		if (screenH >= (imageH + 4 + font.getHeight())) {
			yPos -= (font.getHeight() + 4);
		}
		yPos = yPos / 2;

		if (logo != null) {
			g.drawImage(logo, (screenW / 2), yPos, Graphics.HCENTER | Graphics.TOP);
		}
		yPos += imageH + 4;

		if (title != null) {
			// Each text line is drawn only if it fits fully above the bottom edge, but yPos still
			// advances so the subtitle keeps its own slot.
			if (screenH >= (yPos + font.getHeight())) {
				g.setFont(font);
				g.setColor(0);
				g.drawString(title, (screenW / 2), yPos, Graphics.HCENTER | Graphics.TOP);
			}
		}
		yPos += (font.getHeight() + 4);

		if (subtitle != null) {
			if (screenH >= (yPos + font.getHeight())) {
				g.setFont(font);
				g.setColor(0);
				g.drawString(subtitle, (screenW / 2), yPos, Graphics.HCENTER | Graphics.TOP);
			}
		}

	}

	public final void keyPressed(int keyCode) {
		dismiss();
	}

}
