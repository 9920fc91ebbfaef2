/*
 * Finds IPP printers on the local network through mDNS and reports changes to one listener as
 * lists of Printer objects. A single shared instance wraps one MdnsDiscovery for "_ipp._tcp".
 * start stores the listener, starts mDNS and takes the multicast lock, and stop undoes all of this
 * and forgets the last snapshot. Each snapshot from onServicesChanged is compared with the
 * previous one by key. The first snapshot is reported wholly as added, and later ones report keys
 * found only in the old snapshot as removed and keys only in the new one as added.
 */
package com.pelrinex.android.view.printer.wifi.discovery;

import android.content.Context;
import android.util.Log;

import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.NetworkUtils;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * PrinterDiscovery Class is primarily responsible for discover
 * Wifi Printer On Local Area Network based on MDNS.
 *
 * Given we have Printer Listener interface on which we report
 * back added/deleted Printers to consumer
 */
public class PrinterDiscovery implements MdnsDiscovery.Listener {

    private MdnsDiscovery mdns;
    
    /**
     * Made on the first getInstance call; later calls return it and ignore their context.
     */
    private static PrinterDiscovery instance;

    /**
     * Null while stopped, and callbacks then skip reporting but still record the snapshot.
     */
    private PrinterListener listener;
    
    /**
     * Previous snapshot keyed by service name, or null before the first callback and after stop.
     */
    private Map<String, MdnsServices.ServiceEntry> services;
    
    private PrinterDiscovery(Context context) {

        // This call will return handle to MDNSDiscovery object
    	mdns = new MdnsDiscovery(context, "_ipp._tcp", this, 5000);

    }

    /**
     * Returns an instance of the PrinterDiscovery
     * @param context
     * @return PrinterDiscovery instance
     */
    public static PrinterDiscovery getInstance(Context context) {
    	if(instance == null){
    		instance = new PrinterDiscovery(context);
    	}
		return instance;
    }
    
    /**
     * PrinterDiscovery Stops monitoring MDNS for discovered printers
     */
    public void stop() {
        mdns.stop();
        // Clearing the snapshot makes the next callback after start report every printer as added
        // again.
        services = null;
        listener = null;
        NetworkUtils.releaseMulticastLock();
    }

    /**
     * PrinterDiscovery Start monitoring MDNS for discovered printers
     * @param listener - Listener that passes on information to the consumers
     */
    public void start(final PrinterListener listener) {
    	this.listener = listener;
    	mdns.start();
    	NetworkUtils.acquireMulticastLock();
    }

    @Override
    public void onServicesChanged(Map<String, MdnsServices.ServiceEntry> services) {
        
    	logServices(services);
    	// With no earlier snapshot, nothing can be removed, so every entry is reported as added.
    	if(this.services == null){
    		if(listener!=null){
    			listener.onPrintersAdded(toPrinters(services));
    		}
    	}else{
    		// Entries whose key exists in both maps but whose records changed fall in neither list
    		// below, so a printer that changes IP is not reported.
    		MapDifference<String, MdnsServices.ServiceEntry> difference = Maps.difference(this.services, services);
    		Map<String, MdnsServices.ServiceEntry> deletedPrinters = difference.entriesOnlyOnLeft();
    		LogUtils.log(Log.DEBUG, "onServicesChanged", "Deleted Printers : "+deletedPrinters.toString());
    		if(listener!=null){
    			// Removals are reported before additions, and the listener is called even when a
    			// list is empty.
    			listener.onPrintersRemoved(toPrinters(deletedPrinters));
    		}
    		
    		Map<String, MdnsServices.ServiceEntry> addedPrinters = difference.entriesOnlyOnRight();
    		LogUtils.log(Log.DEBUG, "onServicesChanged", "Added Printers : "+addedPrinters.toString());
    		if(listener!=null){
    			listener.onPrintersAdded(toPrinters(addedPrinters));
    		}
    	} 
    	// Copied so that later changes to the caller's map cannot alter the stored snapshot.
    	this.services = new HashMap<String, MdnsServices.ServiceEntry>(services);
    }
    
    private ArrayList<Printer> toPrinters(Map<String, MdnsServices.ServiceEntry> services){
    	ArrayList<Printer> printers = new ArrayList<Printer>();
    	for (Map.Entry<String, MdnsServices.ServiceEntry> entry : services.entrySet()) {
    		// The display name is the key up to its first dot, e.g. "Office Laser._ipp._tcp.local"
    		// gives "Office Laser".
    		String name = extractServiceName(entry.getKey());
    		String ipAdress = entry.getValue().ipRecord.address;
    		
    		Printer printer = new Printer();
    		printer.setDeviceStatus(3);
        	printer.setPrintTargetType(ConnectionType.WIFI);
        	printer.setIpAddress(ipAdress);
        	printer.setDisplayName(name);
        	printer.setSupportedPrinterUri(getResourcePath(entry.getValue()));
        	printers.add(printer);
    	}
    	return printers;
    }
    
    
    /**
     * Returns the TXT attribute "rp" (exact, case-sensitive match, null keys skipped) as the
     * printer's resource path, or "ipp/print" when it is absent.
     */
    public static String getResourcePath(MdnsServices.ServiceEntry entry){
    	Map<String, String> txtRecordMap = entry.txtRecord.attributes;
    	for (String key : txtRecordMap.keySet()) {
    		if(key!=null && key.equals("rp")){
    			return txtRecordMap.get(key);
    		}
    	}
    	return "ipp/print";
    }
    
    private void logServices(Map<String, MdnsServices.ServiceEntry> services){
    	for (Map.Entry<String, MdnsServices.ServiceEntry> entry : services.entrySet()) {
    		LogUtils.log(Log.DEBUG, "MDNSSD", "onServicesChanged : Key : "
                    + entry.getKey());
            LogUtils.log(Log.DEBUG, "MDNSSD", "onServicesChanged : Result - A - IP Address : "
                    + entry.getValue().ipRecord.address);
            LogUtils.log(Log.DEBUG, "MDNSSD", "onServicesChanged : Result - SRV - Target : "
                    + entry.getValue().srvRecord.target);
            LogUtils.log(Log.DEBUG, "MDNSSD", "onServicesChanged : Result - SRV - Port : "
                    + entry.getValue().srvRecord.port);
            LogUtils.log(Log.DEBUG, "MDNSSD", "onServicesChanged : Result - TXT - Dictionary : "
			                + entry.getValue().txtRecord.attributes.toString());
		}
    }
    
    private String extractServiceName(String key){
    	// Blank keys get a placeholder display name instead of being split.
    	if(AppUtils.isBlank(key)){
    		return "Couldn't Find Printer Name";
    	}
        return key.split("\\.")[0];
    }

    /**
     * PrinterListener is listener that pass on discovered printers onto consumers
     */
    public interface PrinterListener {
        /**
         * Receives printers built from entries whose keys left the snapshot; onPrintersAdded
         * receives those whose keys are new.
         */
        void onPrintersRemoved(ArrayList<Printer> printersToDelete);
    	void onPrintersAdded(ArrayList<Printer> printersToAdd);
    }

}
