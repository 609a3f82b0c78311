/*
 * Stand-in for the camera SDK's Camera (com.tutk.IOTC), which no registry serves. Its session and
 * channel calls are answered by the simulated camera of the UID (SimulatedCamera) instead of a
 * device reached over the SDK's P2P service. Results reach the listeners on the calling thread,
 * with the codes the app reads: 2 connected, 4 unknown device, 5 wrong password, 9 logged in.
 */
package com.tutk.IOTC;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
	static final int CONNECTED = 2;
	static final int UNKNOWN_DEVICE = 4;
	static final int WRONG_PASSWORD = 5;
	static final int LOGGED_IN = 9;

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<IRegisterIOTCListener>();
	private final Set<Integer> mChannels = ConcurrentHashMap.newKeySet();
	/** the camera of the open session, null while there is none */
	private volatile SimulatedCamera mDevice;

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mListeners.remove(listener);
	}

	public void connect(String uid) {
		mDevice = SimulatedCamera.find(uid);
		sessionInfo(mDevice != null ? CONNECTED : UNKNOWN_DEVICE);
	}

	public void start(int channel, String account, String password) {
		SimulatedCamera device = mDevice;
		if (device == null)
			return;
		if (device.checkLogin(account, password)) {
			mChannels.add(channel);
			for (IRegisterIOTCListener listener : mListeners)
				listener.receiveChannelInfo(this, channel, CONNECTED);
		} else {
			for (IRegisterIOTCListener listener : mListeners)
				listener.receiveChannelInfo(this, channel, WRONG_PASSWORD);
		}
	}

	/**
	 * Opens a session with the password that the subclass holds. The simulated camera is up at
	 * once, so the flag that asks to wait for a restarting camera changes nothing here.
	 */
	public void login(String uid, boolean waitReboot) {
		SimulatedCamera device = SimulatedCamera.find(uid);
		if (device == null) {
			sessionInfo(UNKNOWN_DEVICE);
		} else if (!device.checkLogin(SimulatedCamera.ACCOUNT, getPassword())) {
			sessionInfo(WRONG_PASSWORD);
		} else {
			mDevice = device;
			sessionInfo(LOGGED_IN);
		}
	}

	/** the password that login presents; MyCamera gives its own */
	protected String getPassword() {
		return null;
	}

	public void stop(int channel) {
		mChannels.remove(channel);
	}

	public void disconnect() {
		mChannels.clear();
		mDevice = null;
	}

	public boolean isSessionConnected() {
		return mDevice != null;
	}

	public boolean isChannelConnected(int channel) {
		return mDevice != null && mChannels.contains(channel);
	}

	/** a request on a channel that is not connected goes unanswered */
	public void sendIOCtrl(int channel, int type, byte[] data) {
		SimulatedCamera device = mDevice;
		if (device != null && mChannels.contains(channel))
			device.request(this, channel, type, data);
	}

	void receiveIOCtrl(int channel, int type, byte[] data) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveIOCtrlData(this, channel, type, data);
	}

	private void sessionInfo(int resultCode) {
		for (IRegisterIOTCListener listener : mListeners)
			listener.receiveSessionInfo(this, resultCode);
	}
}
