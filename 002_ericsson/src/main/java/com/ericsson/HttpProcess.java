package com.ericsson;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpProcess {
    
    /**
     * Shared by all instances; Setting.loadSetting fills these from the settings file.
     */
    private static String DOMAIN = null;
    private static String PORT = null;

    public HttpProcess() {
    }
    
    /**
     * Uploads the whole file under its bare file name and returns the server's reply. A missing
     * file throws from the FileInputStream constructor before any connection is opened.
     */
    public StringBuffer saveSamples(String path) throws IOException{
        File file = new File(path);
        FileInputStream in = new FileInputStream(file);
        try {
        // at least one byte, otherwise read() on an empty file never reaches -1
        byte buf[] = new byte[Math.max(in.available(), 1)];
        int bytesread = 0;

        String toservlet = "http://"+DOMAIN+":"+PORT+"/SamplesServlet/SamplesServlet";
        URL servleturl = new URL(toservlet);
        URLConnection servletconnection = servleturl.openConnection();
        servletconnection.setDoInput(true);
        // Enabling output makes the connection send a POST, with the file as the request body.
        servletconnection.setDoOutput(true);
        servletconnection.setUseCaches(false);
        servletconnection.setDefaultUseCaches(false);
        servletconnection.setRequestProperty("type", "put");
        servletconnection.setRequestProperty("name", file.getName());
        DataOutputStream out = new DataOutputStream(servletconnection.getOutputStream());
        // Copies in chunks of the buffer size, which covers the whole file when available()
        // reports all of it at once.
        while ((bytesread = in.read(buf)) > -1) {
            out.write(buf, 0, bytesread);
        }
        out.flush();
        out.close();
        in.close();
        
        //waiting for message
        DataInputStream inputFromClient = new DataInputStream(servletconnection.getInputStream());
        StringBuffer sb = new StringBuffer();
        int ch;
        // Each byte becomes one char, so a character encoded in several bytes in the reply arrives
        // as several chars.
        while ((ch = inputFromClient.read()) != -1)
            sb.append((char)ch);
        
        inputFromClient.close();
        return sb;
        } finally {
            in.close();
        }
    }
    
    /**
     * Sends a GET with no extra headers; the servlet answers with the sample names separated by
     * ":::".
     */
    public String showSmaples() throws Exception{
        String toservlet = "http://"+DOMAIN+":"+PORT+"/SamplesServlet/SamplesServlet";
        URL servleturl = new URL(toservlet);
        URLConnection servletconnection = servleturl.openConnection();
        servletconnection.setUseCaches(false);
        servletconnection.setDefaultUseCaches(false);

        DataInputStream inputFromClient = new DataInputStream(servletconnection.getInputStream());
        String sb =new String();
        int ch;
        while ((ch = inputFromClient.read()) != -1)
            sb=sb+(char)ch;
        inputFromClient.close();
        return sb;
    }
    
    /**
     * Posts an empty body because the servlet reads both the action and the file name from the
     * headers. Opening the output stream is what turns the request into a POST.
     */
    public StringBuffer eraseSample(String name) throws Exception{
        String toservlet = "http://"+DOMAIN+":"+PORT+"/SamplesServlet/SamplesServlet";
        URL servleturl = new URL(toservlet);
        URLConnection servletconnection = servleturl.openConnection();
        servletconnection.setDoInput(true);
        servletconnection.setDoOutput(true);
        servletconnection.setUseCaches(false);
        servletconnection.setDefaultUseCaches(false);
        servletconnection.setRequestProperty("type", "erase");
        servletconnection.setRequestProperty("name", name);
        DataOutputStream out = new DataOutputStream(servletconnection.getOutputStream());
        out.write("".getBytes());
        out.flush();
        out.close();
        
        //waiting for message
        DataInputStream inputFromClient = new DataInputStream(servletconnection.getInputStream());
        StringBuffer sb = new StringBuffer();
        int ch;
        while ((ch = inputFromClient.read()) != -1)
            sb.append((char)ch);
        
        inputFromClient.close();
        return sb;
    }

    public static String getDOMAIN() {
        return DOMAIN;
    }

    public static void setDOMAIN(String DOMAIN) {
        HttpProcess.DOMAIN = DOMAIN;
    }

    public static String getPORT() {
        return PORT;
    }

    public static void setPORT(String PORT) {
        HttpProcess.PORT = PORT;
    }
    
    
}
