package net.fenvatro;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.http.ImageUtils;
import net.fenvatro.track.AuthChecker;
import net.fenvatro.track.GpsTrack;

/**
 * The library's own MIDlet: the map with the stored tracks and the track named by the
 * application property Track-URL. Exit shuts it down.
 */
public final class MapMain extends MIDlet implements CommandListener {
	private AuthChecker map;
	Command exit=new ExitCommand("Exit",Command.EXIT,1);

	protected void startApp() {
		if(map!=null) return;
		ImageUtils.init(this);
		map=new AuthChecker();
		map.addCommand(exit);
		map.setCommandListener(this);
		GpsTrack.setGlobalListener(map);
		Display.getDisplay(this).setCurrent(map);
		GpsTrack.loadStoredTracks();
		String url=getAppProperty("Track-URL");
		if(url!=null) GpsTrack.open(null,url,"Loading "+url,map);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c,Displayable d) {
		if(c==exit) new DestroyThread(this).start();
	}
}
