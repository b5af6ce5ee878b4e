package com.ericsson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Setting {

    public void loadSetting(){
        File file = new File("setting.txt");
        try {
            FileInputStream in = new FileInputStream(file);
            DataInputStream din = new DataInputStream(in);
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
    
    public void saveSetting(String[] setV){
        File file = new File("setting.txt");
        if(file.exists()){
           file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            DataOutputStream dout = new DataOutputStream(out);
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
        } catch (Exception ex) {
        }
    }
}
