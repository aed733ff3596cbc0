package com.dalvivik.buddylocator2.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.dalvivik.buddylocator2.location.nmea.ChartState;

/**
 * Screen used for canvas raw data charts
 */
public final class ChartCanvas extends Canvas {

	/**
	 * Timer used for repainting the chart
	 */
	private Timer timer;

	/**
	 * Font used for displaying text on canvas
	 */
	private Font font;
	
	/**
	 * Constructor, sets up the timer used for refreshing data. Refresh time
	 * is 3 seconds.
	 * @param fullScreen Not used; the canvas keeps its soft keys for the Back command
	 */
	public ChartCanvas(boolean fullScreen) {

		// Set the font to be used for displaying text
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Create timer. Set refresh rate to 3 seconds.
		timer = new Timer();
		timer.schedule(new RepaintTask(this), 3000, 3000);
	}
	
	protected final void paint(Graphics g) {

		// Get current data
		Object[] data = ChartState.getSatellites();
		String[] labels = (String[])data[1];

		// Get clip bounds
		int currentHeight = g.getClipWidth();
		int currentWidth = g.getClipHeight();
		int currentPositionY = g.getClipY();
		int currentPositionX = g.getClipX();

		// Draw background
		g.setColor(0xffffff);
		g.fillRect(currentPositionX, currentPositionY, currentHeight, currentWidth);
		
		if (labels == null || labels.length == 0) {
			
			// Draw "No data" info
			g.setColor(0x000000);
			Font txtFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			g.setFont(txtFont);
			g.drawString("No data", currentHeight/2, (currentWidth-txtFont.getHeight())/2, (Graphics.HCENTER|Graphics.BASELINE));
			g.drawString("available", currentHeight/2, (currentWidth+txtFont.getHeight())/2, (Graphics.HCENTER|Graphics.BASELINE));
			
			// Quit method
			return;
		}

		// Number of different countries/categories
		int numberOCC = labels.length;
		
		// Width of each staple, total number of countries minus 1 for space separation
		int stapleWidth = ((currentHeight-currentPositionX-1)/numberOCC)-1;

		// Arrays for charts
		int[] countryCount = (int[])data[2];
		int[] countryAngleCurrent = (int[])data[3];
		int[] countryAngleTotal = (int[])data[4];
		
		// Draw data
		for (int i=0; i<numberOCC; i++) {
			int stapleBase = (currentWidth-currentPositionY)/2-font.getHeight();
			int stapleHeight = (int)(2*(stapleBase*(countryAngleTotal[i]/100.0)))+1;

			g.setColor(0x99ccff);
			g.fillRect(currentPositionX+1+(i*(stapleWidth+1)), currentPositionY+stapleBase-stapleHeight, stapleWidth, stapleHeight);
			g.setColor(0x000000);
			g.drawString(labels[i], currentPositionX+1+(i*(stapleWidth+1))+stapleWidth/2, (currentWidth-currentPositionY)/2, Graphics.HCENTER|Graphics.BASELINE);
			if (stapleHeight > font.getHeight()+2) {
				g.setColor(0xffffff);
				g.drawString(String.valueOf(countryAngleTotal[i]), currentPositionX+1+(i*(stapleWidth+1))+stapleWidth/2, stapleBase+currentPositionY-1, Graphics.HCENTER|Graphics.BASELINE);
			}
		}
		
		// Draw pie
		g.setColor(0x000000);
		int pieSize =  currentHeight < currentWidth/2 ? currentHeight : currentWidth/2;
		pieSize = pieSize-2;

		// Draw border of pie
		g. drawArc(currentPositionX+1+(currentHeight-pieSize)/2, currentPositionY+1+currentWidth/2+((currentWidth/2)-pieSize), pieSize, pieSize, 0, 360);
		// Inside of circle
		g. drawArc(currentPositionX+1+(currentHeight-pieSize/2)/2, currentPositionY+1+currentWidth/2+((currentWidth/2)-pieSize+pieSize/4), pieSize/2, pieSize/2, 0, 360);

		// Middle of pie
		int midX = currentPositionX+1+(currentHeight)/2;
		int midY = currentPositionY+1+currentWidth/2+((currentWidth/4));

		for (int i=0; i<numberOCC; i++) {
			int labelRadius = (int)((pieSize/2.0)-(countryCount[i]/90.0*(pieSize/2.0)));
			g.setColor(0x000000);
			if (countryAngleTotal[i] > 0) g.setColor(0x99ccff);
			g.drawString(labels[i], (int)(midX+labelRadius*Math.cos(Math.toRadians(countryAngleCurrent[i]-90))), (int)(midY+font.getHeight()/2+labelRadius*Math.sin(Math.toRadians(countryAngleCurrent[i]-90))), Graphics.HCENTER|Graphics.BASELINE);
		}
	}
}
