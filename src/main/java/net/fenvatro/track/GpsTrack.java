/*
 * Loads, holds and exports one GPS track, made of encoded latitude/longitude pairs with optional
 * per-point time, elevation, course and speed, plus a list of waypoints. A track comes from one of
 * three sources: a URL fetched in the background with this object as the fetch callback, an input
 * stream parsed at once by handleStream, or a record in the "GPSTrack" record store. For a stored
 * record only the header is read at startup; loadPayload and getPoints decode the rest on first
 * use. Every factory adds the new track to the static tracks registry and tells the global
 * listener. Parse failures and HTTP errors set failed and still call trackLoaded on both
 * listeners, so a listener hears about a finished load either way.
 */
package net.fenvatro.track;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import net.fenvatro.http.FetchCallback;
import net.fenvatro.http.Fetcher;
import net.fenvatro.http.ImageUtils;

public final class GpsTrack implements FetchCallback {
	
	private boolean loaded=false;
	private int recordId=-1; // id in the "GPSTrack" record store, -1 when not stored
	/**
	 * Interleaved encoded pairs: points[2k] is the latitude and points[2k+1] the longitude of
	 * point k, so the per-point arrays below are indexed by i/2.
	 */
	private int points[];
	private long times[]=null;
	public float elevations[]=null; 
	private float courses[]=null; 
	private float speeds[]=null;

	/**
	 * Shared prototype; parsed waypoints are built with style.createAt, and each closing IconStyle
	 * replaces style with a fresh copy of this template.
	 */
	public static RoutePoint template=new RoutePoint(0,0);
	public RoutePoint style=template;

	public String name="Noname";
	public Vector waypoints=new Vector();
	private String url;
	/**
	 * For stored tracks these counts come from the record header; for parsed tracks they are set
	 * when the document ends.
	 */
	private int waypointCount=0;
	private int pointCount=0;
	private boolean failed=false;
	private Alert alert;
	private long startTime;
	public boolean pending=false;
	public static int trackCounter=0;
	public static int maxTracks=5;
	/**
	 * Set to 1 when a parsed document declares the "onStop" view refresh mode; otherwise it stays
	 * 0.
	 */
	public int refreshMode=0;

	/**
	 * Registry of every track made through the factories or loadStoredTracks; deleteTrack removes
	 * entries.
	 */
	public static Vector tracks=new Vector(); 
	
	
	private GpsTrack(Display disp,String url,String message,AuthChecker map) {
		this.url=url;
		if(disp!=null) {
			alert=new Alert("Loading",message,null,AlertType.INFO);
			disp.setCurrent(alert);
			alert.setTimeout(Alert.FOREVER);
		}
		// Only the fetched URL gets the view bounds filled in; the field keeps the raw template,
		// so a later refetch can fill them in again for the current view.
		String realUrl=url;	
		if(map!=null) {
			realUrl=map.fillViewBounds(this.url);
		}
		if(ImageUtils.debug)
		System.out.println("url:"+realUrl);
		int n=realUrl.lastIndexOf('/')            ; 
		if(n==-1) n=0;
		if(n == realUrl.length()-1) n=0; else n++;
		name=realUrl.substring(n);				
		System.out.println("Will fetch:"+realUrl);
		Fetcher fetcher=new Fetcher(realUrl);
 		fetcher.setCallback(this);
		fetcher.start();
		// Marking the track loaded keeps loadPayload from ever trying to read a record for it.
		loaded=true;
	}
	
	private GpsTrack(Display disp,String name) {
		this.name=name;
	}
	
	/**
	 * Reads only the header; the point data stays in the record until getPoints needs it.
	 */
	private GpsTrack(Display disp,int trackId)
	{
		this.recordId=trackId;
		loadHeader();
	}

	private GpsTrack(Display disp,InputStream is,String message) {
		url="none";
		alert=new Alert("Loading",message,null,AlertType.INFO);
		disp.setCurrent(alert);
		alert.setTimeout(Alert.FOREVER);
		// Parses synchronously, so the track is filled, and its listeners told, before the factory
		// registers it.
		handleStream(is);
		loaded=true;
	}
	
	public static GpsTrack createNamed(Display disp,String name) { 
		GpsTrack t=new GpsTrack(null,name);
		GpsTrack.register(t);
		return t;
	}
	
	public static GpsTrack open(Display disp,String uri,String message,AuthChecker map) { 
		GpsTrack t=new GpsTrack(disp,uri,message,map);
		GpsTrack.register(t);
		return t;
	}
	
	public static GpsTrack openStream(Display disp,Displayable current,InputStream stream,String message) {
		GpsTrack t=new GpsTrack(disp,stream,message); 
		GpsTrack.register(t);
		return t;
	}

	/**
	 * The global listener is told after the track is in the registry, so it can already find it in
	 * tracks.
	 */
	private static void register(GpsTrack t) {
		System.out.println("Add track:"+t.name+" "+globalListener);
		tracks.addElement(t);
		if(globalListener!=null) globalListener.trackAdded(t);
	}

	/**
	 * Big-endian unsigned read of len bytes; a negative byte is lifted by 256 before shifting,
	 * e.g. bytes 0x01, 0xFF with len 2 give 256+255 = 511.
	 */
	private static long readUnsigned(byte b[],int pos,int len) {
		long res=0; 
		while(len-->0) { 
			int c=b[pos++] ; 
			if(c<0) c+=256;
			res=(res << 8)+c; 
		}
		return res;
	}

	
	/**
	 * Starts a background fetch of uri with this track as the callback; the URL is kept so refetch
	 * can repeat the request.
	 */
	public final void fetch(String uri,AuthChecker map) {  
  		url=uri;
		String realUrl=url;	
		if(map!=null) {
			realUrl=map.fillViewBounds(url);
		}
		System.out.println("Will fetch:"+realUrl);
		Fetcher fetcher=new Fetcher(realUrl);
 		fetcher.setCallback(this);
		fetcher.start();
  	}
	
	public final void export(OutputStream os,int fmt) {
		// 1 writes GPX, any other format KML
		switch(fmt) {
		case 1:
			
			PrintStream p=new PrintStream(os);
			p.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			p.print("<gpx version=\"1.0\" creator=\"J2MEMAP http://tracks.example\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n    \t\txmlns=\"http://www.topografix.com/GPX/1/0\"\n    \t\txsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n");
			
			// getWaypoints runs getPoints first, so a stored track's waypoints are decoded before
			// this loop reads them.
			if(getWaypoints()!=null) { 
  				Enumeration n=getWaypoints().elements();
				while(n.hasMoreElements()) { 
					RoutePoint m=(RoutePoint) n.nextElement();
					p.print(" <wpt lat=\""+m.latitude+"\" lon=\""+m.longitude+"\">\n");
					if(m.name!=null) {
						p.print("  <name>"+xmlText(m.name)+"</name>\n");
					}
					if(m.description!=null) { 
						p.print("  <desc>"+xmlText(m.description)+"</desc>\n");
					}
					p.print("  </wpt>\n");
				}
			}


			// getPoints fills points on demand; once it returns non-null, the loop below can index
			// points directly.
			if(getPoints()!=null) { 
				p.print(" <trk>\n");
				p.print("  <trkseg>\n"); 
				for(int i=0;i< points.length ;i+=2) { 
					float wLat=AuthChecker.decodeLat(points[i]);
					float wLon=AuthChecker.decodeLon(points[i+1]);
					p.print("   <trkpt lat=\""+wLat+"\" lon=\""+wLon+"\">\n");
					
					if(elevations!=null) p.print("    <ele>"+elevations[i/2]+"</ele>\n");
					if(speeds!=null) p.print("    <speed>"+speeds[i/2]+"</speed>\n");
					if(courses!=null) p.print("    <course>"+courses[i/2]+"</course>\n");
					
					if(times!=null) { 
						// Times are epoch milliseconds written as UTC ISO-8601; Calendar months
						// start at 0, hence the +1.
						Calendar c=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						c.setTime(new Date(times[i/2]));
						String s=c.get(Calendar.YEAR)+"-"+padTwoDigits(c.get(Calendar.MONTH)+1,2)+"-"+
						  padTwoDigits(c.get(Calendar.DAY_OF_MONTH),2)+"T"+
						  padTwoDigits(c.get(Calendar.HOUR_OF_DAY),2)+":"+
						  padTwoDigits(c.get(Calendar.MINUTE),2)+":"+
						  padTwoDigits(c.get(Calendar.SECOND),2)+"Z";
						p.print("    <time>"+s+"</time>\n");
					}
					p.print("   </trkpt>\n");
					
								
				}
				p.print(" </trkseg>\n");
				p.print("  </trk>\n");
			}
			p.print("</gpx>\n");
			p.print("");
			break;
		default: 
			writeKml(os); 
			break; 
		}
	}
	
	/**
	 * Makes one header-only track per record; the inner catch lets one broken record be skipped
	 * without losing the others.
	 */
	public static void loadStoredTracks() {
		RecordStore rs=null;
		int r;
		try{ 
			rs=RecordStore.openRecordStore("GPSTrack",true);
			System.out.println("RECORD STORE OPEN size:"+rs.getSize()); 
			int i=0;
			RecordEnumeration e=rs.enumerateRecords(null,null,false);
			while(e.hasNextElement()) {
				r=e.nextRecordId();
				int size=rs.getRecordSize(r);
				System.out.println("Record "+ i+" Size:"+size+" rd:"+r);
				i++;
				try { 
					GpsTrack t=new GpsTrack(null,r);
					GpsTrack.register(t);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} 
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void loadHeader()
	{
		try {
			RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
			byte b[]=rs.getRecord(recordId);
			// The name field is the first 64 bytes, padded at the end with zero bytes, which this
			// scan drops before decoding.
			int i=63;
			while(b[i]==0) i--;
			try { 
				name=new String(b,0,i+1,"UTF-8");
			} catch (Exception ex) { 
				name=new String(b,0,i+1);
			}
			name=name.trim();
			
			// Point count is the 3 bytes at offsets 65..67, waypoint count the 4 bytes at 68..71,
			// and start time the 8 bytes at 72..79; getPoints reads these same bytes as the
			// version, recording and first-time fields.
			pointCount=(int) readUnsigned(b,65,3); 
					
			waypointCount=(int) readUnsigned(b,68, 4); 
			startTime=readUnsigned(b,72, 8); 

			System.out.println("Header:"+pointCount+" waypoints:"+waypointCount+" time:"+startTime);
			
			if(ImageUtils.debug) System.out.println("Trying to read:"+recordId+" size:"+rs.getRecordSize(recordId)); 
			
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Pull-parses KML, GPX and several ad-hoc XML point formats into waypoints and track points,
	 * and tells both listeners when it is done or when parsing fails. It returns false on both
	 * paths.
	 */
	public final boolean handleStream(InputStream is) {
		
		// The previous waypoints are kept so that, after a reparse, a waypoint equal to an old one
		// keeps the old object and takes the new values table.
		Vector oldWaypoints=new  Vector();
		for(int i=0;i<waypoints.size();i++) {	
			oldWaypoints.addElement(waypoints.elementAt(i));
		}
		waypointCount=0;
		waypoints.removeAllElements();
		pointCount=0;
		try {    
			KXmlParser xml=new KXmlParser();
			
			xml.setInput(is,"UTF-8");

			String coordX=null;
			String coordY=null;
			String pointName="";
			String pointDesc="";
			String telephone=null;
			String address=null;
			String iconUrl=null;
			String imageUrl=null;

			RoutePoint parsedWaypoint=null;
			Hashtable values=null;

			int iconClr=-1;
			int pointType=-1;
			
			int parsedPoints[]=null;
			int tmpPointCount=0;
			boolean inIconStyle=false;
			boolean inLine=false;
			boolean inWaypoint=false;
			// True while inside a point container (item, placemark, poi and so on); coordinates
			// then set the single point position instead of adding track points, and a name tag
			// names the point, not the track.
			boolean degrees=false;
			boolean inLink=false;
			boolean inBlocks=false;
			String iconHref=null;
			
			values=new Hashtable();
			while(true) {
				int type=xml.next();
				switch(type) {
				case XmlPullParser.END_DOCUMENT:
					System.out.println("end doc...");

					// For each new waypoint, every equal old waypoint takes over its slot in the
					// list, keeping the old object instead of the newly parsed one.
					for(int i=0;i<waypoints.size();i++) { 
						Object o=waypoints.elementAt(i);
						for(int j=0;j<oldWaypoints.size();j++) {
							RoutePoint r1=(RoutePoint) oldWaypoints.elementAt(j);
							if(o.equals(r1)) {
								r1.values=((RoutePoint)o).values;
								waypoints.setElementAt(r1,i);
							}
						}
					}
					
					if(waypoints!=null) {
						waypointCount=waypoints.size();
					}
					// The parse buffer is usually larger than needed, so only tmpPointCount ints
					// are copied; with no line or track points, points keeps its previous value.
					if(parsedPoints!=null) 	{
						points=new int[tmpPointCount];
						pointCount=tmpPointCount/2;
						System.arraycopy(parsedPoints,0,points,0,tmpPointCount);
					}
					if(globalListener!=null) globalListener.trackLoaded(this);
					if(listener!=null) listener.trackLoaded(this);					
					return false;
				case XmlPullParser.END_TAG:
					String endTag=xml.getName().toLowerCase();
					System.out.println("end tag:"+endTag);
					// A point is emitted only when a container closes with both coordinates known;
					// otherwise the closing tag matches none of the branches here.
					if((endTag.equals("item") || 
						endTag.equals("flag") || 
						endTag.equals("poi") || 
						endTag.equals("waypoint") ||
						endTag.equals("result") ||
						endTag.equals("placemark")) && coordX!=null && coordY!=null) {
						degrees=false;
						System.out.println("Location: "+coordX+" lat:"+coordY+" name:"+pointName);
						// coordX is the longitude and coordY the latitude, both still text until
						// this point.
						RoutePoint w=style.createAt(Float.parseFloat(coordX),Float.parseFloat(coordY));
						if(pointName!=null) {
							w.name=pointName;
						}
						if(telephone!=null) w.phone=telephone;
						if(iconUrl!=null) w.iconUrl=iconUrl;
						if(pointDesc!=null) w.description=pointDesc;
						if(imageUrl!=null) w.imageUrl=imageUrl;
						if(address!=null) w.address=address;
						// The per-point fields are cleared after use so the next container starts
						// empty; the values table is emptied and reused.
						address=null;
						if(iconClr!=-1) w.color=iconClr;
						iconClr=-1;
						if(pointType!=-1) w.type=pointType;
						pointType=-1;
						Enumeration en=values.keys();
						while(en.hasMoreElements()) {
							String key=(String)en.nextElement();
							w.putValue(key,values.get(key));
						}
						values.clear();						
						waypoints.addElement(w); 
						if(alert!=null) alert.setString("Read "+pointDesc+"("+waypoints.size()+")");
						
						pointName=null;
						pointDesc=null;
						telephone=null;
						iconUrl=null;
						imageUrl=null;
						coordX=null;
						coordY=null;
					} else if(endTag.equals("link") || endTag.equals("networklink")) {
						inLink=false;
					} else if(endTag.equals("blocks")) {
						inBlocks=false;
					} else if(endTag.equals("wpt"))
					{
						inWaypoint=false;
						
					} else if(endTag.equals("linestring"))
					{
                          inLine=false;   
                          coordX=null;
					} else if(endTag.equals("iconstyle"))
					{
						inIconStyle=false; 
						// A closing IconStyle starts a new style from the template, with either
						// the linked icon image or the collected color, and later points use it.
						style=template.createAt(template.longitude,template.latitude);
						if(iconHref!=null)
						{
							Image img=ImageUtils.loadImageFromUrl(iconHref); 
							style.setIcon(img,0,0); 
						}
						else
						{
							style.color=iconClr;
						}
					}
					break;
				case XmlPullParser.START_TAG:
					 
					String lowerCaseTag=xml.getName().toLowerCase();
					System.out.println("Starttag:"+lowerCaseTag);
					// Inside a blocks element only b children are read, each becoming a Line from
					// its x1,y1,x2,y2 attributes with t as its text; other tags are skipped.
					if(inBlocks) {
						if(lowerCaseTag.equals("b")) {
							Line l=new Line(Float.parseFloat(xml.getAttributeValue(null,"x1")),
										Float.parseFloat(xml.getAttributeValue(null,"y1")),
										Float.parseFloat(xml.getAttributeValue(null,"x2")),
										Float.parseFloat(xml.getAttributeValue(null,"y2")));
							l.description=xml.getAttributeValue(null,"t");
							waypoints.addElement(l);
						}
					} else { 	
						if(lowerCaseTag.equals("link") ||
								lowerCaseTag.equals("networklink")) {
								inLink=true;
						} else if(lowerCaseTag.equals("blocks")) {
							inBlocks=true; 
						} else if(lowerCaseTag.equals("href")) {
							// next() moves to the text node, and the second next() moves past it
							// to the end tag.
							xml.next();
							String href=xml.getText();
							if(inLink) {
								// A link's href replaces the track URL with a proxy URL carrying
								// the encoded target, so refetch loads the linked document through
								// it.
								url="http://127.0.0.1/j2memap/mob/kmlProxy.php?url="+ImageUtils.urlEncode(href);
								System.out.println("URL:"+url);
							} else iconHref=href;
							xml.next();
						} else if(lowerCaseTag.equals("viewformat")) {
							// Adds the view format text to the URL as its query string.
							url+="?"+readTextValue(xml);
						} else if(lowerCaseTag.equals("viewrefreshtime")) {
							xml.next();
							String refresh=xml.getText();
							System.out.println("Refresh time:"+refresh);
							xml.next();
						} else if(lowerCaseTag.equals("viewrefreshmode")) {
							xml.next();
							String refreshmode=xml.getText();
							System.out.println("Refresh mode:"+refreshmode);
							xml.next();
							if(refreshmode.equals("onStop")) 
								refreshMode=1;
						} else if(lowerCaseTag.equals("item") || 
							lowerCaseTag.equals("waypoint") ||
							lowerCaseTag.equals("placemark") ||
							lowerCaseTag.equals("poi") ||
							lowerCaseTag.equals("flag")) {
							degrees=true;
						} else if(lowerCaseTag.equals("name")) {
							xml.next();  
							pointName=xml.getText();
							xml.next();  

							if(degrees==false) {
								name=pointName;
							} 
							if(inWaypoint) {
								parsedWaypoint.name=pointName;
							}
						} else if(lowerCaseTag.equals("street") ||
								  lowerCaseTag.equals("address"))  {
							xml.next();  
							address=xml.getText();
							xml.next();  
							if(degrees==false) {
								name=pointName;
							} 
						} else if(lowerCaseTag.equals("iconstyle")) {
							inIconStyle=true;
						} else if(lowerCaseTag.equals("values")) {
							// With a waypoint already being built, the attribute table moves to
							// it, and a new table is made if a later values tag appears.
							if(values==null) values=new Hashtable();
							int c=xml.getAttributeCount();
							for(int i=0;i<c;i++) {
								String key=xml.getAttributeName(i);
								String val=xml.getAttributeValue(i);
								System.out.println("name:"+key+" "+val);
								values.put(key,val);
							}
							if(parsedWaypoint!=null) {
								parsedWaypoint.values=values;
								values=null;
							}
						} else if(lowerCaseTag.equals("linestring")) { 
							degrees=false;
							inLine=true;
						}  else if(lowerCaseTag.equals("position")) { 
   	    					coordX=xml.getAttributeValue(null,"x");
    	                  	coordY=xml.getAttributeValue(null,"y"); 
						} else if(lowerCaseTag.equals("coordinates")) {
							// Tuples are "lng,lat[,height]" separated by white space; the buffer
							// size is one more than the number of commas after index 0, doubled.
							// For "1,2 3,4" that is 3, giving 6 ints, of which two tuples use 4.
							xml.next();  
	              			String coord=xml.getText().trim();	
							System.out.println("Coord:"+coord);
							int nextLine=0;
							int lineCount=0;
							while(nextLine!=-1) {
								nextLine=coord.indexOf(',',nextLine+1);
								lineCount++;
							}
							System.out.println("Count:"+lineCount);
							// lng,lat[,height] tuples separated by white space
          
							int tempPoints[]=new int[lineCount<<1];
							int tempCount=0;
							int n2=0;int n1=0;
							// Each pass reads the longitude up to the next comma, then the
							// latitude up to a comma or white space; the scan after that skips any
							// ",height" part so the next search starts at the following tuple.
							while((n2=coord.indexOf(',',n1))!=-1) {
								String lng=coord.substring(n1,n2);
								int n3=n2+1;
								while(n3<coord.length() && coord.charAt(n3)!=',' && coord.charAt(n3)>' ') n3++;
								String lat=coord.substring(n2+1,n3);                         
                  
								// Inside a point container the last tuple gives the position;
								// otherwise each tuple is stored as an encoded latitude followed
								// by an encoded longitude.
								if(degrees) {
									coordX=lng;
									coordY=lat;
								} else {									
									tempPoints[tempCount++]=AuthChecker.encodeLat(Float.parseFloat(lat));
									tempPoints[tempCount++]=AuthChecker.encodeLon(Float.parseFloat(lng));
									System.out.println(tempPoints[tempCount-2]
										+" "+tempPoints[tempCount-1]); 
								}    
								if(n2+1 >= coord.length()) break;
								n1=n3;
								while(n1<coord.length() && coord.charAt(n1)>' ') n1++;
								if(n1==coord.length()) break;
							} 
							// Parsed coordinates become the track only inside a LineString.
							if(inLine)
							{
                          		parsedPoints=tempPoints;
                          		tmpPointCount=tempCount;
							}
							xml.next();
						} else if(lowerCaseTag.equals("coord")) {
							degrees=true; 
						    coordX=xml.getAttributeValue(null,"lon");
    	                  	coordY=xml.getAttributeValue(null,"lat"); 
						} else if(lowerCaseTag.equals("trkseg"))
						{
							 // Each new segment clears the buffer, so only the last trkseg or
							 // rteseg reaches points.
							 parsedPoints=null;
							 tmpPointCount=0;  
							
						} else if(lowerCaseTag.equals("rteseg")) { 
							parsedPoints=null;
							tmpPointCount=0;  
							
						} else if(lowerCaseTag.equals("result"))
						{
							degrees=true;
						}  else if(lowerCaseTag.equals("trkpt") || 
							lowerCaseTag.equals("rtept")) { // gpx points
							float lat=0; float lng=0;
							for(int i=0;i<xml.getAttributeCount();i++) {
				  				String key=xml.getAttributeName(i);
				  				String val=xml.getAttributeValue(i);
				  				if(key.equals("lat")) { 
				  					lat=Float.parseFloat(val);
								}
				  				if(key.equals("lon")) { 
				  					lng=Float.parseFloat(val);
								}
							} 
							// The buffer starts at 256 ints and grows by 256. The count is always
							// even and the lengths are multiples of 256, so a check before each
							// pair leaves room for both writes.
							if(parsedPoints==null) {
								parsedPoints=new int[256];
							}
							if(tmpPointCount>=parsedPoints.length)
							{
								int tmp[]=new int[parsedPoints.length+256];
								System.arraycopy(parsedPoints,0,tmp,0,parsedPoints.length);
								parsedPoints=tmp; 
							}
							parsedPoints[tmpPointCount++]=AuthChecker.encodeLat(lat);
							parsedPoints[tmpPointCount++]=AuthChecker.encodeLon(lng);
		                 } 
							else if(lowerCaseTag.equals("wpt") ||
								lowerCaseTag.equals("place") || 
								lowerCaseTag.equals("blip") ||
								lowerCaseTag.equals("marker")) {
		                 		inWaypoint=true;
							pointName=null;
							// These tags need lon and lat attributes. The waypoint is added at
							// once and stays current (inWaypoint) so that child text can fill in
							// its fields.
							float lng=Float.parseFloat(xml.getAttributeValue(null,"lon"));
							float lat=Float.parseFloat(xml.getAttributeValue(null,"lat"));
							parsedWaypoint=style.createAt(lng,lat);
							for(int i=0;i<xml.getAttributeCount();i++) {
				  					String key=xml.getAttributeName(i);
				  					String val=xml.getAttributeValue(i);
				  					if(key.equals("name") || key.equals("title")) parsedWaypoint.name=val;
				  					if(key.equals("desc")) parsedWaypoint.description=val;
				  					if(key.equals("tel") && !val.equals("")) parsedWaypoint.phone=val;
				  					if(key.equals("addr") && !val.equals("")) parsedWaypoint.address=val;
								if(key.equals("category"))
								{
									int category=Integer.parseInt(val); 
								}
								if(key.equals("photo") && !val.equals("")) 
								{
									parsedWaypoint.imageUrl=val;
								}
								if(key.equals("ais"))
								{
									// An "ais" attribute is split into lines and joined with
									// newlines into the progress text.
									String a[]=ImageUtils.explode(val);
									StringBuffer sb=new StringBuffer();
									for(int j=0;j<a.length;j++)
									{
										sb.append(a[j]+"\n");
									}
									pointDesc=sb.toString();
								}
								if(alert!=null)
							    {
								   alert.setString("Read "+pointDesc+"("+waypoints.size()+")");
							    } 
	         			 	}
		         				if(ImageUtils.debug)
	         				{
								System.out.println("New waypoint..."+parsedWaypoint.describe());
							}
		                 	waypoints.addElement(parsedWaypoint); 
		             	}  else if(inWaypoint)
						{
							// Any other child of a current waypoint is read as text; name, cmt and
							// desc fill its fields and other tags are dropped.
							String tt=lowerCaseTag;
							xml.next();
							  String md=xml.getText();
							  xml.next();
							  if(tt.equals("name"))
							  {
								   parsedWaypoint.name=md;
							  }
							  else
							   if(tt.equals("cmt"))
							  {
									parsedWaypoint.description=md;
							  }
							   else
							  if(tt.equals("desc"))
							  {
									parsedWaypoint.description=md;
							  }
							  break;							  
						} else
						{  
							 if(lowerCaseTag.equals("photo"))
		                     {
									String server=xml.getAttributeValue(null,"server");
		                            String id=xml.getAttributeValue(null,"id"); 
		                            String secret=xml.getAttributeValue(null,"secret");    											

		                            // A photo element gives one waypoint with two image URLs built
		                            // from server, id and secret: the "_s" form as its icon and
		                            // the "_m" form as its image.
		                            imageUrl="http://static.flickr.com/"+server+"/"+id+"_"+secret+"_s.jpg";
		                            System.out.println("PhotoURL:"+imageUrl);

		                            
    	   	             	float lon=Float.parseFloat(xml.getAttributeValue(null,"longitude"));
    	       	           	float lat=Float.parseFloat(xml.getAttributeValue(null,"latitude"));
		                    RoutePoint w=new RoutePoint(lon,lat);
			                w.iconUrl=imageUrl;
							
							server=xml.getAttributeValue(null,"server");
		                            id=xml.getAttributeValue(null,"id"); 
		                            secret=xml.getAttributeValue(null,"secret");    											
			                w.imageUrl="http://static.flickr.com/"+server+"/"+id+"_"+secret+"_m.jpg";
	   	         			 this.waypoints.addElement(w);

							break;
		                    }
						
							if(degrees) {
								if( lowerCaseTag.equals("geo:lat") ||
									lowerCaseTag.equals("lat") ||
									lowerCaseTag.equals("latitude")) { 
               						xml.next();
									coordY=xml.getText();
									xml.next();
								} else if(lowerCaseTag.equals("geo:long") ||
									lowerCaseTag.equals("lng") ||
									lowerCaseTag.equals("longitude")) {
									xml.next();
									coordX=xml.getText();
									xml.next();
								} else if(lowerCaseTag.equals("name") || 
								 lowerCaseTag.equals("title"))  { 
									xml.next();									
									pointName=xml.getText();
									xml.next();  
									System.out.println("Read: name:"+pointName);
								} else if(lowerCaseTag.equals("link"))  {
									// links are not read
               					} else if(lowerCaseTag.equals("type")) {
               						xml.next();  
									String typeValue=xml.getText();
									try {
										// A numeric type sets the point type; non-numeric text is
										// only used as the description, and only then.
										pointType=Integer.parseInt(typeValue);
									} catch (Exception e) {
										if(pointDesc=="") pointDesc=typeValue;
									} 
									xml.next();  
	              				} else if(lowerCaseTag.equals("severity")) {  
		 	              			xml.next(); 								
									// Severity is mapped to a fixed icon color; any value other
									// than 2 to 5 gets the default.
									int severity=Integer.parseInt(xml.getText());
									switch(severity) {
									case 2: iconClr=0xff6000; break;	
									case 3: iconClr=0xff4000; break;	
									case 4: iconClr=0xff2000; break;	
									case 5: iconClr=0xff0000; break;
									default:iconClr=0xff8080; break;
									}
		                  			xml.next();
								} else if(lowerCaseTag.equals("color")) {
		                  			xml.next();
									String clrVal=xml.getText();
									if(inIconStyle) {
										// Color text is used only inside IconStyle and may carry a
										// "0x" prefix, e.g. "0x1a2b" gives 6699. Parsing as long
										// lets 8-digit values past the int range through, and the
										// cast keeps the low 32 bits.
										int n=clrVal.indexOf('x');
										if(n!=-1) clrVal=clrVal.substring(n+1);
										iconClr=(int)Long.parseLong(clrVal,16);
									}
		                  			xml.next(); 
	              				} else if(lowerCaseTag.equals("icon")) {
		                  			xml.next();  
									String url=xml.getText();
									if(url!=null) url=url.trim();
									iconUrl=url;
		                  			xml.next();  				                  
	              				} else if(lowerCaseTag.equals("tel")) {
		                  			xml.next();  
									String tel=xml.getText().trim();
									telephone=tel;
		                  			xml.next();										
						  	   	} else if(lowerCaseTag.equals("photourl")) {
		                  			xml.next();  
									String url=xml.getText();
									imageUrl=url;
		                  			xml.next();				
								}
								// A separate if, not part of the chain above, so description and
								// desc are read wherever the chain leaves them.
								if(lowerCaseTag.equals("description") ||
									lowerCaseTag.equals("desc")) {
									xml.next();
									pointDesc=xml.getText();
									xml.next();
								}
							}
						}
					}  
					break;
				default:
					break;
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			
			ImageUtils.showAlert("Importing",e.toString(),AlertType.ERROR,Alert.FOREVER);
			  	
			try { 
				// The pause gives the error alert time to show before the listeners react.
				Thread.sleep(1000); 
			} catch ( InterruptedException ie ) { 
				ie.printStackTrace();
			}
			
			if(globalListener!=null) globalListener.trackLoaded(this);
			if(listener!=null) listener.trackLoaded(this);
			failed=true;
			return false;
		}
	}
	
	/**
	 * Returns the text after the current tag and moves past it; on a parse error it returns the
	 * empty string.
	 */
	private static String readTextValue(KXmlParser xml) {
		String res="";
 		try {
			xml.next();
			res=xml.getText();
			xml.next();
		} catch (Exception  e) {
			e.printStackTrace();
		} 
		return res;
	}
	
	/**
	 * Reports the HTTP code and URL, then marks the track failed and tells both listeners, as a
	 * parse failure does.
	 */
	public final void onError(int httpcode) {
		String msg=("Error "+httpcode+" while accessing the URL "+url+"\n check the URL..");
		System.out.println(msg);
		ImageUtils.showAlert("Error",msg,AlertType.ERROR,Alert.FOREVER);
		failed=true;
		if(globalListener!=null)globalListener.trackLoaded(this);
		if(listener!=null) listener.trackLoaded(this);
	}

	public final boolean acceptsWaypoint(RoutePoint rp) {
		return false;
	}

	public final void onFinished(Fetcher fetcher) {
		failed=true;
	}

	public final boolean handleLine(String url) {
		return false;
	}

	private static TrackListener globalListener=null;
	public static void setGlobalListener(TrackListener globalListener) {
		GpsTrack.globalListener=globalListener;
	}
	private TrackListener listener=null;
	/**
	 * A listener attached after a failure is told at once. A successful load that finished earlier
	 * is not replayed.
	 */
	public final void attachListener(TrackListener listener) {
		this.listener=listener;
		if(failed && this.listener!=null) {
			this.listener.trackLoaded(this);
		}
	}

	/**
	 * Posts the raw stored record bytes to url. It returns "Sending ok", "error..." with the
	 * response code, or the exception text.
	 */
	public final String upload(String url) {
		String res="Sending ok";
		try {
			if(recordId!=-1) { 
				loadPayload();
			}
			System.out.println("the url:"+url);	
			
			
			HttpConnection hc=(HttpConnection)Connector.open(url, Connector.READ_WRITE);
			hc.setRequestMethod(HttpConnection.POST);
			DataOutputStream dos = hc.openDataOutputStream();
			System.out.println("open input stream...");
			
			System.out.println("writing ");
			
			for(int i=0;i<payload.length;i++) {
				dos.writeByte(payload[i]) ;
			}
			
			System.out.println("flush");

			dos.flush();
			dos.close();

			System.out.println(hc.getResponseMessage());
			int rc=hc.getResponseCode();
		    if(rc == HttpConnection.HTTP_OK) {
		        // The response body is opened and closed at once, without being read.
		        hc.openInputStream().close();
		        System.out.println("Loaded..");
			} else {
				System.out.println("error.."+rc);
				res="error..."+rc;
			}
			hc.close();
		} catch (Exception e) {
			e.printStackTrace();
			res=e.toString();
		}
		return res;
	}
	
	public byte payload[]=null;
	
	/**
	 * Reads the whole record into payload once; the loaded flag stops further reads, and tracks
	 * built from a URL or stream never read it.
	 */
	public final void loadPayload() {
		if(!loaded && recordId!=-1) {
			try {
				RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
				payload=rs.getRecord(recordId);
				loaded=true;
				if(ImageUtils.debug) System.out.println("Trying to read:"+recordId+" size:"+rs.getRecordSize(recordId)); 
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} 
		}		
	} 
		
	/**
	 * Decodes a stored record the first time it is called; later calls, and tracks not in the
	 * store, return points as it is.
	 */
	public final int[] getPoints() {
		int result[]=null;
		if(points==null && recordId!=-1) {
			loadPayload();
			int pc=0;
			try {
				if(payload==null) return null;
				byte b[]=payload;
				pc=pointCount;
				points=new int[pc<<1];
				times=new long[pc];
				elevations=new float[pc];
				speeds=new float[pc];
				courses=new float[pc];
				
				ByteArrayInputStream bis=new ByteArrayInputStream(b);
				DataInputStream ds=new DataInputStream(bis);
				// Reading the header... 
				int n=ds.read(new byte[64]);   // name
				
				int version=			ds.readInt();
				
				int recording=		ds.readInt();

				long time1=			ds.readLong();
				long lastTime=			ds.readLong();

				
				// Each point takes 28 bytes: x (longitude), y (latitude), altitude, course and
				// speed as floats, then a long time. They are stored in the latitude-first pair
				// order that parsed tracks use.
				for(int i=0;i<pc;i++) { 
					float xpos=ds.readFloat() ;
					float ypos=ds.readFloat() ;
					float altimeter=ds.readFloat();
					float dir=ds.readFloat();
					float speed=ds.readFloat();
					long timeL=ds.readLong();
					System.out.println("["+i+"]"+xpos+" "+ypos+" alt:"+altimeter+" dir:"+dir+" sp:"+speed+" "+timeL);
					points[(i<<1)+1]=AuthChecker.encodeLon(xpos);
					points[(i<<1)]=AuthChecker.encodeLat(ypos);
					times[i]=timeL;
					elevations[i]=altimeter;
					courses[i]=dir;
					speeds[i]=speed;
				}
				result=points;
				for(int i=0;i<waypointCount;i++)
				{
					// Each stored waypoint is a one-byte length, so at most 255 bytes, followed by
					// that many bytes of text for RoutePoint.fromString.
					int wpLen=ds.read();
					byte ww[]=new byte[wpLen];
					ds.read(ww);
					String w=new String(ww);
					System.out.println(w);
					RoutePoint wp=RoutePoint.fromString(w); 
					waypoints.addElement(wp);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			result=points;
		}
		return result;
	}
	
	/**
	 * Calls getPoints first so a stored track's waypoints are decoded before the shared vector is
	 * returned.
	 */
	public final Vector getWaypoints() {
		getPoints();
		return waypoints;
	}
	
	private void writeKml(OutputStream os) {
		PrintStream p=new PrintStream(os);
		p.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		p.print("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n");
		p.print("<Folder>\n");

	    if(getWaypoints()!=null) { 
			Enumeration n=getWaypoints().elements();
			while(n.hasMoreElements()) { 
				RoutePoint m=(RoutePoint) n.nextElement();
				p.print(" <Placemark>\n");

				if(m.name!=null) {
					p.print("  <name>"+xmlText(m.name)+"</name>\n");
				}
				if(m.description!=null) { 
					p.print("  <description>"+xmlText(m.description)+"</description>\n");
				}
				p.print("  <Style>\n");
				// The alpha byte "ff" goes in front of the unpadded hex of the waypoint color.
				p.print("   <IconStyle><color>ff"+Integer.toHexString(m.color)+"</color></IconStyle>\n");	
				p.print("  </Style>\n");
				p.print("  <Point>\n");
				p.print("   <coordinates>"+m.longitude+","+m.latitude+","+"0.0"+"</coordinates>\n");	
				p.print("  </Point>\n");
				p.print(" </Placemark>\n");
			}
		}

		if(getPoints()!=null) { 
			p.print(" <Placemark>\n");
			p.print("<styleUrl>root://styles#default+icon=0x307</styleUrl>");
			p.print("  <LineString>\n");
			p.print("   <coordinates>\n    ");
			// KML wants longitude,latitude,altitude, the reverse of the stored pair order; missing
			// elevations are written as 0.
			for(int i=0;i< points.length ;i+=2) { 
				float wLat=AuthChecker.decodeLat(points[i]);
				float wLon=AuthChecker.decodeLon(points[i+1]);
				float alt=0;
				if(elevations!=null)
				{
					alt=elevations[i/2];
				}
				p.print(wLon+","+wLat+","+alt+"\n");
			} 
			p.print("\n   </coordinates>\n");
			p.print("  </LineString>\n");
			p.print(" </Placemark>\n");
		}
		p.print("</Folder>\n");
		p.print("</kml>");
		p.print("");
	}
	
	/**
	 * Escapes only &, < and >, which is enough for element text; the output never puts these
	 * strings in attributes.
	 */
	private static String xmlText(String s) {
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<s.length();i++) {
			char c=s.charAt(i);
			if(c=='&') sb.append("&amp;"); else if(c=='<') sb.append("&lt;"); else if(c=='>') sb.append("&gt;"); else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Keeps exactly two digits: 7 becomes "07" and 123 becomes "23".
	 */
	private static String padTwoDigits(int x,int cnt) { 
		String s=x+"";
		while(s.length()<2) s="0"+s;
		if(s.length()>2) { 
			s=s.substring(s.length()-2);
		}
		return s;
	}
	/**
	 * A stored track has its record bytes loaded before the name changes; other tracks only get
	 * the new name.
	 */
	public final void setName(String name) {
		if(recordId!=-1)
		{ 
			loadPayload();
			this.name=name;
		}
		this.name=name;
	}
	public final int getPointCount() {
		return pointCount;
	}
  	public final int getWaypointCount() {
    	return waypointCount;
	}
	public final long getStartTime() {
    	return startTime;
	}
	/**
	 * Removes the track from the registry and deletes its record; resetting recordId makes later
	 * calls treat it as unstored.
	 */
	public static void deleteTrack(GpsTrack trk) {
		tracks.removeElement(trk);
		if(trk.recordId!=-1) {
			try {
				RecordStore rs=RecordStore.openRecordStore("GPSTrack",true);
				rs.deleteRecord(trk.recordId);
				trk.recordId=-1;
 				rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Fetches the current url again; after parsing a network link that url is the proxy URL set in
	 * handleStream.
	 */
	public final void refetch(AuthChecker map) {
		fetch(url,map);
	}
}
