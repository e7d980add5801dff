/*
 * Background thread that keeps a line-based socket connection to the push host. It sends one
 * identity line and forwards each received line to the handler as message 100. After eleven empty
 * reads it reconnects, and after any error it waits five seconds and retries. shutdown clears the
 * running flag and closes the socket so that a blocked read ends.
 */
package com.meldavex.WeBrowser.core;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 消息推送客户端线程
 */
public final class PushClient extends Thread {
	private final Handler handler;
	static{
		// Set once when the class loads, before any socket is made, so connections prefer IPv4.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
	public PushClient(Handler handler,String deviceId,String host){
		this.handler=handler;
		this.deviceId = deviceId;
		this.host=host;
	}
	String deviceId,host;
	boolean running=true;
	Socket socket;
	public void shutdown(){
		this.running=false;
		try {
			if (socket != null) socket.close();
		}catch(Exception e){}
	}
	@Override
	public void run() {
		while(running){
			try{
				Socket s = socket = new Socket(host, 2196);
				System.out.println("Socket 2196 :"+host);
				OutputStream bos = s.getOutputStream(); //返回此套接字的输出流   
				// The greeting is deviceId:<model><sdk><release> followed by a newline.
				bos.write((deviceId+":<"+ Build.MODEL+"><"+Build.VERSION.SDK+"><"+Build.VERSION.RELEASE+">\n").getBytes());
				bos.flush();
				InputStreamReader reader=new InputStreamReader(s.getInputStream(),"UTF-8");
				BufferedReader buffer=new BufferedReader(reader);
				int idle=0;
				while (running) {
					// readLine returns null once the server closes the stream; each null costs 500
					// ms, and the eleventh ends the inner loop, so a closed connection is dropped
					// after about five and a half seconds.
					String line = buffer.readLine();
				    if (null != line){
				     	System.out.println("Socket readLine:"+line);
				      	if (null!=this.handler){
				       		Message message = handler.obtainMessage(100);
				       		message.obj=line;
				    		handler.sendMessage(message);
				       	}
				    }else{
				    	try {
				    		Thread.sleep(500);
				    	}catch(Exception e){}
				    	if(++idle > 10)
				    		break;
				    }
				}
				reader.close(); 
				bos.close();
				s.close();
			}catch(Exception e){
				try {
					Thread.sleep(5000);
				}catch(Exception e2){}
			}
		}
	}
}
