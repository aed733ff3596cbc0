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
		int currentWidth = g.getClipWidth();
		int currentHeight = g.getClipHeight();
		int currentPositionY = g.getClipY();
		int currentPositionX = g.getClipX();

		// Draw background
		g.setColor(0xffffff);
		g.fillRect(currentPositionX, currentPositionY, currentWidth, currentHeight);
		
		if (labels == null || labels.length == 0) {
			
			// Draw "No data" info
			g.setColor(0x000000);
			Font txtFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			g.setFont(txtFont);
			g.drawString("No data", currentWidth/2, (currentHeight-txtFont.getHeight())/2, (Graphics.HCENTER|Graphics.BASELINE));
			g.drawString("available", currentWidth/2, (currentHeight+txtFont.getHeight())/2, (Graphics.HCENTER|Graphics.BASELINE));
			
			// Quit method
			return;
		}

		// Number of satellites
		int satelliteCount = labels.length;
		
		// Width of each bar, less 1 pixel to separate the bars
		int barWidth = ((currentWidth-currentPositionX-1)/satelliteCount)-1;

		// Arrays for charts
		int[] elevations = (int[])data[2];
		int[] azimuths = (int[])data[3];
		int[] snrs = (int[])data[4];
		
		// Draw data
		for (int i=0; i<satelliteCount; i++) {
			int barBase = (currentHeight-currentPositionY)/2-font.getHeight();
			int barHeight = (int)(2*(barBase*(snrs[i]/100.0)))+1;

			g.setColor(0x99ccff);
			g.fillRect(currentPositionX+1+(i*(barWidth+1)), currentPositionY+barBase-barHeight, barWidth, barHeight);
			g.setColor(0x000000);
			g.drawString(labels[i], currentPositionX+1+(i*(barWidth+1))+barWidth/2, (currentHeight-currentPositionY)/2, Graphics.HCENTER|Graphics.BASELINE);
			if (barHeight > font.getHeight()+2) {
				g.setColor(0xffffff);
				g.drawString(String.valueOf(snrs[i]), currentPositionX+1+(i*(barWidth+1))+barWidth/2, barBase+currentPositionY-1, Graphics.HCENTER|Graphics.BASELINE);
			}
		}
		
		// Draw pie
		g.setColor(0x000000);
		int pieSize =  currentWidth < currentHeight/2 ? currentWidth : currentHeight/2;
		pieSize = pieSize-2;

		// Draw border of pie
		g. drawArc(currentPositionX+1+(currentWidth-pieSize)/2, currentPositionY+1+currentHeight/2+((currentHeight/2)-pieSize), pieSize, pieSize, 0, 360);
		// Inside of circle
		g. drawArc(currentPositionX+1+(currentWidth-pieSize/2)/2, currentPositionY+1+currentHeight/2+((currentHeight/2)-pieSize+pieSize/4), pieSize/2, pieSize/2, 0, 360);

		// Middle of pie
		int midX = currentPositionX+1+(currentWidth)/2;
		int midY = currentPositionY+1+currentHeight/2+((currentHeight/4));

		for (int i=0; i<satelliteCount; i++) {
			int labelRadius = (int)((pieSize/2.0)-(elevations[i]/90.0*(pieSize/2.0)));
			g.setColor(0x000000);
			if (snrs[i] > 0) g.setColor(0x99ccff);
			g.drawString(labels[i], (int)(midX+labelRadius*Math.cos(Math.toRadians(azimuths[i]-90))), (int)(midY+font.getHeight()/2+labelRadius*Math.sin(Math.toRadians(azimuths[i]-90))), Graphics.HCENTER|Graphics.BASELINE);
		}
	}
}
