/*
 * Stores seven connection settings in the MIDP record store "IMSTicketsSetting", one record per
 * value in a fixed order. The order is domain URI, outbound proxy URI, public user ID, realm,
 * private user ID, password and remote AS. loadSetting seeds the store with the built-in defaults
 * on first use and reads the records back by position, while saveSetting rewrites the whole store.
 * Errors are printed and never thrown to the caller.
 */
package com.ericsson;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RMSProcess {
 
    /**
     * Opened and closed within each call; it is not kept open between calls.
     */
    private RecordStore store;
    private final String DOMAINURI = "sip:ims.example";
    private final String OUTBONDPROXYURI = "sip:192.168.0.1:5081";
    private final String PUBLICUSERID = "sip:user@ims.example";
    private final String REALM = "ims.example";
    private final String PRIVATEUSERID = "user@ims.example";
    private final String PASSWORD = "<password>";
    private final String REMOTEAS = "tickets.ims.example";

    public RMSProcess() {
    }
    
    /**
     * Returns seven strings. Any element the read did not reach stays null, for example when the
     * store cannot be opened.
     */
    public String[] loadSetting(){
        String[] setting = new String[7];
        try {
            store = RecordStore.openRecordStore("IMSTicketsSetting", true);
           // An empty store means nothing has been saved yet, so the defaults are added in the
           // same order saveSetting uses.
           if(store.getNumRecords()==0){
               byte []domainURI = DOMAINURI.getBytes();
               byte []outboundProxyURI = OUTBONDPROXYURI.getBytes();
               byte []publicUserId = PUBLICUSERID.getBytes();
               byte []realm = REALM.getBytes();
               byte []privateUserId = PRIVATEUSERID.getBytes();
               byte []password = PASSWORD.getBytes();
               byte []remoteAS = REMOTEAS.getBytes();
               
               store.addRecord(domainURI, 0, domainURI.length);
               store.addRecord(outboundProxyURI, 0, outboundProxyURI.length);
               store.addRecord(publicUserId, 0, publicUserId.length);
               store.addRecord(realm, 0, realm.length);
               store.addRecord(privateUserId, 0, privateUserId.length);
               store.addRecord(password, 0, password.length);
               store.addRecord(remoteAS, 0, remoteAS.length);
           }
           for(int i=0;i<7;i++){
               // Record IDs in a new store start at 1 and rise by one per add, so slot i is stored
               // in record i+1.
               setting[i] = new String(store.getRecord(i+1));
           }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closed in its own try so the store is still closed after a read failure. If opening
        // failed, store may be null, and the resulting exception is only printed.
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return setting;
    }
    
    /**
     * Expects at least seven non-null entries, indexed the same way loadSetting returns them.
     */
    public void saveSetting(String[] setting){
        try {
            // All conversions happen before the delete, so a short array or a null entry throws
            // while the old settings still exist.
            byte []domainURI = setting[0].getBytes();
            byte []outboundProxyURI = setting[1].getBytes();
            byte []publicUserId = setting[2].getBytes();
            byte []realm = setting[3].getBytes();
            byte []privateUserId = setting[4].getBytes();
            byte []password = setting[5].getBytes();
            byte []remoteAS = setting[6].getBytes();
            try {
                // Deleting and recreating the store resets the record IDs, so the seven adds land
                // on IDs 1 to 7 again, as loadSetting expects.
                RecordStore.deleteRecordStore("IMSTicketsSetting");
            } catch (RecordStoreNotFoundException e) {
                // nothing stored yet
            }
            store = RecordStore.openRecordStore("IMSTicketsSetting", true);
            
            store.addRecord(domainURI, 0, domainURI.length);
            store.addRecord(outboundProxyURI, 0, outboundProxyURI.length);
            store.addRecord(publicUserId, 0, publicUserId.length);
            store.addRecord(realm, 0, realm.length);
            store.addRecord(privateUserId, 0, privateUserId.length);
            store.addRecord(password, 0, password.length);
            store.addRecord(remoteAS, 0, remoteAS.length);
        } catch (Exception e) {
           e.printStackTrace();
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
