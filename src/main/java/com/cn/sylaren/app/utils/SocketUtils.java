/*
 * Wraps one blocking TCP socket for a short request-reply exchange: the constructor connects, send
 * writes, read returns a fixed-size buffer, and close shuts the streams and socket.
 * sendAndReadAndClose chains all three and closes in every case.
 */
package com.cn.sylaren.app.utils;

import com.orhanobut.logger.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketUtils {
    private Socket socket;
    private OutputStream out;
    private DataInputStream dataInputStream;

    public SocketUtils(String ip,int port) {
        Logger.i("tcp socket to:"+ip+":"+port);
        try {
            // The Socket object exists before connect, so after a failed or timed-out connect
            // (2000 ms) the field is non-null but unconnected, and send or read then hit an
            // IOException.
            socket = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(ip, port);
            socket.connect(sockaddr,2000);

        } catch (IOException e) {
            Logger.e(e.toString());
        }
    }
    public void send(byte[] data){
        if(data==null){
            Logger.w("send null data");
            return ;
        }
        if(socket==null){
            Logger.w("socket is null");
            return;
        }
        try {
            out=socket.getOutputStream();
            out.write(data);
        } catch (IOException e) {
            Logger.e(e.toString());
        }
    }

    public byte[] read() throws IOException {
        return read(256);
    }

    public  byte[] read(int size) throws IOException {
        if(socket==null)
            return null;
        dataInputStream=new DataInputStream(socket.getInputStream());
        byte[] buffer=new byte[size];
        // One read call blocks until at least one byte arrives, then fills only what is available;
        // the full-size array is returned anyway, so positions not filled stay zero.
        dataInputStream.read(buffer);

        return buffer;
    }

    public  void close(){
        try {
            if(out!=null)
                out.close();
            if(dataInputStream!=null)
                dataInputStream.close();
            if(socket!=null)
                socket.close();
        } catch (IOException | NullPointerException e) {
            Logger.e(e.toString());
        }
    }

    public byte[] sendAndReadAndClose(byte[] data){
        this.send(data);
        try {
            return read();
        } catch (IOException e) {
            Logger.e(e.toString());
        }finally {
            Logger.i("====close TCP socket====");
            close();
        }
        // Reached only when read threw; close has already run in the finally block.
        return null;

    }
}
