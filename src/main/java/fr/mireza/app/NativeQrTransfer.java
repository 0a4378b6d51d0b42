/*
 * Copies a file into a given output stream in 8 KiB blocks and closes both streams.
 */
package fr.mireza.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class NativeQrTransfer {
    private NativeQrTransfer(){}
    static void write(File file, OutputStream destination) throws IOException {
        try (InputStream input=new FileInputStream(file)) {
            // try-with-resources accepts a null resource without closing it, so a null destination
            // reaches the check inside and is rejected there.
            try (OutputStream output=destination){
                if(output==null)throw new IOException("Destination unavailable");
                byte[] buffer=new byte[8192]; for(int read;(read=input.read(buffer))!=-1;)output.write(buffer,0,read); output.flush();}
        }
    }
}
