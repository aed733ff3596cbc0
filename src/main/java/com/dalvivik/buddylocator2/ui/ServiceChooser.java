/*
 * Common contract for choosers: connection URL, GUI for alerts, search cancelling and selection.
 */
package com.dalvivik.buddylocator2.ui;

import com.dalvivik.buddylocator2.BuddyLocatorGUI;

public interface ServiceChooser {

    public String getUrl();

    public void setGui(BuddyLocatorGUI gui);

    public boolean cancelSearch();
    
    public Object getSelected(Object opt);
    
}
