/*
 * An abstract MIDlet base that builds the client's menus, lists and forms and moves between them.
 * It leaves buddy data, settings storage, uploading and device connection to a subclass through
 * abstract methods. Most screens are built lazily and kept in fields. commandAction works out
 * which screen fired by comparing against those fields, so a rebuilt screen must be stored back in
 * its field; screens kept in no field return to the tools menu through subBackCommand.
 * showMainMenu must run before setStatus or updateLocationStatus, which rewrite the menu's first
 * two rows. The public refresh and alert methods let other code push fresh data into the open
 * screens.
 */
package com.dalvivik.buddylocator2;

import com.dalvivik.buddylocator2.ui.ChartCanvas;
import com.dalvivik.buddylocator2.ui.MapScreen;
import com.dalvivik.buddylocator2.ui.ServiceChooser;
import com.dalvivik.coords.CoordinateFormat;
import com.dalvivik.log.Logger;
import com.dalvivik.format.SizeFormatter;
import com.dalvivik.i18n.DefaultStrings;
import com.dalvivik.i18n.LanguageTable;
import com.dalvivik.time.DateFormatter;
import com.dalvivik.splash.SplashCanvas;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import net.fenvatro.track.AuthChecker;

/**
 * GUI part for the BuddyLocator2 MIDlet.
 */
public abstract class BuddyLocatorGUI extends MIDlet implements CommandListener {
    
    /**
     * Declared above the static images on purpose: static initialisers run in text order, and
     * loadImage logs through this field, so moving the images above it would make loadImage
     * dereference a null logger.
     */
    private static final Logger log = new Logger(BuddyLocatorGUI.class.getName(), 0);
    
    /**
     * All commands are created once and reused on every screen, because commandAction matches them
     * by identity (command == selectCommand); a newly constructed Command with the same label
     * would match nothing.
     */
    private Command selectCommand;
    private Command backCommand;
    /**
     * Same label and type as backCommand, but a distinct instance: commandAction checks it first,
     * before any screen test, so screens that live in no field (chart, memory, help, about) can
     * still return to the tools menu.
     */
    private Command subBackCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Command optionsCommand;
    private Command updateCommand;
    private Command submitOnlineCommand;
    
    /**
     * Each image may be null, since loadImage returns null when the resource fails to load;
     * List.set and the List constructor accept a null image and show the row without an icon.
     */
    private static Image ballGreyImage = loadImage("/icon_ball_grey.png");
    private static Image ballBlueImage = loadImage("/icon_ball_blue.png");
    private static Image ballGreenImage = loadImage("/icon_ball_green.png");
    private static Image satelliteImage = loadImage("/icon_satellite.png");
    private static Image satelliteOffImage = loadImage("/icon_satellite_off.png");
    private static Image smileyImage = loadImage("/icon_smiley.png");
    
    /**
     * Cached screens: each stays null until its getter builds it, and code that needs a fresh copy
     * sets the field back to null, as is done with buddyList and deviceList.
     */
    private List statusList;
    private List mainMenu;
    private Form detailsForm;
    private List toolsMenu;
    private List buddyList;
    private List buddyDetails;
    private List buddyOptions;
    private List buddyListMenu;
    private List addBuddyMenu;
    private TextBox emailBox;
    private List phoneBook;
    private List landmarkMenu;
    private List landmarkList;
    private List landmarkDetails;
    private List landmarkOptions;
    private List landmarkFields;
    private TextBox nameBox;
    private Form settingsForm;
    private Form logForm;
    private MapScreen mapCanvas;
    
    /**
     * Resolves the keys passed to translate; only the "en" table from DefaultStrings is
     * registered, so every key resolves against that one table.
     */
    private LanguageTable localizer;
    private List deviceList;
    /**
     * Holds the device and service chooser screens that are loaded by class name; both are also
     * cast to ServiceChooser, so the loaded classes must be List subclasses that implement it.
     */
    private List serviceList;
    private List locationList;
    /**
     * The buddy whose details are shown; showBuddyDetails(-1) re-renders it, and it is cleared
     * when leaving the details or removing the buddy.
     */
    private Buddy selectedBuddy;
    /**
     * The device picked in the device list, passed on to the service list screen; showServiceList
     * does nothing while it is null.
     */
    private Object pendingService;
    /**
     * The screen an alert returns to when dismissed; it is kept between calls so that an alert
     * shown over another alert still leads back to the screen underneath both.
     */
    private Displayable alertNext;
    
    /**
     * The localizer must exist before any command is built, because every command label is
     * translated through it.
     */
    public BuddyLocatorGUI() {
        Hashtable languages = new Hashtable();
        DefaultStrings defaultStrings = new DefaultStrings();
        languages.put("en", defaultStrings.getStrings());
        localizer = new LanguageTable("en", languages, true);
        
        selectCommand = new Command(localizer.translate("cmd.select"), Command.OK, 1);
        backCommand = new Command(localizer.translate("cmd.back"), Command.BACK, 2);
        // Kept as a separate object from backCommand; see the subBackCommand field for why the two
        // must not be merged.
        subBackCommand = new Command(localizer.translate("cmd.back"), Command.BACK, 2);
        okCommand = new Command(localizer.translate("cmd.ok"), Command.OK, 1);
        cancelCommand = new Command(localizer.translate("cmd.cancel"), Command.CANCEL, 1);
        optionsCommand = new Command(localizer.translate("cmd.options"), Command.OK, 1);
        updateCommand = new Command(localizer.translate("cmd.update"), Command.SCREEN, 4);
        submitOnlineCommand = new Command(localizer.translate("cmd.submit_online"), Command.SCREEN, 3);
    }
    
    /**
     * Shows the main menu
     */
    protected final void showMainMenu() {
        // The menu is built once; later calls only redisplay it, and its rows 0 and 1 are then
        // kept up to date by setStatus and updateLocationStatus.
        if (mainMenu == null) {
            Image[] icons;
            // Row order is fixed: the switch in commandAction maps index 0 to status, 1 to the
            // position row, 2 to buddies and so on up to 6 for exit, and the icon array must stay
            // the same length and order as the texts.
            mainMenu = new List("BuddyLocator 2", Choice.IMPLICIT, new String[]{
                "Mode: Offline",
                (getSettings() != null) ? ("(" + CoordinateFormat.formatPosition(getSettings().getLongitude(), getSettings().getLatitude()) + ")") :
                    ("(" + CoordinateFormat.formatPosition(Double.NaN, Double.NaN) + ")"),
                "Buddy list", "Your details", "Map", localizer.translate("tools"), "Exit"
            }, icons = new Image[]{
                ballGreyImage,
                satelliteOffImage,
                smileyImage,
                loadImage("/icon_details.png"),
                loadImage("/icon_map.png"),
                loadImage("/icon_settings.png"),
                loadImage("/icon_exit.png"),
            });
            // MicroEmulator 2.0.4 drops the images given to the constructor of an IMPLICIT List.
            for (int i = 0; i < icons.length; i++) {
                mainMenu.set(i, mainMenu.getString(i), icons[i]);
            }
            mainMenu.setCommandListener(this);
            // Selecting a row fires selectCommand rather than List.SELECT_COMMAND, which is the
            // command commandAction tests for on this screen.
            mainMenu.setSelectCommand(selectCommand);
        }
        
        getDisplay().setCurrent(mainMenu);
    }
    
    /**
     * Show splash screen
     */
    protected final void showSplash() {
        // Built anew on each call; the MIDlet itself is handed to the splash, and the image may be
        // null if loading failed.
        SplashCanvas splash = new SplashCanvas("BuddyLocator 2",
                "John Doe",
                this,
                loadImage("/splash2.png")
                );
        getDisplay().setCurrent(splash);
        // The timer is restarted only after the canvas has been made current.
        splash.restartTimer();
    }
    
    /**
     * Synchronized on this MIDlet, which the delayed path of showAlert also locks: a delayed alert
     * cannot run until the handler that requested it has queued its next screen.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        // Checked before any screen test because the screens that carry this command are stored in
        // no field and could not be matched by displayable.
        if (command == subBackCommand) {
            getDisplay().setCurrent(getToolsMenu());
            return;
        }
        
        // The screens are told apart by reference, so a branch only fires for the screen instance
        // currently stored in its field.
        if (displayable == statusList) {
            if (command == selectCommand) {
                // Rows and modes differ in order: row 0 (private) gives mode 1, row 1 (public)
                // gives mode 2, and row 2 (offline) gives mode 0.
                switch (getStatusList().getSelectedIndex()) {
                case 0:
                    // A result of -1, which is what this class's setStatus always returns, sends
                    // the user back to the main menu; only an overriding setStatus that returns
                    // another value leads on to the device list.
                    if (setStatus(1) == -1) {
                        getDisplay().setCurrent(mainMenu);
                        return;
                    }
                    showDeviceList();
                    break;
                case 1:
                    if (setStatus(2) == -1) {
                        getDisplay().setCurrent(mainMenu);
                        return;
                    }
                    showDeviceList();
                    break;
                case 2:
                    setStatus(0);
                    getDisplay().setCurrent(mainMenu);
                    break;
                }
            } else if (command == cancelCommand) {
                getDisplay().setCurrent(mainMenu);
            }
        } else if (displayable == buddyListMenu) {
            if (command == selectCommand) {
                switch (getBuddyListMenu().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(getBuddyList());
                    break;
                case 1:
                    getDisplay().setCurrent(getAddBuddyMenu());
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(mainMenu);
            }
        } else if (displayable == deviceList) {
            // Safe only because deviceList is always created from a class that implements
            // ServiceChooser in showDeviceList.
            ServiceChooser chooser = (ServiceChooser) displayable;
            
            if (command == selectCommand) {
                chooser.cancelSearch();
                String name = deviceList.getString(deviceList.getSelectedIndex());
                log.info("Selected device [" + name + "].");
                
                // Rows are told apart by their text: "New search" drops the cached list so that
                // showDeviceList builds and starts a fresh one.
                if ("New search".equals(name)) {
                    BuddyLocator2.newSearch = true;
                    deviceList = null;
                    showDeviceList();
                } else if ("Last used unit".equals(name)) {
                    // Reconnects to the URL kept in the settings instead of searching again.
                    BuddyLocator2.newSearch = false;
                    connectDevice(getSettings().getServerUrl());
                    getDisplay().setCurrent(mainMenu);
                } else {
                    BuddyLocator2.newSearch = false;
                    
                    // The "Guess service URL" check box sets autoStart: without it, the user picks
                    // a service for the chosen device in a second list; with it, the chooser's own
                    // URL is used directly.
                    if (getSettings().isAutoStart() == false) {
                        // The device is read from the chooser by calling getSelected with null and
                        // is kept until showServiceList passes it to the service screen.
                        pendingService = chooser.getSelected(null);
                        showServiceList();
                    } else {
                        deviceList = null;
                        connectDevice(chooser.getUrl());
                        getDisplay().setCurrent(mainMenu);
                    }
                }
            } else if (command == cancelCommand) {
                // Cancelling the search also sets the status back to offline, so the main menu's
                // first row shows offline again.
                setStatus(0);
                BuddyLocator2.newSearch = false;
                chooser.cancelSearch();
                getDisplay().setCurrent(mainMenu);
            }
        } else if (displayable == serviceList) {
            
            ServiceChooser chooser = (ServiceChooser) displayable;
            if (command == selectCommand) {
                
                String name = serviceList.getString(serviceList.getSelectedIndex());
                chooser.cancelSearch();
                log.info("Selected service [" + name + "].");
                
                // "New search" rebuilds the service screen for the same pendingService; any other
                // row connects and returns to the main menu.
                if ("New search".equals(name) == false) {
                    String url = chooser.getUrl();
                    // A null URL skips the connection, but the user is still taken back to the
                    // main menu.
                    if (url != null) {
                        connectDevice(url);
                    }
                    getDisplay().setCurrent(mainMenu);
                } else {
                    showServiceList();
                }
            } else if (command == cancelCommand) {
                setStatus(0);
                chooser.cancelSearch();
                // showServiceList has set deviceList to null, so this builds a new device list and
                // search instead of showing the old one.
                showDeviceList();
            }
        } else if (displayable == locationList) {
            if (command == backCommand) {
                getDisplay().setCurrent(mainMenu);
                
            } else if (command == List.SELECT_COMMAND) {
                if (locationList == null) {
                    locationList = new List("Location", Choice.IMPLICIT, new String[]{"N/A"}, new Image[]{null});
                    locationList.addCommand(backCommand);
                    locationList.setCommandListener(this);
                    locationList.setSelectedFlags(new boolean[]{false});
                }
                switch (locationList.getSelectedIndex()) {
                case 0:
                    break;
                }
            }
        } else if (displayable == buddyList) {
            if (command == selectCommand) {
                // getSelectedIndex is -1 on an empty list, so choosing with no buddies does
                // nothing.
                if (buddyList.getSelectedIndex() > -1) {
                    getDisplay().setCurrent(showBuddyDetails(buddyList.getSelectedIndex()));
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(getBuddyListMenu());
            }
        } else if (displayable == buddyDetails) {
            if (command == optionsCommand) {
                getDisplay().setCurrent(getBuddyOptions());
            } else if (command == backCommand) {
                // Cleared so that a later showBuddyDetails(-1), for example from refreshBuddyList,
                // does not show a buddy the user has left.
                selectedBuddy = null;
                getDisplay().setCurrent(getBuddyList());
            }
        } else if (displayable == buddyOptions) {
            if (command == selectCommand) {
                switch (getBuddyOptions().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(showMap(selectedBuddy));
                    break;
                case 1:
                    // After removal both the selection and the cached list are dropped, so
                    // getBuddyList rebuilds the list from the subclass's new getBuddies result.
                    removeBuddy(selectedBuddy);
                    selectedBuddy = null;
                    buddyList = null;
                    getDisplay().setCurrent(getBuddyList());
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(showBuddyDetails(-1));
            }
        } else if (displayable == emailBox) {
            if (command == okCommand) {
                String email = emailBox.getString();
                // Both null and the empty string are refused; for any other input the address is
                // stored lowercased, the box is cleared for the next entry, and the cached buddy
                // list is dropped so it will include the new buddy.
                if (email != null && "".equals(email) == false) {
                    buddyList = null;
                    emailBox.setString("");
                    addBuddy(email.toLowerCase());
                } else {
                    // Delayed, so that the alert is queued behind the add-buddy menu set just
                    // below and returns there when dismissed.
                    showAlert("Invalid username", "Username cannot be empty.", AlertType.ERROR, true);
                }
            }
            // Reached for every command on this box, so both OK and Cancel end on the add-buddy
            // menu.
            getDisplay().setCurrent(getAddBuddyMenu());
        } else if (displayable == addBuddyMenu) {
            if (command == selectCommand) {
                
                switch (getAddBuddyMenu().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(getEmailBox());
                    break;
                case 1:
                    getDisplay().setCurrent(getPhoneBook());
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(getBuddyListMenu());
            }
        } else if (displayable == landmarkOptions) {
            if (command == selectCommand) {
                
                switch (getLandmarkOptions().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(showMap(null));
                    break;
                case 1:
                    getDisplay().setCurrent(getLandmarkList());
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(getLandmarkDetails());
            }
        } else if (displayable == landmarkMenu) {
            if (command == selectCommand) {
                
                switch (getLandmarkMenu().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(getLandmarkList());
                    break;
                case 1:
                    getDisplay().setCurrent(getLandmarkFields());
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(mainMenu);
            }
        } else if (displayable == landmarkList) {
            if (command == selectCommand) {
                
                switch (getLandmarkList().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(getLandmarkDetails());
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(getLandmarkMenu());
            }
        } else if (displayable == landmarkFields) {
            if (command == selectCommand) {
                
                switch (getLandmarkFields().getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(getNameBox());
                    break;
                case 1:
                    getDisplay().setCurrent(getNameBox());
                    break;
                case 2:
                    getDisplay().setCurrent(getNameBox());
                    break;
                }
            } else if (command == cancelCommand) {
                // Ignore
            }
        } else if (displayable == toolsMenu) {
            if (command == selectCommand) {
                
                switch (getToolsMenu().getSelectedIndex()) {
                case 0:
                    // Built anew each time from the current settings, so the form always reflects
                    // them; commandAction reads it back through the settingsForm field.
                    settingsForm = new Form("Settings");
                    ChoiceGroup choiceGroup = new ChoiceGroup("Location method", Choice.EXCLUSIVE);
                    boolean gpsSupported = false;
                    
                    // Entries are appended only for what the device offers, so their indexes vary;
                    // the OK handler therefore picks the mode by label text, not by index.
                    if (System.getProperty("microedition.location.version") != null) {
                        choiceGroup.setSelectedIndex(choiceGroup.append("Location API (JSR 179)", null),
                                getSettings().getProviderMode() == 1);
                        gpsSupported = true;
                    }
                    
                    if (BuddyLocator2.hasBluetooth()) {
                        choiceGroup.setSelectedIndex(choiceGroup.append("Bluetooth (JSR 82)", null),
                                getSettings().getProviderMode() == 2);
                        gpsSupported = true;
                    }
                    // Selected when the stored mode is 0 or when neither location source exists.
                    // Example: with no location API and no Bluetooth this is the group's only
                    // entry, and it is selected.
                    choiceGroup.setSelectedIndex(choiceGroup.append("Simulation (no GPS)", null),
                            getSettings().getProviderMode() == 0 || !gpsSupported);
                    settingsForm.append(choiceGroup);
                    
                    // This group is appended only with Bluetooth, so it sits at form index 1; the
                    // OK handler tests hasBluetooth again before reading index 1, and the two
                    // tests must stay in step.
                    if (BuddyLocator2.hasBluetooth()) {
                        ChoiceGroup btSettings = new ChoiceGroup("Bluetooth", Choice.MULTIPLE);
                        btSettings.setSelectedIndex(btSettings.append("Guess service URL", null), getSettings().isAutoStart());
                        btSettings.setSelectedIndex(btSettings.append("Reconnect on EOF", null), getSettings().isKeepAlive());
                        settingsForm.append(btSettings);
                    }
                    
                    settingsForm.addCommand(okCommand);
                    settingsForm.addCommand(cancelCommand);
                    settingsForm.setCommandListener(this);
                    getDisplay().setCurrent(settingsForm);
                    break;
                case 1:
                    getDisplay().setCurrent(getLogForm());
                    break;
                case 2:
                    Canvas canvas = new ChartCanvas(true);
                    canvas.addCommand(subBackCommand);
                    canvas.setCommandListener(this);
                    getDisplay().setCurrent(canvas);
                    break;
                case 3:
                    Form mem = new Form("Memory/net usage");
                    Runtime runtime = Runtime.getRuntime();
                    // The free memory is read before and after a garbage collection, so the two
                    // rows show how much was reclaimable; the call may take noticeable time on a
                    // device.
                    long freeBefore = runtime.freeMemory();
                    System.gc();
                    long freeAfter = runtime.freeMemory();
                    long totalMemory = runtime.totalMemory();
                    
                    mem.append(new StringItem("Free memory before gc", SizeFormatter.format(freeBefore)));
                    mem.append(new StringItem("Free memory after gc", SizeFormatter.format(freeAfter)));
                    mem.append(new StringItem("Totally memory", SizeFormatter.format(totalMemory)));
                    {
                        int netUsage = BuddyLocator2.netUsage;
                        String netMemory = null;
                        // The thresholds use strict greater-than and integer division. Examples:
                        // 15,000,000 bytes gives 15000000/1024/1024 = 14 MB; 20,000 bytes gives 19
                        // KB; exactly 10,240 bytes is not above 10*1024 and prints as "10240 B".
                        if (netUsage > 10 * 1024 * 1024) {
                            netMemory = (netUsage / 1024 / 1024) + " MB";
                        } else if (netUsage > 10 * 1024) {
                            netMemory = (netUsage / 1024) + " KB";
                        } else {
                            netMemory = netUsage + " B";
                        }
                        mem.append(new StringItem("Approx. net usage", netMemory));
                    }
                    mem.addCommand(subBackCommand);
                    mem.setCommandListener(this);
                    getDisplay().setCurrent(mem);
                    break;
                case 4:
                    Form help = new Form("Help");
                    StringItem item = new StringItem("Registration", "You have to register at\nhttp://java.developer.example/gps/\nbefore you can use the mode 'Friends'.");
                    // Every help and about item gets a small font and newline layout, so each
                    // label starts on its own line.
                    item.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    help.append(item);
                    item = new StringItem("Setup", "Enter your registered e-mail and password in 'Your details' and you're ready to go.");
                    item.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    help.append(item);
                    item = new StringItem("Add buddies", "In 'Buddy list' you can add new buddies by entering their e-mail address.");
                    item.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    help.append(item);
                    item = new StringItem("Map navigation", "1 - Zoom out\n3 - Zoom in\n5 - Switch between satellite and map\n0 - Change map provider\nSoft key - Menu");
                    item.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    help.append(item);
                    item = new StringItem("More information", "Visit http://developer.example for more help on BuddyLocator.");
                    item.setFont(Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    help.append(item);
                    help.addCommand(subBackCommand);
                    help.setCommandListener(this);
                    getDisplay().setCurrent(help);
                    break;
                case 5:
                    Form about = new Form("About BuddyLocator");
                    item = new StringItem("BuddyLocator 2", "");
                    item.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    about.append(item);
                    item = new StringItem("Version", "2.0.01");
                    item.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    about.append(item);
                    item = new StringItem("Vendor", "John Doe");
                    item.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    about.append(item);
                    item = new StringItem("More information", "http://java.developer.example/gps" + "\n\n ");
                    item.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    about.append(item);
                    item = new StringItem("Maps", "Maps are served by J2MEMap\n(http://j2memap.8motions.com/).");
                    item.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
                    item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                    about.append(item);
                    about.addCommand(subBackCommand);
                    about.setCommandListener(this);
                    getDisplay().setCurrent(about);
                    break;
                }
            } else if (command == backCommand) {
                getDisplay().setCurrent(mainMenu);
            }
        } else if (displayable == mainMenu) {
            if (command == selectCommand) {
                
                switch (mainMenu.getSelectedIndex()) {
                case 0:
                    getDisplay().setCurrent(getStatusList());
                    break;
                // Row 1 only shows the position and has no action.
                case 1:
                    break;
                case 2:
                    getDisplay().setCurrent(getBuddyListMenu());
                    break;
                case 3:
                    // Built anew from the settings each time; the OK handler reads the fields back
                    // by position 0 to 4, so changing the order of these appends needs the same
                    // change there.
                    detailsForm = new Form("Your details");
                    // TextField throws IllegalArgumentException when its initial text is longer
                    // than the maximum size, so a stored nickname over 64 characters or an e-mail
                    // over 255 would make this fail.
                    detailsForm.append(new TextField("Nickname", getSettings().getNick(), 64, TextField.ANY));
                    detailsForm.append(new TextField("Mood", getSettings().getInfo(), 64, TextField.ANY));
                    detailsForm.append(new TextField("Location", getSettings().getDescription(), 64, TextField.ANY));
                    detailsForm.append(new TextField("E-mail", getSettings().getName(), 255, TextField.EMAILADDR));
                    detailsForm.append(new TextField("Password", getSettings().getPassword(), 255, TextField.PASSWORD));
                    detailsForm.setCommandListener(this);
                    detailsForm.addCommand(okCommand);
                    detailsForm.addCommand(cancelCommand);
                    getDisplay().setCurrent(detailsForm);
                    break;
                case 4:
                    getDisplay().setCurrent(showMap(null));
                    break;
                case 5:
                    getDisplay().setCurrent(getToolsMenu());
                    break;
                case 6:
                    exit();
                    break;
                }
            }
        } else if (displayable == phoneBook) {
            if (command == cancelCommand) {
                getDisplay().setCurrent(getAddBuddyMenu());
            } else if (command == okCommand) {
                getDisplay().setCurrent(getAddBuddyMenu());
            }
        } else if (displayable == detailsForm) {
            if (command == cancelCommand) {
                // Do nothing
            } else if (command == okCommand) {
                // Copies the fields in the same order they were appended and then persists them;
                // Cancel skips both steps and still returns to the main menu.
                getSettings().setNick(((TextField) detailsForm.get(0)).getString());
                getSettings().setInfo(((TextField) detailsForm.get(1)).getString());
                getSettings().setDescription(((TextField) detailsForm.get(2)).getString());
                getSettings().setName(((TextField) detailsForm.get(3)).getString());
                getSettings().setPassword(((TextField) detailsForm.get(4)).getString());
                saveSettings();
            }
            getDisplay().setCurrent(mainMenu);
        } else if (displayable == settingsForm) {
            if (command == cancelCommand) {
                // Do nothing
            } else if (command == okCommand) {
                // Index 0 is always the location-method group because it is appended first when
                // the form is built.
                ChoiceGroup choiceGroup = (ChoiceGroup) settingsForm.get(0);
                
                int index = choiceGroup.getSelectedIndex();
                if (index != -1) {
                    String name = choiceGroup.getString(index);
                    if ("Location API (JSR 179)".equals(name)) {
                        getSettings().setProviderMode(1);
                    } else if ("Bluetooth (JSR 82)".equals(name)) {
                        getSettings().setProviderMode(2);
                    } else {
                        getSettings().setProviderMode(0);
                    }
                }
                
                // Both Cancel and OK return to the tools menu; only OK writes the choices into the
                // settings object.
                if (BuddyLocator2.hasBluetooth()) {
                    ChoiceGroup btSettings = (ChoiceGroup) settingsForm.get(1);
                    getSettings().setAutoStart(btSettings.isSelected(0));
                    getSettings().setKeepAlive(btSettings.isSelected(1));
                }
            }
            getDisplay().setCurrent(getToolsMenu());
        } else if (displayable == logForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(getToolsMenu());
            } else if (command == updateCommand) {
                // Logging first and then rebuilding means the refreshed form already includes this
                // "Log refreshed." entry.
                log.info("Log refreshed.");
                getDisplay().setCurrent(getLogForm());
            } else if (command == submitOnlineCommand) {
                // The log screen stays current; what happens to the upload is left to the
                // subclass.
                uploadLog();
            }
        } else if (displayable == landmarkDetails) {
            if (command == backCommand) {
                getDisplay().setCurrent(getLandmarkList());
            } else if (command == selectCommand) {
                switch (getLandmarkDetails().getSelectedIndex()) {
                case 0:
                }
            } else if (command == optionsCommand) {
                getDisplay().setCurrent(getLandmarkOptions());
            }
        } else if (displayable == nameBox) {
            if (command == cancelCommand) {
                getDisplay().setCurrent(getLandmarkFields());
                return;
            } else if (command == okCommand) {
                getDisplay().setCurrent(getLandmarkFields());
            }
        } else if (displayable == mapCanvas) {
            if (command == backCommand) {
                getDisplay().setCurrent(mainMenu);
                // Dropping the field stops updateLocationStatus and refreshBuddyList from pushing
                // data into a map that is no longer shown.
                mapCanvas = null;
            }
        }
    }
    
    /**
     * Called when the user picks the last main menu row; ending the MIDlet is left to the
     * subclass.
     */
    protected abstract void exit();
    
    /**
     * Used throughout without a null check, apart from showMainMenu, so the subclass should return
     * a settings object before other screens are opened.
     */
    protected abstract Settings getSettings();
    
    /**
     * The array index matches the buddy list row index as used by showBuddyDetails, and
     * getBuddyList skips null entries.
     */
    protected abstract Buddy[] getBuddies();
    
    /**
     * Receives the entered address already lowercased and non-empty.
     */
    protected abstract void addBuddy(String buddy);
    
    /**
     * Receives either the stored server URL or a URL taken from a chooser screen.
     */
    protected abstract void connectDevice(String device);
    
    protected abstract void removeBuddy(Buddy buddy);
    
    protected abstract void uploadLog();
    
    protected abstract void saveSettings();
    
    /**
     * The chooser is created by class name, so this class has no static reference to it; any
     * Exception from the lookup or the constructor is caught below.
     */
    private void showDeviceList() {
        try {
            if (deviceList == null) {
                // The object is used as a List here and as a ServiceChooser just after, so the
                // named class must be both.
                deviceList = (List) Class.forName("com.dalvivik.buddylocator2.ui.DeviceList").newInstance();
                deviceList.setSelectCommand(selectCommand);
                deviceList.addCommand(cancelCommand);
                deviceList.setCommandListener(this);
                ((ServiceChooser) deviceList).setGui(this);
            }
            
            getDisplay().setCurrent(deviceList);
        } catch (Exception e) {
            log.error("Constructor of the JSR 82 device list threw an exception:" +
                    "class:" + e.getClass() + "," +
                    "msg:" + e.getMessage());
            Alert alert = new Alert("Failed to get devices", "Bluetooth must be started" +
                    " on this device to discover other units.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // On failure the status goes back to offline and the alert stays up until dismissed,
            // then leads to the main menu.
            setStatus(0);
            getDisplay().setCurrent(alert, mainMenu);
        }
    }
    
    private void showServiceList() {
        try {
            // Returns without changing the screen when no device was picked.
            if (pendingService == null) {
                return;
            }
            
            // The device list is dropped so that cancelling from the service list starts a new
            // device search.
            deviceList = null;
            
            // A fresh service screen is built on every call, which is how "New search" in that
            // list starts over.
            serviceList = (List) Class.forName("com.dalvivik.buddylocator2.ui.ServiceListScreen").newInstance();
            serviceList.setSelectCommand(selectCommand);
            serviceList.addCommand(cancelCommand);
            serviceList.setCommandListener(this);
            ((ServiceChooser) serviceList).getSelected(pendingService);
            ((ServiceChooser) serviceList).setGui(this);
            
            getDisplay().setCurrent(serviceList);
        } catch (Exception e) {
            log.error("Constructor of the JSR 82 service list threw an exception:" +
                    "class:" + e.getClass() + "," +
                    "msg:" + e.getMessage());
            Alert alert = new Alert("Failed to get services", "Bluetooth must be started" +
                    " on this device to discover other units.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            getDisplay().setCurrent(alert, mainMenu);
        }
    }
    
    /**
     * Rewrites only row 0 of the main menu, so showMainMenu must already have built it; a mode
     * other than 0, 1 or 2 leaves the row as it is.
     */
    protected int setStatus(int mode) {
        switch (mode) {
        case 0:
            mainMenu.set(0, localizer.translate("status.offline"), ballGreyImage);
            break;
        case 1:
            mainMenu.set(0, localizer.translate("status.private"), ballBlueImage);
            break;
        case 2:
            mainMenu.set(0, localizer.translate("status.public"), ballGreenImage);
            break;
        }
        // Always -1 here; commandAction treats -1 as a cue to return to the main menu.
        return -1;
    }
    
    /**
     * Returns the display object for the MIDlet.
     */
    public final Display getDisplay() {
        // Looked up on every call rather than stored in a field.
        return Display.getDisplay(this);
    }
    
    private List getStatusList() {
        if (statusList == null) {
            statusList = new List(localizer.translate("status"), Choice.IMPLICIT, new String[]{
                localizer.translate("private"), localizer.translate("public"), localizer.translate("offline")
            }, new Image[]{ballBlueImage, ballGreenImage, ballGreyImage});
            statusList.addCommand(cancelCommand);
            statusList.setCommandListener(this);
            // The list starts with no entry marked, and the chosen row is read only when
            // selectCommand fires.
            statusList.setSelectedFlags(new boolean[]{false, false, false});
            statusList.setSelectCommand(selectCommand);
        }
        return statusList;
    }
    
    private List getBuddyListMenu() {
        if (buddyListMenu == null) {
            buddyListMenu = new List("Buddy list menu", Choice.IMPLICIT, new String[]{
                "Buddy list",
                "Add new buddy"
            }, new Image[]{
                null,
                null
            });
            buddyListMenu.addCommand(backCommand);
            buddyListMenu.setCommandListener(this);
            buddyListMenu.setSelectCommand(selectCommand);
        }
        return buddyListMenu;
    }
    
    /**
     * Cached until something sets buddyList to null; refreshBuddyList, adding and removing a buddy
     * all do so, so the next call rebuilds it from getBuddies.
     */
    private List getBuddyList() {
        if (buddyList == null) {
            buddyList = new List("Buddy list", Choice.IMPLICIT);
            Buddy[] buddies = getBuddies();
            for (int i = 0; i < buddies.length; i++) {
                if (buddies[i] != null) {
                    String name = buddies[i].getNick();
                    // The label falls back from nick to name to a fixed text; an empty nick counts
                    // as missing, but an empty name is shown as it is.
                    if (name == null || "".equals(name)) {
                        name = buddies[i].getName();
                        if (name == null) {
                            name = "Unknown nick";
                        }
                    }
                    // The green icon marks an active buddy, the grey one the rest.
                    buddyList.append(name, (buddies[i].isActive()) ? ballGreenImage : ballGreyImage);
                }
            }
            buddyList.addCommand(backCommand);
            buddyList.setCommandListener(this);
            buddyList.setSelectCommand(selectCommand);
        }
        return buddyList;
    }
    
    /**
     * A buddyId of -1 re-renders the current selectedBuddy; a valid index selects that buddy
     * first. An index at or past the array length selects nothing new.
     */
    private List showBuddyDetails(int buddyId) {
        // Six rows are made up front and filled from the top; optional lines that are missing are
        // skipped, so later lines move up and the remaining rows stay blank.
        buddyDetails = new List("Buddy details", Choice.IMPLICIT, new String[]{"", "", "", "", "", ""}, null);
        
        Buddy buddy = null;
        int index = 0;
        if (buddyId > -1) {
            Buddy[] buddies = getBuddies();
            if (buddies.length > buddyId) {
                buddy = buddies[buddyId];
                selectedBuddy = buddies[buddyId];
            }
        }
        // With a valid index this is the buddy just chosen; with -1 it is the one chosen earlier.
        if (selectedBuddy != null) {
            buddy = selectedBuddy;
        }
        if (buddy != null) {
            
            buddyDetails.setTitle(buddy.getName());
            
            String nick = buddy.getNick();
            if (nick == null || "".equals(nick)) {
                nick = buddy.getName();
            }
            
            // The row counter advances only for lines that are written. Example: a buddy with no
            // mood, no location, NaN accuracy and timestamp -1 fills rows 0 and 1 (nick and
            // position) and leaves four blank rows.
            buddyDetails.set(index++, nick, (buddy.isActive()) ? ballGreenImage : ballGreyImage);
            
            String mood = buddy.getInfo();
            if (mood != null && "".equals(mood) == false) {
                buddyDetails.set(index++, buddy.getInfo(), smileyImage);
            }
            
            String location = buddy.getDescription();
            if (location != null && "".equals(location) == false) {
                buddyDetails.set(index++, buddy.getDescription(), loadImage("/icon_map.png"));
            }
            
            buddyDetails.set(index++, CoordinateFormat.formatPosition(buddy.getLongitude(), buddy.getLatitude()), satelliteImage);
            
            if (Double.isNaN(buddy.getAccuracy()) == false) {
                double accuracy = buddy.getAccuracy();
                // Above 1000 meters the value is shown in kilometers. Example: 2500 becomes
                // 2500/1000 = 2.5, passed to roundToTenths with "kilometers"; exactly 1000 stays
                // in meters.
                String accuracyStr = Double.isNaN(accuracy) ? "N/A" : ((accuracy > 1000 ? (CoordinateFormat.roundToTenths(accuracy / 1000d) + " kilometers") :
                        CoordinateFormat.roundToTenths(accuracy) + " meters"));
                buddyDetails.set(index++, accuracyStr, loadImage("/icon_accuracy.png"));
            }
            
            // A timestamp of -1 means there is none, and the date row is left out.
            if (buddy.getTimestamp() != -1) {
                buddyDetails.set(index++, DateFormatter.formatTimestamp(buddy.getTimestamp()), loadImage("/icon_calendar.png"));
            }
            
            // The commands are only attached when a buddy was found; otherwise the list keeps its
            // blank rows and no commands.
            buddyDetails.addCommand(optionsCommand);
            buddyDetails.addCommand(backCommand);
            buddyDetails.setCommandListener(this);
        }
        
        return buddyDetails;
    }
    
    /**
     * Row 0 opens the map for the selected buddy and row 1 removes it; the indexes match the
     * switch in commandAction.
     */
    private List getBuddyOptions() {
        if (buddyOptions == null) {
            buddyOptions = new List("Options", Choice.IMPLICIT, new String[]{
                "See map",
                "Remove"
            }, new Image[]{
                loadImage("/icon_map.png"),
                loadImage("/icon_exit.png")
            });
            buddyOptions.addCommand(backCommand);
            buddyOptions.setCommandListener(this);
            buddyOptions.setSelectCommand(selectCommand);
        }
        return buddyOptions;
    }
    
    /**
     * A new map is built and started on every call; a null buddy opens the general map, and the
     * result is stored in mapCanvas so that later updates reach it.
     */
    private AuthChecker showMap(Buddy buddy) {
        mapCanvas = new MapScreen(getSettings(), buddy, getBuddies(), smileyImage);
        // The map is started before it gets its commands and before the caller makes it current.
        mapCanvas.start();
        mapCanvas.addCommand(backCommand);
        mapCanvas.setCommandListener(this);
        
        return mapCanvas;
    }
    
    /**
     * Only the e-mail row exists, so only index 0 of the switch in commandAction can be picked
     * from this menu.
     */
    private List getAddBuddyMenu() {
        if (addBuddyMenu == null) {
            addBuddyMenu = new List("Add new buddy", Choice.IMPLICIT, new String[]{
                "Enter e-mail",
            }, new Image[]{
                null,
            });
            addBuddyMenu.addCommand(backCommand);
            addBuddyMenu.setCommandListener(this);
            addBuddyMenu.setSelectCommand(selectCommand);
        }
        return addBuddyMenu;
    }
    
    private List getLandmarkMenu() {
        if (landmarkMenu == null) {
            landmarkMenu = new List(null, Choice.IMPLICIT, new String[]{"Landmark list", "Add new landmark"}, new Image[]{null, null});
            landmarkMenu.addCommand(backCommand);
            landmarkMenu.setCommandListener(this);
            landmarkMenu.setSelectedFlags(new boolean[]{false, false});
            landmarkMenu.setSelectCommand(selectCommand);
        }
        return landmarkMenu;
    }
    
    private List getLandmarkList() {
        if (landmarkList == null) {
            landmarkList = new List(null, Choice.IMPLICIT, new String[]{"Hjemme"}, new Image[]{null});
            landmarkList.addCommand(backCommand);
            landmarkList.setCommandListener(this);
            landmarkList.setSelectedFlags(new boolean[]{false});
            landmarkList.setSelectCommand(selectCommand);
        }
        return landmarkList;
    }
    
    private List getLandmarkDetails() {
        if (landmarkDetails == null) {
            landmarkDetails = new List("Landmark details", Choice.IMPLICIT, new String[]{"Name"}, new Image[]{null});
            landmarkDetails.addCommand(backCommand);
            landmarkDetails.addCommand(optionsCommand);
            landmarkDetails.setCommandListener(this);
            landmarkDetails.setSelectedFlags(new boolean[]{false});
            landmarkDetails.setSelectCommand(selectCommand);
        }
        return landmarkDetails;
    }
    
    private List getLandmarkOptions() {
        if (landmarkOptions == null) {
            landmarkOptions = new List("Options", Choice.IMPLICIT, new String[]{
                "See map",
                "Delete"
            }, new Image[]{
                null,
                null
            });
            landmarkOptions.addCommand(backCommand);
            landmarkOptions.setCommandListener(this);
            landmarkOptions.setSelectedFlags(new boolean[]{false, false});
            landmarkOptions.setSelectCommand(selectCommand);
        }
        return landmarkOptions;
    }
    
    private Displayable getEmailBox() {
        if (emailBox == null) {
            // Limited to 120 characters with e-mail input constraints.
            emailBox = new TextBox("E-mail", null, 120, TextField.EMAILADDR);
            emailBox.addCommand(okCommand);
            emailBox.addCommand(cancelCommand);
            emailBox.setCommandListener(this);
        }
        return emailBox;
    }
    
    private List getPhoneBook() {
        if (phoneBook == null) {
            // Starts empty; in commandAction both of its commands return to the add-buddy menu.
            phoneBook = new List("Phone book", Choice.IMPLICIT, new String[]{}, new Image[]{});
            phoneBook.addCommand(cancelCommand);
            phoneBook.addCommand(okCommand);
            phoneBook.setCommandListener(this);
            phoneBook.setSelectedFlags(new boolean[]{});
        }
        return phoneBook;
    }
    
    private List getLandmarkFields() {
        if (landmarkFields == null) {
            // All three rows open the same shared text box.
            landmarkFields = new List(null, Choice.IMPLICIT, new String[]{"Name", "Latitude", "Alltitude"}, new Image[]{null, null, null});
            landmarkFields.addCommand(cancelCommand);
            landmarkFields.setCommandListener(this);
            landmarkFields.setSelectedFlags(new boolean[]{false, false, false});
            landmarkFields.setSelectCommand(selectCommand);
        }
        return landmarkFields;
    }
    
    private TextBox getNameBox() {
        if (nameBox == null) {
            nameBox = new TextBox(null, null, 120, TextField.ANY);
            nameBox.addCommand(cancelCommand);
            nameBox.addCommand(okCommand);
            nameBox.setCommandListener(this);
        }
        return nameBox;
    }
    
    private List getToolsMenu() {
        if (toolsMenu == null) {
            // The row order here must match the tools switch in commandAction: 0 settings, 1 log,
            // 2 chart, 3 memory, 4 help, 5 about.
            toolsMenu = new List(localizer.translate("tools"), Choice.IMPLICIT, new String[]{
                localizer.translate("settings"),
                localizer.translate("application_log"),
                localizer.translate("nmea_data"),
                localizer.translate("memory_net_usage"),
                localizer.translate("help"),
                localizer.translate("about")
            }, null);
            toolsMenu.addCommand(backCommand);
            toolsMenu.setCommandListener(this);
            toolsMenu.setSelectCommand(selectCommand);
        }
        return toolsMenu;
    }
    
    /**
     * A new form is built on each call, so calling it again shows the latest history; the field is
     * updated so that commandAction can match the new form.
     */
    private Form getLogForm() {
        logForm = new Form("Log");
        // The local array shadows the static logger, which is why the logger is reached as
        // this.log.
        String[] log = this.log.getHistory();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < log.length; i++) {
            StringItem item = new StringItem(null, log[i] + "\n");
            item.setFont(font);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            logForm.append(item);
        }
        logForm.addCommand(updateCommand);
        logForm.addCommand(submitOnlineCommand);
        logForm.addCommand(backCommand);
        logForm.setCommandListener(this);
        return logForm;
    }
    
    /**
     * An alert of this kind stays until the user dismisses it; without delay it is shown at once
     * over whatever is current.
     */
    public final void showAlert(String header, String message, AlertType alertType, boolean delayed) {
        final Alert alert = new Alert(header, message, null, alertType);
        alert.setTimeout(Alert.FOREVER);
        if (delayed) {
            // Shown over the screen that the caller sets next (the splash, the menu it returns to):
            // a command holds this MIDlet's lock until it has queued that screen, and the alert
            // is queued behind it.
            getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (BuddyLocatorGUI.this) {
                        getDisplay().callSerially(new Runnable() {
                            public void run() {
                                showAlert(alert);
                            }
                        });
                    }
                }
            });
            return;
        }
        // The immediate path does not wait for the lock, so it shows over the screen that is
        // current at the moment of the call.
        showAlert(alert);
    }

    /**
     * Called directly or from the display's serial queue.
     */
    private void showAlert(Alert alert) {
        // An alert returns to the screen under it, never to another alert: two alerts would lead to each other.
        if (getDisplay().getCurrent() instanceof Alert == false) {
            alertNext = getDisplay().getCurrent();
        }
        getDisplay().setCurrent(alert, alertNext);
    }
    
    /**
     * Returns null instead of throwing when the resource cannot be read, after logging the
     * failure, so callers must accept a missing image.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
            log.debug("Image [" + path + "] created.");
        } catch (java.io.IOException e) {
            log.logException("IOException while loading image [" + path + "].", e);
        }
        return image;
    }
    
    /**
     * Rewrites row 1 of the main menu, so showMainMenu must have run first. Without accuracy the
     * position is wrapped in parentheses and shown with the satellite-off icon.
     */
    public final void updateLocationStatus(boolean hasAccuracy) {
        if (hasAccuracy) {
            mainMenu.set(1, CoordinateFormat.formatPosition(getSettings().getLongitude(), getSettings().getLatitude()), satelliteImage);
        } else {
            mainMenu.set(1, "(" + CoordinateFormat.formatPosition(getSettings().getLongitude(), getSettings().getLatitude()) + ")", satelliteOffImage);
        }
        // The map only follows the position while it is open; it is null after the user leaves it.
        if (mapCanvas != null) {
            mapCanvas.setSelfPosition(getSettings().getLongitude(), getSettings().getLatitude());
        }
    }
    
    /**
     * The cached list is always dropped, so the next visit rebuilds it from getBuddies.
     */
    public final void refreshBuddyList() {
        // Only the screen on display is rebuilt at once: the list, or the details of the selected
        // buddy through showBuddyDetails(-1).
        Displayable displayable = getDisplay().getCurrent();
        if (displayable == buddyList) {
            buddyList = null;
            getDisplay().setCurrent(getBuddyList());
        } else if (displayable == buddyDetails) {
            buddyList = null;
            getDisplay().setCurrent(showBuddyDetails(-1));
        } else {
            buddyList = null;
        }
        // An open map is given the whole new buddy array.
        if (mapCanvas != null) {
            mapCanvas.setBuddies(getBuddies());
        }
    }
    
    /**
     * Shows the main menu directly.
     */
    public final void showWelcome() {
        showMainMenu();
    }
}
