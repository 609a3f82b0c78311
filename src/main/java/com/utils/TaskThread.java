/*
 * Runs work on a thread that can be asked to stop through shared volatile flags. closeThread sets
 * mCallStop, then polls every 30 ms for mStopedSure, giving up after 30 polls (about 0.9 s) and
 * interrupting the thread. A thread still in the NEW state is not waited on or interrupted.
 */
package com.utils;

public class TaskThread extends Thread{
	public volatile boolean mCallStop = false;
    public volatile boolean mStopedSure = false;

    public TaskThread(int priority){
        this.mStopedSure = false;
        this.setPriority(priority);
    }
    
    /**
     * Big-endian order, most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
     */
    public byte[] IntToByteArray(int n) {
        byte[] b = new byte[4];
        b[0] = (byte)((n & 0xFF000000) >>> 24);
        b[1] = (byte)((n & 0x00FF0000) >>> 16);
        b[2] = (byte)((n & 0x0000FF00) >>> 8);
        b[3] = (byte)(n & 0x000000FF);
       
        return b;

    }


    public static synchronized void closeThread(TaskThread thread){
        int try_times;
        if(thread==null){
            return;
        }
        thread.mCallStop = true;
        try_times = 0;
        // try_times set to 30 on interrupt becomes 31 here, so the loop ends and the target is
        // interrupted.
        while(thread!=null && thread.mStopedSure==false && thread.getState() != State.NEW){
            try {
                sleep(30);
                } catch (InterruptedException e) {
                e.printStackTrace();
                // The caller keeps its interrupt and waits no longer.
                Thread.currentThread().interrupt();
                try_times = 30;
                }
            try_times++;
            if(try_times>=30){
                break;
            }
        }//try wait thread to stop
        if(try_times >=30) { //Force thread to stop
                thread.interrupt();
        }
    }////////close thread
}
