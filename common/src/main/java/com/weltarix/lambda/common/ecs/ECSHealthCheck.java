/*
 * Background thread that answers HTTP health probes on port 8080. Each accepted connection gets a
 * 200 status line followed by the current date and is then closed; the request is never read.
 */
package com.weltarix.lambda.common.ecs;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

public class ECSHealthCheck extends Thread{

	private int portNumber = 8080;
	/**
	 * Volatile so that stopHealth, called from another thread, is seen by the loop; the flag is
	 * checked only after accept returns, so the loop ends once the next connection is served.
	 */
	private volatile boolean exit = false;

	@Override
	public void run() {
		

		  System.out.println("started health check listener");
		    ServerSocket serverSocket = null;
		    try {
		        try {
		            serverSocket = new ServerSocket(portNumber);
		            while (!exit) {
		                try (Socket socket = serverSocket.accept()) {
		                    Date today = new Date();
		                    String httpResponse = "HTTP/1.1 200 OK\r\n\r\n" + today;
		                    try {
		                        socket.getOutputStream().write(httpResponse.getBytes("UTF-8"));
		                    } catch (IOException e) {
		                        // one client that drops its connection does not stop the listener
		                        e.printStackTrace();
		                    }
		                    System.out.println("HEALTH CHECK CALLED:" + httpResponse);
		                }
		            }
		        } catch (IOException e) {
		            e.printStackTrace();
		        } finally {
		            // Closing can itself throw IOException, which the outer catch prints.
		            if (serverSocket != null)  serverSocket.close();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		
	}
	
	public void stopHealth(){
		exit = true;
	}
}
