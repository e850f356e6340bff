/*
 * Broadcasts an SSID to nearby modules as UDP packets whose lengths carry the data, listens on the
 * same socket for modules answering with their MACs, then configures those modules. start binds
 * the socket and launches a coordinator thread that runs one sender and one receiver on a
 * two-thread pool and waits for both on a latch. The flag started ends both loops early when stop
 * clears it, and deviceMacs collects the answers the receiver finds and the sender checks. After
 * both loops finish, the socket is closed, the flags are reset and listeners get onCompleted
 * through the handler.
 */
package com.sollerix.iots.smartlink;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sollerix.commons.log.HFLog;
import com.sollerix.commons.utils.Utils;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.helper.UserHelper;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.manager.LocalModuleManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartLinkerV3  implements ISmartLinker {	
	//总的发送包时间，超过时间自动停止
	private static final int SMART_LINK_TOTAL_TIME = 60 * 1000;
	/**
	 * Target port of the header, content and checksum broadcasts and also the port the socket
	 * binds to, so the receiver hears this linker's own broadcasts.
	 */
	private static final int SMART_LINK_PORT = HFConfigration.smartlinkPort;
	
	//广播包数量
	private int HEADER_COUNT = 200;
	//广播包包间隔时间
	private int HEADER_PACKAGE_DELAY_TIME = 10;
	/**
	 * Byte length of each header packet; like every packet built here, it holds only the byte 5.
	 */
	private int HEADER_CAPACITY = 76;
	
	//交互包数量
	private int CONTENT_COUNT = 5;
	//交互包包间隔时间
	private int CONTENT_PACKAGE_DELAY_TIME = 50;
	//发送交互包与校验包的间隔时间时间
	private int CONTENT_CHECKSUM_BEFORE_DELAY_TIME = 100;
	//一个交互包数据发送完成后，到下次开始再发的时间
	private int CONTENT_GROUP_DELAY_TIME = 500;
	
	private DatagramSocket smartLinkSocket;
	/**
	 * True from start until the coordinator's cleanup, and guards start against a second
	 * concurrent session.
	 */
	private volatile boolean isSmartLinking;
	/**
	 * Cleared by stop to end the sender and receiver loops early, while isSmartLinking stays true
	 * until cleanup.
	 */
	private volatile boolean started;
	/**
	 * Monitor for the sender's pause of up to 3.5 s between rounds; stop notifies it so the pause
	 * ends at once.
	 */
	private Object syncObject = new Object();
	private InetAddress broadcastAddress;
	private static final int MSG_SMART_LINK_NEW_DEVICE = 0x1;
	private static final int MSG_SMART_LINK_COMPLETED = 0x2;
	/**
	 * Created with the default constructor, so it is bound to the Looper of the thread that builds
	 * the singleton and listener callbacks run there rather than on worker threads.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SMART_LINK_NEW_DEVICE:
				if (onSmartLinkListener != null) {
					onSmartLinkListener.onNewDevice(msg.obj.toString());
				}
				break;
			case MSG_SMART_LINK_COMPLETED:
				if (onSmartLinkListener != null) {
					onSmartLinkListener.onCompleted();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * MACs reported in the current session: cleared by start, filled by the receiver, and read by
	 * the sender so it stops once any device has answered.
	 */
	private HashSet<String> deviceMacs = new HashSet<String>();
	private OnSmartLinkListener onSmartLinkListener;
	
	private SmartLinkerV3(){}
	
	public static SmartLinkerV3 getInstance() {
		return SmartLinkerV3Inner.SMART_LINKER_V3;
	}
	
	/**
	 * The single instance is created when getInstance first loads this holder class.
	 */
	private static final  class SmartLinkerV3Inner{
		private static final SmartLinkerV3 SMART_LINKER_V3 = new SmartLinkerV3(); 
	}

	/**
	 * Returns with a warning if a session is running. If the broadcast address lookup or the
	 * socket bind fails, both flags are reset and HFIotsException is thrown; otherwise the work
	 * runs on a new thread and this returns immediately.
	 */
	public synchronized void start(final String ssid) throws HFIotsException {
		if (isSmartLinking) {
			HFLog.w(this, "SmartLink is already linking, do not start it again!");
			return;
		}
		HFLog.d(this, "Smart Link started!");
		
		this.isSmartLinking = true;
		this.started = true;
		
		try {
			broadcastAddress = InetAddress.getByName(Utils.getBroadcastAddress(HFConfigration.appContex));
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			isSmartLinking = started = false;
			throw new HFIotsException(HFIotsException.ERR_SMART_LINK);
		}
		
		// Cleared before the threads start, so the sender's isEmpty check and the duplicate filter
		// see only this session's answers.
		deviceMacs.clear();
		
		try {
			initDatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
			
			isSmartLinking = started = false;
			throw new HFIotsException(HFIotsException.ERR_SMART_LINK);
		}
		
		new Thread(new Runnable() {
			public void run() {
				// Count of two: the sender and the receiver each count down once when their loop
				// ends.
				CountDownLatch latch = new CountDownLatch(2);
				ExecutorService threadPool = Executors.newFixedThreadPool(2);
				Runnable receiverRunnable = createReceiverRunnable(latch);
				Runnable senderRunnable = createSenderRunnable(latch, ssid);
				threadPool.execute(senderRunnable);
				threadPool.execute(receiverRunnable);
				try {
					latch.await();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// A copy is handed off because the setup thread prunes its set in place, which
				// leaves deviceMacs untouched.
				setupNewModules(new HashSet<String>(deviceMacs));
				
				threadPool.shutdownNow();
				
				// The socket is closed before the flags are reset, so a start that follows opens
				// its own socket on the freed port and this cleanup does not close it.
				if (smartLinkSocket != null) {
					smartLinkSocket.close();
					smartLinkSocket.disconnect();
					smartLinkSocket = null;
				}
				
				isSmartLinking = false;
				started = false;
				
				mHander.sendEmptyMessage(MSG_SMART_LINK_COMPLETED);
				
				HFLog.d(SmartLinkerV3.this, "Smart Link finished!");
			}
		}).start();
	}

	/**
	 * Does not wait for the session to end. It clears started, wakes the sender's pause, and
	 * closes the socket so a blocked receive fails at once; the coordinator then runs the normal
	 * cleanup and reports onCompleted.
	 */
	public void stop() {
		started = false;
		synchronized (syncObject) {
			syncObject.notifyAll();
		}
		
		if (smartLinkSocket != null) {
			smartLinkSocket.close();
			smartLinkSocket.disconnect();
		}
	}
	
	public boolean isSmartLinking() {
		return isSmartLinking;
	}

	public void setOnSmartLinkListener(OnSmartLinkListener l) {
		onSmartLinkListener  = l;
	}
	
	/**
	 * The 1200 ms timeout makes receive return regularly, so the receiver rechecks its exit
	 * conditions even when nothing arrives.
	 */
	private void initDatagramSocket() throws SocketException {
		smartLinkSocket = new DatagramSocket(HFConfigration.smartlinkPort);
		smartLinkSocket.setSoTimeout(1200);		
	}
	
	/**
	 * Does nothing while the socket is null. Send errors, such as after stop closed the socket,
	 * are printed and ignored, so the send loops keep going until started is false.
	 */
	private void sendSmartLinkDatagramPacket(byte[] data, int targetPort) {
		if (smartLinkSocket != null) {
			try {
				DatagramPacket packetToSend = new DatagramPacket(data, data.length, broadcastAddress, targetPort);
				smartLinkSocket.send(packetToSend);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Every packet is filled with the byte 5, so only its length differs; capacity 89, for
	 * example, gives an 89-byte packet of fives.
	 */
	private byte[] genBroadcastContents(int capacity) {
		byte[] data = new byte[capacity];
		for (int i = 0; i < capacity; i++) {
			data[i] = 5;
		}
		
		return data;
	}
	
	
	/**
	 * Collects MAC strings from replies until stop is called, 60 s after it began, or 10 s after
	 * the first new device.
	 */
	public Runnable createReceiverRunnable(final CountDownLatch latch) {
		return new Runnable() {
			public void run() {
				byte[] buffer = new byte[1024];
				DatagramPacket pack = new DatagramPacket(buffer, buffer.length);
				
				long startTime = System.currentTimeMillis();
				long findDeivceTime = Long.MAX_VALUE;
				while (true) {
					long currentTime = System.currentTimeMillis();
					// findDeivceTime stays Long.MAX_VALUE until a device is found, so currentTime
					// minus it is negative and the 10 s limit cannot fire before then.
					if (!started || currentTime - startTime > SMART_LINK_TOTAL_TIME
							|| currentTime - findDeivceTime > 10000) {
						break;
					}
					
					try {
						// Blocks for at most 1200 ms. The timeout, or the exception after stop
						// closes the socket, lands in the IOException catch and the loop rechecks
						// its exits.
						smartLinkSocket.receive(pack);
						
						byte[] datas = new byte[pack.getLength()];
						System.arraycopy(buffer, 0, datas, 0, datas.length);
						// Packets of 12 bytes or fewer are dropped. Longer ones made only of the
						// byte 5 are skipped, since that is what the sender broadcasts to this
						// same port.
						if (datas.length > 12) {
							boolean ignore = true;
							for (int i = 0; i < datas.length; i++) {
								ignore = (datas[i] == 5);
								if (!ignore) {
									break;
								}
							}
							if (ignore) {
								continue;
							}
							
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < datas.length; i++) {
								// Each byte becomes one char, so only single-byte ASCII replies
								// read as the intended text.
								sb.append((char) datas[i]);
							}
							
							String result = sb.toString().trim();
							// A reply of "smart_config X" yields the entry "X". Empty or
							// already-seen entries are skipped, so each device is reported once
							// per session.
							if (result.startsWith("smart_config")) {
								HFLog.d(SmartLinkerV3.this, "Received: " + result);
								
								result = result.replace("smart_config", "").trim();
								if (result.length() == 0 || deviceMacs.contains(result)) {
									continue;
								}
								deviceMacs.add(result);
								mHander.sendMessage(mHander.obtainMessage(MSG_SMART_LINK_NEW_DEVICE, result));
								
								// Only the first new device sets the time, which starts the 10 s
								// grace period.
								if (findDeivceTime == Long.MAX_VALUE) {
									findDeivceTime = System.currentTimeMillis();
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				latch.countDown();
			}
		};
	}
	
	/**
	 * Runs up to four rounds of header, content and checksum broadcasts, and starts no new round
	 * once started is false or any device has answered.
	 */
	public Runnable createSenderRunnable(final CountDownLatch latch, final String ssid) {
		return new Runnable() {
			
			/**
			 * Each character is offset by 'L', framed by 'Y' at the start and 'V' at the end.
			 */
			private int[] createContent(String ssid) {
				// For ssid "ab" the content is {89, 173, 174, 86}: 'Y' is 89, 'a' plus 'L' is 97 +
				// 76, 'b' plus 'L' is 98 + 76, and 'V' is 86.
				int[] content = new int[ssid.length() + 2];
				for (int i = 0; i < ssid.length(); i++) {
					content[i + 1] = ssid.charAt(i) + 'L'; 
				}
				
				content[0] = 'Y';
				content[content.length - 1] = 'V';
				
				return content;
			}
			
			private void sendHeader(byte[] header) {
				// Sends 200 packets 10 ms apart, about two seconds in all, and stops early once
				// started is false.
				for(int i = 0; i < HEADER_COUNT && started; i++) {
					sendSmartLinkDatagramPacket(header, SMART_LINK_PORT);
					
					try {
						Thread.sleep(HEADER_PACKAGE_DELAY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			private void sendContent(int[] content) {
				// Sends the data five times, each followed by the checksum, with 100 ms before
				// each checksum and 500 ms after it.
				for (int k = 0; k < CONTENT_COUNT && started; k++) {	
					sendContentData(content);
					
					sleep(CONTENT_CHECKSUM_BEFORE_DELAY_TIME); //YYSSID正文结束，开始发送YSSID的校验和
					sendCheckSum();
					sleep(CONTENT_GROUP_DELAY_TIME); //Y + ssid + 校验包发送结束
				}
			}
			
			private void sendContentData(int[] content) {
				for (int i = 0; i < content.length && started; i++) {
					// The framing values at both ends go out three times and inner values once.
					// For {89, 173, 174, 86} that gives eight packets of lengths 89, 89, 89, 173,
					// 174, 86, 86, 86, with 50 ms after each packet and another 50 ms after each
					// value.
					int count = ((i == 0 || i == (content.length - 1)) ? 3 : 1);
					for (int j = 0; j < count; j++) {
						sendSmartLinkDatagramPacket(  
								genBroadcastContents(content[i]), SMART_LINK_PORT);
						
						try {
							Thread.sleep(CONTENT_PACKAGE_DELAY_TIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} 
					}
					
					try {
						Thread.sleep(CONTENT_PACKAGE_DELAY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
			}
			
			private void sendCheckSum() {
				// Packet length is the SSID length plus 0x100 plus 'L'; for "ab" that is 2 + 256 +
				// 76 = 334 bytes.
				int checkLength = (ssid.length() + 0x100 + 'L');
				//发送校验码 3次
				for (int i = 0; i < 3 && started; i++) {
					sendSmartLinkDatagramPacket(  
							genBroadcastContents(checkLength), SMART_LINK_PORT);
					try {
						Thread.sleep(CONTENT_PACKAGE_DELAY_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}
			}
			
			private void sendFindCmd() {
				byte[] datas = "smartlinkfind".getBytes();
				DatagramPacket packetToSendbroadcast = new DatagramPacket(datas, datas.length, broadcastAddress, 48899);
				
				for (int i = 0; i < 10; i++) {
					try {
						smartLinkSocket.send(packetToSendbroadcast);
					} catch (IOException e) {
						e.printStackTrace();
					}
					sleep(100);
				}
			}
			
			// Skips the pause once started is false, so a stopped sender finishes quickly.
			private void sleep(long mills) {
				if (started) {
					try {
						Thread.sleep(mills);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			public void run() {				
				// The header and the content are built once and reused by every round.
				byte[] header = genBroadcastContents(HEADER_CAPACITY); //创建广播包数据
				int[] content = createContent(ssid);

				//开始发包
				for (int i = 0; i < 4 && started && deviceMacs.isEmpty(); i++) {
					sendHeader(header);
					sendContent(content);

					// Waits up to 3.5 s between rounds for device replies; stop's notifyAll ends
					// the wait early, and the loop condition then exits.
					synchronized (syncObject) {
						try {
							syncObject.wait(3500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				latch.countDown();
			}
		};
	}
	
	/**
	 * Runs on its own thread and returns at once; an empty set starts nothing.
	 */
	private void setupNewModules(final Set<String> macs) {
		if (!macs.isEmpty()) {
			new Thread(new Runnable() {
				public void run() {
					ModuleDao moduleDao = new ModuleDao(HFConfigration.appContex);
					HashSet<String> _macs = new HashSet<String>();
					// Every 200 ms this retries the MACs that have no stored module yet with local
					// IP, factory id and type, or whose configuration failed. It exits when all of
					// them are configured, or after SMART_LINK_TOTAL_TIME.
					long endTime = System.currentTimeMillis() + SMART_LINK_TOTAL_TIME;
					while (true) {
						_macs.clear();
						for (String mac : macs) {
							Module module = moduleDao.getModule(mac);
							if (module != null && !TextUtils.isEmpty(module.getLocalIp()) && module.getFactoryId() != null
									&& module.getType() != null) {
								
								User user = UserHelper.getCurrentUser(HFConfigration.appContex);
								String userId = (user != null ? user.getUserId() : null);
								// When a current user with a non-empty id exists and the stored
								// module has no owner or another owner, its cloud properties are
								// cleared, it is reassigned to that user and saved before
								// configuring.
								if (!TextUtils.isEmpty(userId)) {
									if (TextUtils.isEmpty(module.getUserId())
											|| !module.getUserId().equals(userId)) {
										module.clearCloudPropeities();
										module.setUserId(userId);
										moduleDao.saveModule(module);
									}
								}
								
								try {
									LocalModuleManager.configNewModule(module);
								} catch (HFIotsException e) {
									e.printStackTrace();
									// A failed configuration keeps the MAC for the next pass.
									_macs.add(mac);
								}
							} else {
								_macs.add(mac);
							}
						}
						
						if (_macs.isEmpty() || System.currentTimeMillis() > endTime) {
							break;
						} else {
							// The set shrinks to the pending MACs, so only those are rechecked on
							// the next pass.
							macs.clear();
							macs.addAll(_macs);
						}
						
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
}
