/*
 * Keeps seven IMS connection settings as the records of one record store named IMSTicketsSetting.
 * loadSetting seeds hard-coded defaults into an empty store and returns all seven as strings;
 * saveSetting replaces the whole store with new values. Both methods open the shared store field
 * and close it before returning, and both rely on the same record order.
 */
package com.ericsson;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RMSProcess {

  private RecordStore store;

  private final String DOMAINURI = "sip:operator.example";

  private final String OUTBONDPROXYURI = "sip:192.168.0.1:5081";

  private final String PUBLICUSERID = "sip:bob@operator.example";

  private final String REALM = "operator.example";

  private final String PRIVATEUSERID = "bob@operator.example";

  private final String PASSWORD = "bob";

  private final String REMOTEAS = "tickets.operator.example";

  public RMSProcess() {
  }

  public String[] loadSetting() {

    // Entries stay null when opening or reading fails, because the exception is only printed.
    String[] setting = new String[7];

    try {
      store = RecordStore.openRecordStore("IMSTicketsSetting", true);

      // Defaults are written only into an empty store, in the order that fixes which array index
      // holds which setting.
      if (store.getNumRecords() == 0) {
        byte[] domainURI = DOMAINURI.getBytes();
        byte[] outboundProxyURI = OUTBONDPROXYURI.getBytes();
        byte[] publicUserId = PUBLICUSERID.getBytes();
        byte[] realm = REALM.getBytes();
        byte[] privateUserId = PRIVATEUSERID.getBytes();
        byte[] password = PASSWORD.getBytes();
        byte[] remoteAS = REMOTEAS.getBytes();

        store.addRecord(domainURI, 0, domainURI.length);
        store.addRecord(outboundProxyURI, 0, outboundProxyURI.length);
        store.addRecord(publicUserId, 0, publicUserId.length);
        store.addRecord(realm, 0, realm.length);
        store.addRecord(privateUserId, 0, privateUserId.length);
        store.addRecord(password, 0, password.length);
        store.addRecord(remoteAS, 0, remoteAS.length);
      }
      for (int i = 0; i < 7; i++) {
        // Records of a newly created store get IDs from 1, so index i reads record i + 1: index 0
        // is the domain URI and index 6 the remote AS.
        setting[i] = new String(store.getRecord(i + 1));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // Runs after a failure above too; an error while closing is printed, not thrown.
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return setting;
  }

  /**
   * Expects at least seven entries; a shorter array or a null entry throws inside the try before
   * the old store is deleted, so the saved settings stay as they were.
   */
  public void saveSetting(String[] setting) {
    try {
      byte[] domainURI = setting[0].getBytes();
      byte[] outboundProxyURI = setting[1].getBytes();
      byte[] publicUserId = setting[2].getBytes();
      byte[] realm = setting[3].getBytes();
      byte[] privateUserId = setting[4].getBytes();
      byte[] password = setting[5].getBytes();
      byte[] remoteAS = setting[6].getBytes();

      try {
        // Deleting rather than overwriting lets the recreated store number its records from 1
        // again, matching the IDs loadSetting reads.
        RecordStore.deleteRecordStore("IMSTicketsSetting");
      } catch (RecordStoreNotFoundException e) {
        // No store yet; the open below creates it.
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
