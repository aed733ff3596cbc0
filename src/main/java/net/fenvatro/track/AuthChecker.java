package net.fenvatro.track;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.math.ElementaryMath;
import net.fenvatro.http.ImageUtils;

/**
 * The map canvas: 256-pixel tiles of the chosen provider and type around a centre, the markers,
 * and the lines and waypoints of the loaded tracks (GpsTrack.tracks).
 * Positions are kept in ints by the Mercator projection (encodeLat/encodeLon): the pixels of the
 * whole world at tile zoom 22, with 0 at latitude 0 and longitude 0, latitude growing north.
 * The zoom counts out from the closest view: zoom 0 shows tiles of z=17, zoom 17 the whole world.
 * Keys: 1 zoom out, 3 zoom in, 5 map/satellite, 0 next provider, arrows pan.
 */
public class AuthChecker extends Canvas implements TrackListener, Runnable {

	public static final int MAX_ZOOM=17;
	private static final int HALF=1<<29;
	private static final int CACHE_SIZE=24;

	/** Names of the tile providers, and the URL templates of their map and satellite tiles. */
	private static final String[] providerNames={"StreetMap","TerraView"};
	private static final String[][] tileUrls={
		{"http://tiles.streetmap.example/map/{z}/{x}/{y}.png",
		 "http://tiles.streetmap.example/sat/{z}/{x}/{y}.png"},
		{"http://maps.terraview.example/tile?t=map&x={x}&y={y}&z={z}",
		 "http://maps.terraview.example/tile?t=sat&x={x}&y={y}&z={z}"}};
	private static final String[] typeNames={"map","satellite"};

	/** The markers shown (RoutePoint). */
	protected Vector markers=new Vector();
	/** 0 map, 1 satellite. */
	protected int mapType=0;
	private int provider=0;
	private int zoom=2;
	private int centerX=0;
	private int centerY=0;
	private int panStep=64;

	private Hashtable cache=new Hashtable();
	private Vector cacheOrder=new Vector();
	private Vector queue=new Vector();
	private String loading=null;
	private Thread loader=null;
	private Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	public AuthChecker() {
	}

	public static int encodeLat(float lat) {
		double r=lat*Math.PI/180.0;
		return (int)(ElementaryMath.ln(Math.tan(Math.PI/4+r/2))*HALF/Math.PI);
	}

	public static int encodeLon(float lon) {
		return (int)(lon*(double)HALF/180.0);
	}

	public static float decodeLat(int y) {
		return (float)((2*ElementaryMath.atan(exp(y*Math.PI/HALF))-Math.PI/2)*180.0/Math.PI);
	}

	public static float decodeLon(int x) {
		return (float)(x*180.0/HALF);
	}

	/** e to the x (CLDC has no Math.exp): the series of x/2^k, squared k times. */
	private static double exp(double x) {
		int halvings=0;
		while(x>0.5 || x<-0.5) {
			x/=2;
			halvings++;
		}
		double sum=1, term=1;
		for(int i=1;i<12;i++) {
			term*=x/i;
			sum+=term;
		}
		while(halvings-->0) sum*=sum;
		return sum;
	}

	/** Fills the view into a URL's KML view placeholders ([bboxWest],[bboxSouth],[bboxEast],[bboxNorth]). */
	public String fillViewBounds(String url) {
		int shift=22-(MAX_ZOOM-zoom);
		int w=getWidth()<<(shift-1);
		int h=getHeight()<<(shift-1);
		url=ImageUtils.replaceFirstWithFloat(url,"[bboxWest]",decodeLon(centerX-w));
		url=ImageUtils.replaceFirstWithFloat(url,"[bboxSouth]",decodeLat(centerY-h));
		url=ImageUtils.replaceFirstWithFloat(url,"[bboxEast]",decodeLon(centerX+w));
		return ImageUtils.replaceFirstWithFloat(url,"[bboxNorth]",decodeLat(centerY+h));
	}

	/** Shows the map: sets the view up and draws it. */
	public void start() {
		initView();
		repaint();
	}

	/** Sets the view up for showing: forgets the tiles of an earlier showing. */
	public void initView() {
		synchronized(queue) {
			cache.clear();
			cacheOrder.removeAllElements();
			queue.removeAllElements();
		}
	}

	public void setPanStep(int pixels) {
		panStep=pixels;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom=zoom;
		repaint();
	}

	public void setProvider(int provider) {
		this.provider=provider;
		repaint();
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	public void centerOn(RoutePoint p) {
		centerX=p.mapLon;
		centerY=p.mapLat;
		repaint();
	}

	public void centerOn(float lat,float lon,int zoom,int mapType) {
		centerX=encodeLon(lon);
		centerY=encodeLat(lat);
		this.zoom=zoom;
		this.mapType=mapType;
		repaint();
	}

	private boolean trackCentred=false;

	public void trackAdded(GpsTrack track) {
		repaint();
	}

	/** The first track read moves the map to its first point (or waypoint); later loads (refetches) don't. */
	public void trackLoaded(GpsTrack track) {
		int[] points=track.getPoints();
		if(!trackCentred && points!=null && points.length>1) {
			centerY=points[0];
			centerX=points[1];
			trackCentred=true;
		} else if(!trackCentred && track.getWaypoints().size()>0) {
			centerOn((RoutePoint) track.getWaypoints().elementAt(0));
			trackCentred=true;
		}
		repaint();
	}

	protected void keyPressed(int keyCode) {
		switch(keyCode) {
		case KEY_NUM1:
			if(zoom<MAX_ZOOM) zoom++;
			break;
		case KEY_NUM3:
			if(zoom>0) zoom--;
			break;
		case KEY_NUM5:
			mapType=1-mapType;
			break;
		case KEY_NUM0:
			provider=(provider+1)%providerNames.length;
			break;
		default:
			int step=panStep<<(22-(MAX_ZOOM-zoom));
			switch(getGameAction(keyCode)) {
			case UP: centerY+=step; break;
			case DOWN: centerY-=step; break;
			case LEFT: centerX-=step; break;
			case RIGHT: centerX+=step; break;
			default: return;
			}
		}
		// Tracks that follow the view (KML viewRefreshMode onStop) are fetched for the new view.
		for(int i=0;i<GpsTrack.tracks.size();i++) {
			GpsTrack t=(GpsTrack) GpsTrack.tracks.elementAt(i);
			if(t.refreshMode==1) t.refetch(this);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		int w=getWidth();
		int h=getHeight();
		int z=MAX_ZOOM-zoom;
		int shift=22-z;
		int left=((centerX+HALF)>>shift)-w/2;
		int top=((HALF-centerY)>>shift)-h/2;
		int n=1<<z;
		g.setColor(0xe0e0e0);
		g.fillRect(0,0,w,h);
		synchronized(queue) {
			queue.removeAllElements();
			for(int ty=top>>8;ty<=(top+h)>>8;ty++) {
				for(int tx=left>>8;tx<=(left+w)>>8;tx++) {
					if(ty<0 || ty>=n) continue;
					String url=tileUrl(provider,mapType,((tx%n)+n)%n,ty,z);
					Object tile=cache.get(url);
					if(tile instanceof Image) {
						g.drawImage((Image) tile,(tx<<8)-left,(ty<<8)-top,Graphics.TOP|Graphics.LEFT);
					} else if(tile==null && !url.equals(loading)) {
						queue.addElement(url);
					}
				}
			}
			if(!queue.isEmpty() && loader==null) {
				loader=new Thread(this);
				loader.start();
			}
		}
		g.setFont(font);
		for(int i=0;i<GpsTrack.tracks.size();i++) {
			drawTrack(g,(GpsTrack) GpsTrack.tracks.elementAt(i),left,top,shift);
		}
		for(int i=0;i<markers.size();i++) {
			drawPoint(g,(RoutePoint) markers.elementAt(i),left,top,shift);
		}
		String status=providerNames[provider]+" "+typeNames[mapType]+" z"+z;
		g.setColor(0xffffff);
		g.fillRect(0,0,font.stringWidth(status)+4,font.getHeight());
		g.setColor(0);
		g.drawString(status,2,0,Graphics.TOP|Graphics.LEFT);
	}

	/** The URL of a tile: the provider's template of the type, filled with z, x and y. */
	private static String tileUrl(int provider,int type,int x,int y,int z) {
		String url=tileUrls[provider][type];
		url=ImageUtils.replaceFirstWithInt(url,"{z}",z);
		url=ImageUtils.replaceFirstWithInt(url,"{x}",x);
		return ImageUtils.replaceFirstWithInt(url,"{y}",y);
	}

	/** The tile loader: fetches the tiles that the last paint missed, one by one. */
	public void run() {
		while(true) {
			synchronized(queue) {
				if(queue.isEmpty()) {
					loading=null;
					loader=null;
					return;
				}
				loading=(String) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			Image img=ImageUtils.loadImageFromUrl(loading);
			synchronized(queue) {
				if(cacheOrder.size()>=CACHE_SIZE) {
					cache.remove(cacheOrder.elementAt(0));
					cacheOrder.removeElementAt(0);
				}
				// A tile that failed is kept as its URL, so that it is not asked for again and again.
				cache.put(loading,img!=null ? (Object) img : loading);
				cacheOrder.addElement(loading);
			}
			repaint();
		}
	}

	private void drawTrack(Graphics g,GpsTrack t,int left,int top,int shift) {
		int[] p=t.getPoints();
		g.setColor(t.style.color);
		if(p!=null) {
			for(int i=2;i+1<p.length;i+=2) {
				g.drawLine(((p[i-1]+HALF)>>shift)-left,((HALF-p[i-2])>>shift)-top,
					((p[i+1]+HALF)>>shift)-left,((HALF-p[i])>>shift)-top);
			}
		}
		Enumeration e=t.getWaypoints().elements();
		while(e.hasMoreElements()) {
			RoutePoint wp=(RoutePoint) e.nextElement();
			if(wp instanceof Line) {
				Line l=(Line) wp;
				g.setColor(l.color);
				g.drawLine(((l.mapLon+HALF)>>shift)-left,((HALF-l.mapLat)>>shift)-top,
					((encodeLon(l.longitude2)+HALF)>>shift)-left,((HALF-encodeLat(l.latitude2))>>shift)-top);
			} else {
				drawPoint(g,wp,left,top,shift);
			}
		}
	}

	/** A point: its icon (centred, moved by the icon's x,y) or a dot, and its name beside it. */
	private void drawPoint(Graphics g,RoutePoint p,int left,int top,int shift) {
		int x=((p.mapLon+HALF)>>shift)-left;
		int y=((HALF-p.mapLat)>>shift)-top;
		int textX=x+5;
		if(p.icon!=null) {
			g.drawImage(p.icon,x-p.iconX,y-p.iconY,Graphics.HCENTER|Graphics.VCENTER);
			textX=x-p.iconX+p.icon.getWidth()/2+1;
		} else {
			g.setColor(p.color);
			g.fillArc(x-3,y-3,7,7,0,360);
			g.setColor(0);
			g.drawArc(x-3,y-3,7,7,0,360);
		}
		String label=p.name;
		int ty=y-font.getHeight()/2;
		while(label!=null) {
			int nl=label.indexOf('\n');
			String line=nl==-1 ? label : label.substring(0,nl);
			label=nl==-1 || !p.expanded ? null : label.substring(nl+1);
			g.setColor(0xffffff);
			g.fillRect(textX,ty,font.stringWidth(line)+2,font.getHeight());
			g.setColor(0);
			g.drawString(line,textX+1,ty,Graphics.TOP|Graphics.LEFT);
			ty+=font.getHeight();
		}
	}
}
