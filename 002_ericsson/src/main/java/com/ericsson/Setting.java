/*
 * Reads and writes "setting.txt" as twelve strings in DataOutput UTF format, in a fixed order. The
 * first five belong to MySqlProcess (domain, port, database name, user, password), the next two to
 * HttpProcess (domain, port) and the last five to EmailProcess (sender, user, password, SMTP host,
 * port). loadSetting passes each value to the static setter of its class, so it must run before
 * any of those classes is used.
 */
package com.ericsson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Setting {

    public void loadSetting(){
        File file = new File("setting.txt");
        // If the file is missing or holds fewer than twelve entries, the exception is discarded.
        // Setters already called keep their new values and the rest stay unchanged.
        try (FileInputStream in = new FileInputStream(file);
             DataInputStream din = new DataInputStream(in)) {
            MySqlProcess.setDOMAIN(din.readUTF());
            MySqlProcess.setPORT(din.readUTF());
            MySqlProcess.setNAMEDB(din.readUTF());
            MySqlProcess.setUSER(din.readUTF());
            MySqlProcess.setPASS(din.readUTF());
            
            HttpProcess.setDOMAIN(din.readUTF());
            HttpProcess.setPORT(din.readUTF());
            
            EmailProcess.setFROM(din.readUTF());
            EmailProcess.setUSER(din.readUTF());
            EmailProcess.setPASS(din.readUTF());
            EmailProcess.setSMTP(din.readUTF());
            EmailProcess.setPORT(din.readUTF());
            din.close();
            in.close();
        } catch (Exception ex) {
        }
    }
    
    /**
     * setV must hold twelve non-null strings in the order loadSetting reads them. A null makes
     * writeUTF throw, and the old file is left in place.
     */
    public void saveSetting(String[] setV){
        File file = new File("setting.txt");
        File tmp = new File("setting.txt.tmp");
        // Writing to a temporary file first means a failure during writing leaves the existing
        // setting.txt untouched.
        try (FileOutputStream out = new FileOutputStream(tmp);
             DataOutputStream dout = new DataOutputStream(out)) {
            dout.writeUTF(setV[0]);
            dout.writeUTF(setV[1]);
            dout.writeUTF(setV[2]);
            dout.writeUTF(setV[3]);
            dout.writeUTF(setV[4]);
            
            dout.writeUTF(setV[5]);
            dout.writeUTF(setV[6]);
            
            dout.writeUTF(setV[7]);
            dout.writeUTF(setV[8]);
            dout.writeUTF(setV[9]);
            dout.writeUTF(setV[10]);
            dout.writeUTF(setV[11]);
            dout.close();
            out.close();
            if(file.exists()){
               // renameTo can fail on some platforms when the target already exists, so the old
               // file is removed first. If the rename then fails, only the temporary file remains.
               file.delete();
            }
            if(!tmp.renameTo(file)){
                Logger.getLogger(Setting.class.getName()).log(Level.SEVERE, "Could not replace setting.txt");
            }
        } catch (Exception ex) {
            Logger.getLogger(Setting.class.getName()).log(Level.SEVERE, "Could not save settings", ex);
        }
    }
}
