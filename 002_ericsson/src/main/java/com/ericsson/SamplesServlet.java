/*
 * Serves a folder of .3gp samples under PATH. GET lists the file names joined by ":::". POST
 * either stores the request body as a file or deletes a file: the "type" header chooses "put" or
 * "erase" and the "name" header gives the file. Both POST actions cut the name down to its last
 * path element and accept it only with the .3gp suffix, then reply with a short text message that
 * HttpProcess passes back to the client dialogs.
 */
package com.ericsson;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamplesServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    /**
     * Ends with a slash, so file names are appended directly.
     */
    private final String PATH = "C:/xampp/htdocs/";

    public SamplesServlet() {
        super();
        
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        File dir = new File(PATH);
        FilenameFilter select = new FileListFilter("3gp");
        // listFiles returns null when the folder is missing or unreadable; that case becomes an
        // empty list.
        File[] listOfFiles = dir.listFiles(select);
        if (listOfFiles == null) {
            listOfFiles = new File[0];
        }
        String list = new String();
        for (int i = 0; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isFile()) {
              // Every name gets a trailing ":::", for example "a.3gp:::b.3gp:::"; the client's
              // split drops the final empty piece.
              list = list + listOfFiles[i].getName() + ":::";
            }
        }
        response.getWriter().print(list);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse response) 
            throws ServletException, IOException {
        // A missing or unrecognised type value falls through both branches and sends an empty
        // reply.
        if("put".equals(req.getHeader("type"))) {
            try {
                String name = req.getHeader("name");
                // keep only the last path element so the file stays inside PATH
                String fileName = new File(PATH+name).getName();
                if (!isSampleName(fileName)) {
                    throw new IOException("Not a sample: " + fileName);
                }
                String path = PATH+fileName;
                File yourFile = new File(path);
                // An existing file with the same name is truncated and overwritten.
                FileOutputStream toFile = new FileOutputStream(yourFile);
                try {
                DataInputStream fromClient = new DataInputStream(req.getInputStream());
                byte [] buff = new byte[1024];
                int cnt = 0;
                // Copies the body in blocks of up to 1024 bytes until the stream ends.
                while ((cnt = fromClient.read(buff)) > -1) {
                    toFile.write(buff, 0, cnt);
                }
                toFile.flush();
                fromClient.close();
                } finally {
                    toFile.close();
                }
                response.getWriter().print("Ukázka byla nahrána na server.");
                // Returns here so that only the success message is written.
                return;
            } catch (Exception e) {
                response.getWriter().print("Chyba: ukázka nebyla nahrána na server.");
                e.printStackTrace();
            }
        }else if("erase".equals(req.getHeader("type"))) {
            try {
                String name = req.getHeader("name");
                // keep only the last path element so the file stays inside PATH
                String fileName = new File(PATH+name).getName();
                if (!isSampleName(fileName)) {
                    throw new IOException("Not a sample: " + fileName);
                }
                String path = PATH+fileName;
                File yourFile = new File(path);
                // delete returns false instead of throwing when the file does not exist, so that
                // case is turned into an exception to produce the error reply.
                if (!yourFile.delete()) {
                    throw new IOException("Not deleted: " + fileName);
                }
                response.getWriter().print("Ukázka byla ze serveru vymazána.");
            } catch (Exception e) {
                response.getWriter().print("Chyba: ukázka nebyla ze serveru vymazána.");
                e.printStackTrace();
            }
        }
    }
    
    private boolean isSampleName(String fileName) {
        // The filter ignores its directory argument, so this checks only the suffix.
        return fileName != null && new FileListFilter("3gp").accept(new File(PATH), fileName);
    }

    class FileListFilter implements FilenameFilter {
        private String extension;

        public FileListFilter(String extension) {
            this.extension = extension;
        }

        @Override
        public boolean accept(File directory, String filename) {
            // With no extension every name passes. Otherwise the match is case-sensitive, so
            // "clip.3GP" is rejected.
            boolean fileOK = true;
            if (extension != null) {
                    fileOK &= filename.endsWith('.' + extension);
            }
            return fileOK;
        }
    }
}
