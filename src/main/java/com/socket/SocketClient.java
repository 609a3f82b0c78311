/*
 * Configures a camera over a TCP socket by sending a fixed sequence of commands and waiting for
 * each reply. start connects with a 50-second timeout and calls boot_setting, which gets each
 * command's parameters from send_fill and sends either the bare name or a 256-byte frame. It then
 * checks the reply with getbitmap or receive, retrying up to RETRY_SETTING times. The socket,
 * reader and writer are static, so all instances share one connection, which close resets. S_CAM
 * parameters come from static fields of APSettingView and QRCodeResultView, which must be filled
 * before start runs.
 */
package com.socket;

import android.content.Context;
import android.util.Log;

import com.view.APSettingView;
import com.view.QRCodeResultView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

public class SocketClient {
	static final String TAG = "SocketClient";

	/**
	 * Static, so each new instance replaces the address that every instance's start and reconnect
	 * use.
	 */
	public static String serv_ip = "";
	private static int serv_port = 1000;
	private byte[] m_bitmap = null;
	public boolean isSettingSuccess = false;

	private static BufferedReader BR;
	private static BufferedWriter BW;

	private static Socket mSocket;
	Context m_Context;
	
	final int G_IMAGE_INDEX = 0;
	final int G_WIFI_INDEX = 1;
	final int S_CAM_INDEX =2;
	final int S_TMZONE_INDEX = 3;
	final int G_MODE_INDEX = 4;
	final int S_REBOOT_INDEX = 5;
	
	final int RETRY_SETTING = 10;
	
	
	/**
	 * Bytes available at the previous poll in receive; it is kept across calls, so each receive
	 * measures growth from where the last one stopped.
	 */
	int m_total_length = 0;
	int m_context_length = 0;
	int count_length;
	public  SocketClient(String ip, int port,Context context) {
		serv_ip = ip;
		serv_port = port;	
		m_Context = context;
	}

	/**
	 * Opens a fresh connection without sending any command; a failure is only printed, leaving an
	 * unconnected socket.
	 */
	public void reconnect() {
		try {
			mSocket = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(serv_ip, serv_port);
			mSocket.connect(sockaddr, 50000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setLog(String mes) {
		Log.e(TAG, mes);
	}

	public boolean start() {
		boolean result = false;

		try {
			mSocket = new Socket();
			SocketAddress sockaddr = new InetSocketAddress(serv_ip, serv_port);
			mSocket.connect(sockaddr, 50000);

			// Reached only if connect succeeds; a connect failure is caught and start returns
			// false.
			result = boot_setting();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public  boolean boot_setting(){
		// Commands run in this order. m_index doubles as the position here and the *_INDEX
		// constants in the switch below and in send_fill, so both must change together.
		String command_index[] = {"G_IMAGE","G_WIFI","S_CAM","S_TMZONE","G_MODE","S_REBOOT"};		
		String tmp_array[];
		
		int m_index = 0;
		int m_sec_flag = 0;
		
		for(String m_value : command_index){			
			// A reply handled successfully sets m_sec_flag to RETRY_SETTING + 2 = 12, and the loop
			// increment makes it 13, ending the loop; ten failed tries leave it at exactly 10,
			// which the checks below treat as failure.
			for(m_sec_flag =0;m_sec_flag<RETRY_SETTING;m_sec_flag++){
				
				// wait needs this object's monitor, hence the synchronized block; every try after
				// the first pauses 500 ms.
				synchronized (this) {
					try {
						if(m_sec_flag > 0)
							wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
				
				
				// fill data
				tmp_array = send_fill(m_index,m_sec_flag);
				
				// send data
				if(tmp_array != null)
					send(m_value,tmp_array[0],tmp_array[1],tmp_array[2],tmp_array[3]);				
				else
					send(m_value);
					
				// receive data 
				switch(m_index){
					// G_IMAGE is tried only once, whatever getbitmap returns, because m_sec_flag
					// is forced past RETRY_SETTING.
					case G_IMAGE_INDEX:
						 m_bitmap = getbitmap();
						 m_sec_flag = RETRY_SETTING + 2;
						break;
					case G_WIFI_INDEX:
						if(receive(false))
							m_sec_flag = RETRY_SETTING + 2;
						break;
					case S_CAM_INDEX:
						if(receive(false))
							m_sec_flag = RETRY_SETTING + 2;
						break;
					case S_TMZONE_INDEX:
						if(receive(false))
							m_sec_flag = RETRY_SETTING + 2;
						break;
					case G_MODE_INDEX:
						if(receive(false))
							m_sec_flag = RETRY_SETTING + 2;
						break;
					case S_REBOOT_INDEX:
						Log.e("S_REBOOT_INDEX  S_REBOOT_INDEX ","S_REBOOT_INDEX  S_REBOOT_INDEX  S_REBOOT_INDEX");
						Log.e("S_REBOOT_INDEX  S_REBOOT_INDEX ","S_REBOOT_INDEX  S_REBOOT_INDEX  S_REBOOT_INDEX");
						Log.e("S_REBOOT_INDEX  S_REBOOT_INDEX ","S_REBOOT_INDEX  S_REBOOT_INDEX  S_REBOOT_INDEX");
						Log.e("S_REBOOT_INDEX  S_REBOOT_INDEX ","S_REBOOT_INDEX  S_REBOOT_INDEX  S_REBOOT_INDEX");
						if(receive(true))
							m_sec_flag = RETRY_SETTING + 2;
						
						break;
				}
			}
			// A failed command stops the sequence, so later commands such as S_REBOOT are not
			// sent.
			if(m_sec_flag == RETRY_SETTING)
				break;
			
			// total command which receive are success
			m_index++;
		}
		
		
		// Both paths close the connection, so each start call uses its socket once.
		if(m_sec_flag == RETRY_SETTING){
			close();
			return false;
		}
		else{
			close();
			System.gc();
			return true;
		}
	}

	// G_IMAGE_INDEX
	public byte[] get_bitmap(){
		// Null until a G_IMAGE step reads a full image, and it stays null if getbitmap failed.
		return m_bitmap;
	}
	
	// return tmp_array is null, means this command no parameter to fill
	String[] send_fill(int index, int sec){		
		String tmp_array[] = null;
		switch(index){
			case G_IMAGE_INDEX:
				break;
			case G_WIFI_INDEX:
				break;
			case S_CAM_INDEX:
				tmp_array = new String[] {APSettingView.SSID,APSettingView.PSWD,QRCodeResultView.IOTC_ID,QRCodeResultView.IOTC_PASSWORD};
				break;
			case S_TMZONE_INDEX:
				// getRawOffset ignores daylight saving and integer division drops minutes:
				// 19800000 ms (5 h 30 min) gives +5, -18000000 ms gives -5, and zero gives +0.
				int offsetHour = TimeZone.getDefault().getRawOffset()/1000/60/60;
				String offsetHourStr = "";
				if(offsetHour >=0){
					offsetHourStr = "+";
					offsetHourStr += String.valueOf(Math.abs(offsetHour));
				}
				else{
					offsetHourStr = "-";
					offsetHourStr += String.valueOf(Math.abs(offsetHour));
				}
				System.out.println("offsetHourStr   " + offsetHourStr);				
				tmp_array = new String[] {offsetHourStr,"","","" };
				break;
			case G_MODE_INDEX:
				break;
			case S_REBOOT_INDEX:
				break;
		}
		return tmp_array;
	}
	
	public void close(){
		try{
			if (mSocket != null)
				if (!mSocket.isClosed())
					mSocket.close();

			if (BR != null)
				BR.close();

			if (BW != null)
				BW.close();

			BR = null;
			BW = null;
			mSocket = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("null")
	public boolean receive(boolean read_data){
		boolean result = false;
		InputStream in;
		int m_sec_flag= 0;
		int tmp_length;
		try {
			in = mSocket.getInputStream();
			// Polls every 100 ms; after 51 polls without enough growth, about five seconds, it
			// returns false.
			while(true){
				synchronized (this) {
					try {
						wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
				if(m_sec_flag > 50)
					break;
				
				if(read_data == false){
					tmp_length = m_total_length;
					m_total_length = in.available();					
					// Success means more than 200 new bytes since the previous poll, for example 0
					// then 256. In this mode no bytes are read, so they stay buffered and count
					// toward later calls.
					if(((m_total_length - tmp_length) > 200)){
						result = true;
						break;
					}
					m_sec_flag++;
				}else{
					tmp_length = m_total_length;
					m_total_length = in.available();					
					if(((m_total_length - tmp_length) > 200)){						
						// Skips the bytes counted at the previous poll and reads one byte; closing
						// a socket's input stream also closes the socket.
						in.skip(tmp_length);
						if(in.read()==79){
							
						}						
						Log.e("S_REBOOT  okokokookokook","S_REBOOT  okokokookokook");
						in.close();
						result = true;
						break;
					}
					m_sec_flag++;
				}					
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
		
	}


	
	public byte[] getbitmap(){
		int iIndex = 0; 
		int i = 0;
		InputStream in  = null;
		byte[] buffer = new byte[4];
		byte[] bitmap = null;
		@SuppressWarnings("unused")
		boolean integrity_flag = false;
		int m_sec_flag = 0;
		int tmp_length;
		
		try {
			in = mSocket.getInputStream();
			// Waits up to 31 polls of 100 ms, about three seconds, for any byte, and returns null
			// if none arrives.
			while(true){
				synchronized (this) {

					// because the bitmap data is not ready to return ,so we
					// have to wait 0.1s
					try {
						wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
				if(m_sec_flag > 30)
					return bitmap;
				
				if( in .available() != 0)
					break;
				
				m_sec_flag++;
			}
			
			// bit 8
			in .read(buffer, 0, 1);

			// bit 16
			in.read(buffer, 1, 1);

			// bit 24
			in.read(buffer, 2, 1);

			// bit 32
			in.read(buffer, 3, 1);
			
			// little-endian image length
			tmp_length =  ((buffer[3] << 24) & 0xff000000) |
						  ((buffer[2] << 16) & 0x00ff0000) |
						  ((buffer[1] << 8) & 0x0000ff00) | 
						  ((buffer[0] << 0) & 0xff);
			
			// Lengths above 1,600,000 bytes return null. The masks keep negative bytes from
			// spreading sign bits: bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000.
			if(tmp_length <= 1600000){
				buffer = new byte[tmp_length];
			}
			else{
				return bitmap;
			}
			
			
			// Reads one byte at a time until the buffer is full, which marks the image complete,
			// or until read returns -1, which leaves the result null; a length of 0 completes at
			// once with an empty array.
			while (i != -1) {
				if (buffer.length == iIndex) {
					integrity_flag = true;
					break;
				}
				i = in .read(buffer, iIndex, 1);
				iIndex++;
			}
			
			if(integrity_flag){
				bitmap = buffer;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;

	}
	
	/**
	 * Writes the bare string with ISO-8859-1, one byte per char, and creates the shared writer on
	 * first use. It returns false when there is no open socket.
	 */
	public boolean send(String data) {
		boolean result = false;

		try {
			if (mSocket != null) {
				if (!mSocket.isClosed()) {
					if (BW == null) {
						BW = new BufferedWriter(new OutputStreamWriter(
								mSocket.getOutputStream(), StandardCharsets.ISO_8859_1));
					}
					BW.write(data);
					BW.flush();
					setLog("send data :" + data + "\n");
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// 256-byte frame: command at 0, parameters at 128, 160, 192 and 224. Each char stands for one
	// byte, and a parameter is carried as its UTF-8 bytes.
	public boolean send(String command, String parameter_128, String parameter_160, String parameter_192, String parameter_224){
	    // A new char array starts as all '\0', and only SetCharArray changes it. For command S_CAM
	    // (5 chars), i = 5..127 take the parameter-128 branch with a negative source index, which
	    // SetCharArray ignores, so those positions stay '\0'.
	    char Char[] = new char[256];
		boolean result = true;
		char Command[]= command.toCharArray();
		char Parameter_128[] = utf8(parameter_128);
		char Parameter_160[] = utf8(parameter_160);
		char Parameter_192[] = utf8(parameter_192);
		char Parameter_224[] = utf8(parameter_224);
		
		// A parameter longer than its 32-byte slot would run into the next slot, so such a frame
		// is not sent.
		if (Parameter_128.length > 32 || Parameter_160.length > 32 || Parameter_192.length > 32 || Parameter_224.length > 32)
			return false;
		
		// Each slot is copied up to its string length and checked in order. For example, a
		// 40-char command would fill positions 0..39.
		for(int i=0;i<256;i++){
		  //command
		  if(i<Command.length)
			  Char = SetCharArray(Char,i,Command, 0);
		  //parameter 128
		  else if(i<(Parameter_128.length + 128))
			 Char = SetCharArray(Char,i,Parameter_128, 128);
	      //parameter 160
		  else if(i<(Parameter_160.length + 160))
			 Char = SetCharArray(Char,i,Parameter_160, 160);
		  //parameter 192
		  else if(i<(Parameter_192.length + 192))
			 Char = SetCharArray(Char,i,Parameter_192, 192);
		  //parameter 224
		  else if(i<(Parameter_224.length + 224))
			 Char = SetCharArray(Char,i,Parameter_224, 224);
		  else
			 Char = SetCharArray(Char,i,null, 0);
		}
			
		try {
			if (BW == null) {
				BW = new BufferedWriter(new OutputStreamWriter(
						mSocket.getOutputStream(), StandardCharsets.ISO_8859_1));
			}
			
			// Every char is in the 0..255 range or is replaced by one byte, so under ISO-8859-1
			// the frame goes out as exactly 256 bytes.
			String CharString =String.valueOf(Char);
	
			setLog("send data :" + command + "\n");
	
			BW.write(CharString);
			BW.flush();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	    }

	    /**
	     * Re-reads the UTF-8 bytes as ISO-8859-1, so each char holds one byte value; é becomes two
	     * chars, and the 32-char limit therefore counts bytes rather than letters.
	     */
	    private static char[] utf8(String parameter) {
	    	return new String(parameter.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).toCharArray();
	    }

	    /**
	     * Copies Char[index - offset] into CharArray[index]; a null source or an index outside it
	     * throws inside the try and is ignored, leaving the target position unchanged.
	     */
	    public char[] SetCharArray(char CharArray[], int index, char Char[], int offset){
			try{
				Arrays.fill(CharArray, index, index+1, Char[index-offset]);
			}catch(Exception e){
					
			}
			return CharArray;
	}
	
}
