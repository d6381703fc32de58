/*
 * Extracts a ZIP archive, read from a file path or from a given stream, into a target folder. Both
 * constructors create that folder up front. unzip then goes through the entries: it skips any
 * entry whose resolved path falls outside the folder, creates parent folders, and copies file
 * bytes. Entry names are appended directly to the location string, so the location needs a
 * trailing separator for names to land inside it.
 */
package com.belberex.faceinhole.core;

import com.zenrodor.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {

   /**
    * When _zipFile is null, unzip reads from _zipis instead.
    */
   private String _zipFile;
   private InputStream _zipis;
   private String _location;

   public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _dirChecker("");
    }
    
    /**
     * unzip closes this stream and clears the field, so a second call has no stream to read.
     */
    public Decompress(InputStream zipFile, String location) {
        _zipis = zipFile;
        _location = location;
        
        _dirChecker("");
   }    
      
    public void unzip() {
    	FileInputStream fin = null;
    	BufferedInputStream in = null;
        ZipInputStream zin = null;
        ZipEntry ze = null;
        FileOutputStream out = null;
    	try  {
            if (_zipFile != null)  {
            	fin= new FileInputStream(_zipFile);
                zin = new ZipInputStream(fin);
            } else {
            	zin = new ZipInputStream(_zipis);
            }

            while((ze = zin.getNextEntry()) != null) {
                // Backslashes become forward slashes, so Windows-style entry names still produce
                // nested folders.
                String filepath = ze.getName().replace("\\", "/");

                // A name such as ../x resolves outside the location and is logged and skipped
                // instead of written.
                if (!_isInsideLocation(filepath)) {
                    MyLog.d("Decompress","Skipping entry "+filepath);
                    continue;
                }
                // The entry's whole parent folder is created here, so archives without directory
                // entries extract too.
                if (filepath.contains("/")) {
                    String dir = filepath.substring(0,filepath.lastIndexOf("/"));
                    _dirChecker(dir);
                }
                if(ze.isDirectory()) {
                    _dirChecker(filepath);
                } else {
                    in = new BufferedInputStream(zin);
                    MyLog.d("Decompress","File "+_location+filepath);
                    out = new FileOutputStream(new File(_location+filepath));
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = in.read(data, 0, 1024)) >= 0) { 
                         out.write(data, 0, count);
                    }
                    out.close();
                }
        }
           
        } catch(Exception e)  {
        	MyLog.d("Decompress","unzip", e);
        } finally {
        	try {
	        	if (out!=null) out.close();
	        	if (in!=null) in.close();
	        	if (_zipis!=null) _zipis.close();
	        	if (zin!=null) zin.close();
	        	_zipis = null;
        	} catch (Exception e) {
            	MyLog.d("Decompress","unzip", e);
        	}
        }
    }

    /**
     * Canonical paths resolve .. segments. Requiring the base plus a separator keeps a sibling
     * folder such as base2 from counting as inside base.
     */
    private boolean _isInsideLocation(String name) throws IOException {
        String base = new File(_location).getCanonicalPath();
        String target = new File(_location+name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * mkdirs also creates missing parent folders.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location+dir);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
