/*
 * Delivers hex T2 payloads to a module, either over UDP on the local network or through the cloud
 * device-set API, and returns the module's reply payload. sendMessage first swaps in the stored
 * copy of the module by MAC. It then takes the local route when that module has a local IP, and
 * the cloud route otherwise. The local route wraps the payload in a T1 frame (Head1 with flag,
 * command and MAC; Head2 with version, random serial, factory id and type), packs it with the
 * module's local key, and checks the reply's command and flag. The cloud route also keeps the
 * module's online state in the database, using timeoutTimes to tolerate one response timeout. The
 * async variants run the same calls on a new thread per request.
 */
package com.sollerix.iots.cmd;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hf.lib.util.HexBin;
import com.sollerix.commons.exception.HFException;
import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.net.UdpProxy;
import com.sollerix.commons.utils.ByteTool;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.cloud.CloudService;
import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.manager.ICloudDeviceManager;
import com.sollerix.iots.cloud.message.device.DeviceResponse;
import com.sollerix.iots.cloud.message.device.DeviceSetRequest;
import com.sollerix.iots.dao.IModuleDao;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class T2MessageSender implements IMessageSender {
	/**
	 * Static random source shared by all senders for per-frame serial numbers.
	 */
	private static final SecureRandom SERIAL_RANDOM = new SecureRandom();
	/**
	 * Counts -301 cloud failures per MAC; a successful cloud send to a MAC resets its count to 0.
	 */
	private final ConcurrentHashMap<String, AtomicInteger> timeoutTimes = new ConcurrentHashMap<String, AtomicInteger>();
	private Context context;
	
	private ICloudDeviceManager cloudDeviceManager;

	private IModuleDao moduleDao;
	
	/**
	 * Each construction sets the config of the shared CloudService instance from HFConfigration,
	 * so it also affects other users of that instance.
	 */
	public T2MessageSender(Context context) {
		this.context = context;
		CloudService instance = CloudService.getInstance();
		instance.setConfig(new CloudConfig(HFConfigration.cloudServiceUrl, 
				HFConfigration.defautTimeout));
		cloudDeviceManager = instance.getCloudDeviceManager();
		
		moduleDao = new ModuleDao(context);
	}
	
	@Override
	public byte[] sendLocalMessage(Module module, byte[] message) throws HFIotsException {
		// Default command 0x11 with source flag 73; the reply must carry flag 0x4B.
		return sendLocalMessage(module, (byte) 0x11, (byte) 73, (byte)0x4B, message);
	}
	
	/**
	 * Builds and packs one T1 frame, sends it by UDP to the module's local IP and waits up to the
	 * default timeout for one reply. Factory id and type are required because Head2 carries both.
	 */
	public byte[] sendLocalMessage(Module module, byte cmd, byte srcFlag, byte dstFlag, byte[] message) throws HFIotsException {
		if(module.getFactoryId() == null) {
			throw new HFIotsException(HFIotsException.ERR_SEND_LOCAL_MSG, "Send local message failed: the factory id is null");
		}
		if(module.getType() == null) {
			throw new HFIotsException(HFIotsException.ERR_SEND_LOCAL_MSG, "Send local message failed: the type is null");
		}
		
		T1Message t1 = new T1Message();
		Head1 h1 = new Head1();
		Head2 h2 = new Head2();
		t1.setHead1(h1);
		t1.setHead2(h2);
		//Head1
		h1.setFlag(Flag.unpack(srcFlag));
		h1.setCmd(cmd);
		h1.setMac(module.getMac());
		
		//Head2
		h2.setVersion((byte) 0x01);
		h2.setReserved((byte) 0);
		// A fresh random serial goes into each frame; the reply's serial is not compared.
		h2.setSerialNumber(ByteTool.Int2Byte(SERIAL_RANDOM.nextInt()));
		h2.setFactoryId(ByteTool.Int2Byte(module.getFactoryId()));
		h2.setDeviceType(ByteTool.Int2Byte(module.getType()));
		h2.setT2Message(message);
		
		// The same local key unpacks the reply below, so both sides must hold the same key.
		byte[] data = t1.pack(module.getLocalKey());

		byte[] rspData = null;
		try {
			rspData = UdpProxy.sendReceive(module.getLocalIp(), HFConfigration.localUDPPort, data, HFConfigration.defautTimeout);
		} catch (HFException e) {
			e.printStackTrace();
			// Transport failures keep the HFException error code but are rethrown as
			// HFIotsException.
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}

		t1 = T1Message.unpack(rspData, module.getLocalKey());
		// A reply is rejected unless its command equals the one sent and its packed flag byte
		// equals dstFlag; for the default send that means 0x11 and 0x4B.
		if(t1.getHead1().getCmd() != cmd) {
			throw new HFIotsException(HFIotsException.ERR_SEND_LOCAL_MSG, "send ctrl msg to module err");
		}
		if(t1.getHead1().getFlag().pack() != dstFlag) {
			throw new HFIotsException(HFIotsException.ERR_SEND_LOCAL_MSG, "send ctrl msg to module err");
		}

		return t1.getHead2().getT2Message();
	}


	@Override
	public byte[] sendServerMessage(final Module module, byte[] message) throws HFIotsException {
		// Cloud sends need the cloud module id; without it the call fails with the not-in-account
		// code.
		if(TextUtils.isEmpty(module.getModuleId())) {
			HFLog.v(this, "The param module has no module id");
			throw new HFIotsException(HFCloudException.ERROR_CODE_MODULE_IS_NOT_IN_AN_ACCOUNT, "The param module has no module id");
		}
		
		User user = UserHelper.getCurrentUser(context);
		// Fails when nobody is logged in, or when the logged-in user's id differs from the
		// module's; a user with a null id passes the check.
		if(user == null || (user.getUserId() != null && !user.getUserId().equals(module.getUserId()))) {
			HFLog.v(this, "There's no user logined or the current user id doesn't equal the module user id");
			throw new HFIotsException(HFCloudException.ERROR_CODE_COMMOM_SESSION_ID_ILLEGAL, "There's no user logined or the current user id doesn't equal the module user id");
		}
		
		final Module savedModule;
		// The stored row is preferred so status changes land on it; an unknown module is saved
		// first so that a row exists to update.
		Module dbModule = moduleDao.getModule(module.getMac());
		if(dbModule == null) {
			moduleDao.saveModule(module);
			savedModule = module;
		} else {
			savedModule = dbModule;
		}
		
		HashMap<String, String> payload = new HashMap<String, String>();
		// The payload maps the MAC to the message as hex; the reply is read back under the same
		// key.
		payload.put(module.getMac(), HexBin.bytesToString(message));
		
		DeviceSetRequest request = new DeviceSetRequest();
		request.setSessionId(UserHelper.getCurrentUserToken(context));
		request.setPayload(payload);
		
		try {
			DeviceResponse response = cloudDeviceManager.setDevice(request);
			// Any successful reply resets the module's timeout count and marks the module online.
			timeoutTimes.put(module.getMac(), new AtomicInteger());
			
			// Writes to the database only when the stored state was not already true.
			if(!Boolean.TRUE.equals(savedModule.getOnline())) {
				savedModule.setOnline(true);
				moduleDao.saveModule(savedModule);
			}
			
			String replyHex = response.getPayload().get(module.getMac());
			// A reply with no entry for this MAC yields null rather than an error.
			if(replyHex == null) {
				return null;
			} else {
				return HexBin.stringToBytes(replyHex);
			}
		} catch (HFCloudException e) {
			// Status bookkeeping runs only when the module is not already known to be offline
			// (online is true or null); the exception is rethrown either way.
			if(!Boolean.FALSE.equals(savedModule.getOnline())) {
				// The error message is read as JSON that maps each MAC to a cloud error code.
				JSONObject jsonObject = JSON.parseObject(e.getMessage());
				if(jsonObject!=null) {
					int intValue = JSON.parseObject(e.getMessage()).getIntValue(module.getMac());
					if(intValue == HFCloudException.ERROR_CODE_MODULE_NOT_ONLINE) {
						savedModule.setOnline(false);
					} else if(intValue == HFCloudException.ERROR_CODE_MODULE_RESPONSE_TIMEOUT) {
						// Example: the first timeout raises the count from 0 to 1 and the module
						// stays online; a second timeout with no success in between gives 2 > 1
						// and marks it offline.
						timeoutTimes.putIfAbsent(module.getMac(), new AtomicInteger());
						if(timeoutTimes.get(module.getMac()).incrementAndGet() > 1) {
							savedModule.setOnline(false);
						}
					}
				}
				// An illegal-session code also marks a module that is still online as offline.
				if(Boolean.TRUE.equals(savedModule.getOnline()) && e.getErrorCode() == HFCloudException.ERROR_CODE_COMMOM_SESSION_ID_ILLEGAL) {
					savedModule.setOnline(false);
				}
				// Only an offline result is persisted; a null online state is left unsaved.
				if(Boolean.FALSE.equals(savedModule.getOnline())) {
					moduleDao.saveModule(savedModule);
				}
			}
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}

	@Override
	public byte[] sendMessage(Module module, byte[] message) throws HFIotsException {
		// The stored copy, with its current local IP and key, replaces the argument when one
		// exists.
		Module dbModule = moduleDao.getModule(module.getMac());
		if(dbModule != null) {
			module = dbModule;
		}
		
		// With no local IP the cloud route is used; otherwise only the local UDP route is tried,
		// with no cloud fallback on failure.
		if(TextUtils.isEmpty(module.getLocalIp())) {
			return sendServerMessage(module, message);
		} else {
			return sendLocalMessage(module, message);
		}

	}
	
	@Override
	public String sendMessage(Module module, String message) throws HFIotsException {
		HFLog.v(this, "Send message T2->" + message);
		// message must be a hex string, and the reply is returned as hex.
		byte[] responseDatas = sendMessage(module, HexBin.stringToBytes(message));
		String rsp = HexBin.bytesToString(responseDatas);
		
		HFLog.v(this, "Receive message T2->" + rsp);
		return rsp;
	}
	
	@Override
	public boolean sendMessage(Module module, String message, String responseSubMessage) throws HFIotsException {
		String response = sendMessage(module, message);
		// True when the hex reply starts with responseSubMessage; the comparison is textual, so
		// letter case matters.
		return response.startsWith(responseSubMessage);
	}
	
	/**
	 * Runs the explicit-flag local send on a new thread; success goes to onReceived, and failure
	 * goes to onFailure with the message. callback may be null.
	 */
	public void sendLocalMessageAsync(final Module module, final byte cmd, final byte srcFlag, final byte dstFlag, final byte[] t2Message, final AsyncMessageCallback callback) throws HFIotsException {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] result = sendLocalMessage(module, cmd, srcFlag, dstFlag, t2Message);
					if(callback != null) {
						callback.onReceived(module, result);
					}
				} catch (HFIotsException e) {
					if(callback != null) {
						callback.onFailure(module, e.getMessage());
					}
				}				
			}
		}).start();
	}
	
	@Override
	public synchronized void sendLocalMessageAsync(final Module module, final byte[] message,
			final AsyncMessageCallback callback) {
		// synchronized covers only starting the thread, not the send. Here a failure is reported
		// as onReceived with a null result, and callback is called without a null check.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] result = sendLocalMessage(module, message);
					callback.onReceived(module, result);
				} catch (HFIotsException e) {
					callback.onReceived(module, null);
				}
			}
		}).start();
	}
	
	@Override
	public void sendMessageAsync(final Module module, final byte[] message,
			final AsyncMessageCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The stored copy is looked up on the worker thread, so the caller does not wait
				// on the database.
				Module dbModule = moduleDao.getModule(module.getMac());
				final Module savedModule = dbModule == null ? module : dbModule;
				
				// With no callback the send is fire-and-forget: local sends use
				// sendLocalMessageIgnoreResponse, so no reply is awaited, and errors are dropped.
				if(callback == null) {
					try {
						if(TextUtils.isEmpty(savedModule.getLocalIp())) {
							sendServerMessage(savedModule, message);
						} else {
							sendLocalMessageIgnoreResponse(savedModule, message);
						}
					} catch (HFIotsException e) {
					}
				} else {
					try {
						// sendMessage repeats the stored lookup and picks the route; callbacks
						// receive the caller's module, not the stored copy.
						byte[] result = sendMessage(savedModule, message);
						if(callback != null) {
							callback.onReceived(module, result);
						}
					} catch (HFIotsException e) {
						if(callback != null) {
							callback.onFailure(module, e.getMessage());
						}
					}
				}
			}
		}).start();
	}
	
	@Override
	public void sendMessageAsync(Module module, byte[] message) {
		// A null callback selects the fire-and-forget path.
		sendMessageAsync(module, message, null);
	}
	
	/**
	 * Same frame as the default local send, but sent once with no reply awaited. Factory id and
	 * type must be non-null, else -20021.
	 */
	private void sendLocalMessageIgnoreResponse(Module module, byte[] message) throws HFIotsException {
		if(module.getFactoryId() == null) {
			throw new HFIotsException(HFIotsException.ERR_SEND_LOCAL_MSG, "Send local message failed: the factory id is null");
		}
		if(module.getType() == null) {
			throw new HFIotsException(HFIotsException.ERR_SEND_LOCAL_MSG, "Send local message failed: the type is null");
		}
		
		T1Message t1 = new T1Message();
		Head1 h1 = new Head1();
		Head2 h2 = new Head2();
		t1.setHead1(h1);
		t1.setHead2(h2);
		//Head1
		h1.setFlag(Flag.unpack((byte) 73));
		h1.setCmd((byte) 0x11);
		h1.setMac(module.getMac());
		
		//Head2
		h2.setVersion((byte) 0x01);
		h2.setReserved((byte) 0);
		h2.setSerialNumber(ByteTool.Int2Byte(SERIAL_RANDOM.nextInt()));
		h2.setFactoryId(ByteTool.Int2Byte(module.getFactoryId()));
		h2.setDeviceType(ByteTool.Int2Byte(module.getType()));
		h2.setT2Message(message);
		
		byte[] data = t1.pack(module.getLocalKey());

		try {
			// UdpProxy.send only transmits, so a lost frame or an error in the module goes
			// unnoticed here.
			UdpProxy.send(module.getLocalIp(), HFConfigration.localUDPPort, data);
		} catch (HFException e) {
			e.printStackTrace();
			throw new HFIotsException(e.getErrorCode(), e.getMessage());
		}
	}
}
