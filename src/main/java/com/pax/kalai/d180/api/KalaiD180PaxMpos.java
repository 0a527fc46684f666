/*
 * Drives a Bluetooth card reader through a shared BaiFuTong protocol object, exposed as a single
 * instance that the app obtains with getInstance. Each operation takes its CLA and INS bytes from
 * Cmd.cmdTable, builds a request Apdu with a text payload of the form "key=value|key=value", and
 * runs the exchange on a new worker thread through dataSendAndRecv. The reply is turned into a
 * key/value table by parseKeyValue and then into a result object. Apart from search, connect and
 * close, every operation first checks that the link is up, and results and errors from those
 * operations are posted through a Handler. connect must succeed before the other calls, and
 * loadMasterKey first runs getDeviceInfo to fetch the serial number it needs.
 */
package com.pax.kalai.d180.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pax.commonlib.algo.Algo;
import com.pax.commonlib.comm.BluetoothScan;
import com.pax.commonlib.comm.BluetoothScan.BtDevice;
import com.pax.commonlib.comm.BluetoothScan.BtScanListener;
import com.pax.commonlib.comm.CommBluetooth;
import com.pax.commonlib.comm.IComm;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.dataformat.Apdu;
import com.pax.commonlib.init.CommonLibInit;
import com.pax.commonlib.log.AppDebug;
import com.pax.kalai.d180.listener.CheckCardListener;
import com.pax.kalai.d180.listener.ConnectListener;
import com.pax.kalai.d180.listener.DeviceSearchListener;
import com.pax.kalai.d180.listener.GetCardNumberListener;
import com.pax.kalai.d180.listener.GetDeviceInfoListener;
import com.pax.kalai.d180.listener.LoadMasterKeyListener;
import com.pax.kalai.d180.listener.LoadWorkKeyListener;
import com.pax.kalai.d180.listener.MagProcessListener;
import com.pax.kalai.d180.listener.PBOCOnlineDataProcessListener;
import com.pax.kalai.d180.listener.StartPBOCListener;
import com.pax.kalai.d180.mis.Cmd;
import com.pax.kalai.d180.mis.Enum.CardType;
import com.pax.kalai.d180.mis.Enum.CmdType;
import com.pax.kalai.d180.mis.Enum.KeyType;
import com.pax.kalai.d180.mis.Enum.StartPBOCResultOption;
import com.pax.kalai.d180.mis.MagProcessResult;
import com.pax.kalai.d180.mis.MposDeviceInfo;
import com.pax.kalai.d180.mis.OnlineDataProcessResult;
import com.pax.kalai.d180.mis.PBOCOnlineData;
import com.pax.kalai.d180.mis.RespCode;
import com.pax.kalai.d180.mis.StartPBOCParam;
import com.pax.kalai.d180.mis.StartPBOCResult;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.pax.mpos.proto.baifutong.api.BaiFuTongException;

import java.util.Hashtable;

public class KalaiD180PaxMpos {
	private final static String TAG = "KalaiD180PaxMpos";
	/**
	 * Static, so every caller shares one protocol link; it is created together with the singleton
	 * in getInstance, and each connection-checking operation tests it for null and isConnected
	 * before starting work.
	 */
	private static BaiFuTong proto = null;
	/**
	 * An empty string means no device is linked. It is set only after proto.connect() succeeds and
	 * is reset by closeDevice or by switching to another device, and connect compares against it
	 * to decide whether to build a new CommBluetooth.
	 */
	private static String currentBluetoothId = "";
	private IComm icomm = null;
	
	private Context context;
	private static KalaiD180PaxMpos instance;
	/**
	 * Holds only the most recently started worker; each operation overwrites it and nothing joins
	 * or interrupts it, so earlier threads keep running on their own.
	 */
	private Thread threadHandleDevice = null;
	/**
	 * handleMessage is empty because the handler is used only for post(). Built with the
	 * no-argument constructor, it binds to the looper of the thread that constructs the instance,
	 * and every posted listener callback runs on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	/**
	 * 是否打印调试和错误信息
	 * 
	 * @param flag 是否打印
	 */
	private void setDebugInfoOpen(boolean flag) {
		// The flag controls only debug, info and verbose logging; error and warning output is
		// forced on whatever the flag is, and the constructor passes true.
		AppDebug.DEBUG_D = flag;
		AppDebug.DEBUG_E = true;
		AppDebug.DEBUG_I = flag;
		AppDebug.DEBUG_V = flag;
		AppDebug.DEBUG_W = true;
	}
	
	private KalaiD180PaxMpos(Context context) {
		this.context = context;
		// The response code and command tables must be filled before any operation looks up
		// Cmd.cmdTable or calls RespCode.getRespCodeMsg. Without this step the lookups inside the
		// worker threads would find no entries.
		RespCode.initRespCodeTable();
		Cmd.initCmdTable();
		CommonLibInit.init(context);
		
		setDebugInfoOpen(true);
	}
	
	/**
	 * Get the singleton of class KalaiD180PaxMpos.Use initialize resource and cannot new class object repeatedly
	 * 
	 * @param context Android context
	 * @return a singleton of class KalaiD180PaxMpos
	 */
	public static KalaiD180PaxMpos getInstance(Context context) {
		// Only the first call creates the instance and the protocol object, and the context passed
		// in later calls is ignored.
		if (instance == null) {
			instance = new KalaiD180PaxMpos(context);
			proto = BaiFuTong.getInstance(context);
		}
		return instance;
	}

	/**
	 * Search device. Driving with onDiscoveredOneDevice and onFinished callback.
	 * 
	 * @param timeout search device time-out
	 * @param dsl searching device callback interface
	 */
	public void startSearchDev(long timeout, final DeviceSearchListener dsl) {
		// The scan callbacks are forwarded straight to dsl on whatever thread BluetoothScan calls
		// them from, not through the handler. The long timeout is narrowed to int before being
		// given to the scanner.
		AppDebug.d(TAG, "search bt device");
		
		BluetoothScan.getInstance(context, new BtScanListener() {
			
			@Override
			public void onFinished() {
				dsl.onFinished();
			}
			
			@Override
			public void onDiscovered(BtDevice device) {
				dsl.onDiscoveredOneDevice(device.getName(), device.getAddress());
			}
		}, (int)timeout).start();
	}
	
	/**
	 * Connect device. Driving with onSucc and onError callback.
	 * 
	 * @param bluetoothId device bluetooth address
	 * @param listener connecting device callback interface
	 */
	public void connect(final String bluetoothId, final ConnectListener listener) {
		// The link work runs on a worker thread, and the listener is always answered through the
		// handler, either with onSucc or with onError code 53249 when connect returns false or
		// throws.
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// No device linked yet, so a new CommBluetooth is made for the requested address
				// and installed in the protocol before connecting.
				if (currentBluetoothId.equals("")) {
					AppDebug.d(TAG, "first connect...");
					icomm = new CommBluetooth(context, bluetoothId);
					proto.setComm(icomm);
				} else {
					AppDebug.d(TAG, "has connected...");
					// The same address as the current link reuses the existing comm object and
					// simply calls proto.connect() again. A different address closes the old link
					// first, and a failed close is only printed.
					if (!bluetoothId.equals(currentBluetoothId)) {
						AppDebug.d(TAG, "connect another device...");
						try {
							proto.close();
						} catch (BaiFuTongException e) {
							e.printStackTrace();
						}
						// The id is cleared before the new attempt, so if the connect below fails
						// the instance is left with no current device rather than a stale one.
						currentBluetoothId = "";
						icomm = new CommBluetooth(context, bluetoothId);
						proto.setComm(icomm);
					}
				} 
				
				try {
					if (proto.connect()) {
						// The address is recorded only after a successful connect, which is what
						// the next connect call compares against.
						currentBluetoothId = bluetoothId;
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onSucc();
							}
						});
					} else {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onError(53249, RespCode.getRespCodeMsg(53249));
							}
						});
					}
				} catch (BaiFuTongException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53249, RespCode.getRespCodeMsg(53249));
						}
					});
				}
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Close device.
	 */
	public void closeDevice() {
		// Runs asynchronously with no callback. The current id is cleared even if proto.close()
		// throws, so the next connect always builds a new CommBluetooth.
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				AppDebug.d(TAG, "try close device...");
				if (proto != null) {
					try {
						proto.close();
					} catch (BaiFuTongException e) {
						e.printStackTrace();
					}
				}
				currentBluetoothId = "";
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Get device information.Driving with onSucc and onError callback.
	 * 
	 * @param listener get device information callback interface
	 */
	public void getDeviceInfo(final GetDeviceInfoListener listener) {
		// When the link is not up, the error 53250 is posted and the method returns without
		// starting a thread. Every later operation begins with the same check.
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Cmd cmd = Cmd.cmdTable.get(CmdType.GET_DEVICE_INFO);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS);
				// GET_DEVICE_INFO carries no payload. The exchange allows 30000 ms, of which
				// dataSendAndRecv gives a third (10000 ms) to the send, and a null result means
				// the exchange failed.
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				// Any status other than RespCode.SUCCESS is passed to the listener as the error
				// code, with its message looked up in the response code table.
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				byte[] respData = apduRecv.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
						}
					});
					
					AppDebug.e(TAG, "no resp data");
					return;
				}
				// Parsing runs on the worker thread, and the finished device info is handed to
				// onSucc on the handler thread. A payload that is not in key=value form gives an
				// info object with no fields set.
				final MposDeviceInfo deviceInfo = parseDeviceInfo(respData);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onSucc(deviceInfo);
					}
				});
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Load master key to device. Driving with onSucc and onError callback.
	 * 
	 * @param masterKey master key
	 * @param listener load master key callback interface
	 */
	public void loadMasterKey(final byte[] masterKey, final LoadMasterKeyListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		// The master key is not sent until a fresh device info round trip has returned the product
		// serial number. The onSucc below starts a second worker thread for the key load itself.
		getDeviceInfo(new GetDeviceInfoListener() {
			
			@Override
			public void onSucc(final MposDeviceInfo devInfo) {
				threadHandleDevice = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// the master key is encrypted with the product serial number before sending
						String doubleSn = Convert.bcd2Str(devInfo.getProductSN().getBytes());
						// doubleSn is built by bcd2Str from the serial number's bytes, and its
						// bytes are passed to Algo.tdes together with the plain master key and
						// mode value 1. Only the bcd2Str text of the resulting cipher bytes is
						// placed in the payload.
						byte[] cipherMasterKey = Algo.tdes(doubleSn.getBytes(), masterKey, 1);
						String sendData = "masterKey=" + Convert.bcd2Str(cipherMasterKey);
						AppDebug.d(TAG, "send master key data");
						
						Cmd cmd = Cmd.cmdTable.get(CmdType.LOAD_MASTER_KEY);
						Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sendData.getBytes());
						final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
						if (apduRecv == null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									listener.onError(53250, RespCode.getRespCodeMsg(53250));
								}
							});
							return;
						}
						if (apduRecv.getStatus() != RespCode.SUCCESS) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
								}
							});
							AppDebug.e(TAG, "resp code != 9000");
							return;
						}
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								listener.onSucc();
							}
						});
					}
				});
				threadHandleDevice.start();
			}
			
			@Override
			public void onError(int errCode, String errDesc) {
				// Errors from the device info step arrive already on the handler thread, so they
				// are forwarded directly with their original code.
				listener.onError(errCode, errDesc);
			}
		});
	}
	
	/**
	 * Load work key to device. Driving with onSucc and onError callback.
	 * 
	 * @param keyType key type
	 * @param workKey work key
	 * @param listener load work key callback interface
	 */
	public void loadWorkKey(final KeyType keyType, final byte[] workKey, final LoadWorkKeyListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The payload carries the enum name from keyType.toString() and the work key as
				// bcd2Str text. The same keyType is echoed back to onSucc so the caller can tell
				// which load finished.
				String sendData = "keyType=" + keyType.toString();
				sendData += "|keyData=" + Convert.bcd2Str(workKey);
				AppDebug.d(TAG, "send work key data, keyType=" + keyType.toString());
				
				Cmd cmd = Cmd.cmdTable.get(CmdType.LOAD_WORKING_KEY);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onSucc(keyType);
					}
				});
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Check card. Driving with onSucc and onError callback.
	 * 
	 * @param type card type, magnetic stripe card and IC card
	 * @param timeout wating card time-out, units: s
	 * @param listener checking card callback interface
	 */
	public void checkCard(final CardType type, final int timeout, final CheckCardListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// MAGNETIC_CARD sends "S", IC_CARD sends "I" and MAGNETIC_IC_CARD sends "SI". Any
				// other type leaves cardType empty in the payload.
				String inputType = "";
				if (type == CardType.MAGNETIC_CARD) {
					inputType = "S";
				} else if (type == CardType.IC_CARD) {
					inputType = "I";
				} else if (type == CardType.MAGNETIC_IC_CARD) {
					inputType = "SI";
				}
				
				String sendData = "cardType=" + inputType;
				sendData += "|timeout=" + timeout;
				AppDebug.d(TAG, "send data string: " + sendData);
				
				Cmd cmd = Cmd.cmdTable.get(CmdType.WAITING_CARD);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sendData.getBytes());
				// The timeout is given in seconds and converted to milliseconds. For example, 60 s
				// becomes 60000 ms, so the send gets 20000 ms and the receive waits up to 60000
				// ms. A timeout of 0 gives zero for both.
				final Apdu apduRecv = dataSendAndRecv(apduSend, timeout*1000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				byte[] respData = apduRecv.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
						}
					});
					
					AppDebug.e(TAG, "no resp data");
					return;
				}
				final Hashtable<String, String> items = parseKeyValue(respData);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The reply must contain a cardType entry whose value is exactly "S" or
						// "I". An empty table, a missing key or any other value, including "SI",
						// is reported as 53251.
						if (items.size() == 0 || !items.containsKey("cardType")) {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
							return;
						}
						CardType cardType = null;
						String cardTypeStr = items.get("cardType");
						if (cardTypeStr.equals("S")) {
							cardType = CardType.MAGNETIC_CARD;
						} else if (cardTypeStr.equals("I")) {
							cardType = CardType.IC_CARD;
						} else {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
							return;
						}
						
						listener.onSucc(cardType);
					}
				});
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Process magnetic stripe card. Driving with onSucc and onError callback.
	 * 
	 * @param amount transaction amount 
	 * @param timeout process magnetic stripe card time-out, units: s
	 * @param listener process result callback interface
	 */
	public void magProcess(final String amount, final int timeout, final MagProcessListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The amount string is sent exactly as given, and the timeout is in seconds here
				// as well, converted to milliseconds for the exchange.
				String sendData = "amount=" + amount;
				sendData += "|timeout=" + timeout;
				AppDebug.d(TAG, "send data string: " + sendData);
				
				Cmd cmd = Cmd.cmdTable.get(CmdType.MAG_CARD_PROCESS);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, timeout*1000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				byte[] respData = apduRecv.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
						}
					});
					
					AppDebug.e(TAG, "no resp data");
					return;
				}
				
				final Hashtable<String, String> items = parseKeyValue(respData);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Every field is optional. Missing keys leave the matching setter
						// uncalled, so an empty or malformed reply still reaches onSucc with an
						// empty result. The cipher tracks are stored as the raw bytes of their
						// text, while the pinblock text is converted with str2Bcd.
						MagProcessResult result = new MagProcessResult();
						if (items.containsKey("cipherTrack2")) {
							String track2Cipher = items.get("cipherTrack2");
							result.setCipherTrack2(track2Cipher.getBytes());
						}
						if (items.containsKey("cipherTrack3")) {
							String track3Cipher = items.get("cipherTrack3");
							result.setCipherTrack3(track3Cipher.getBytes());
						}
						if (items.containsKey("pan")) {
							String pan = items.get("pan");
							result.setPan(pan);
						}
						if (items.containsKey("pinblock")) {
							String pinblock = items.get("pinblock");
							result.setPinblock(Convert.str2Bcd(pinblock));
						}
						if (items.containsKey("expiry")) {
							String expiry = items.get("expiry");
							result.setExpiry(expiry);
						}
						
						listener.onSucc(result);
					}
				});
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Start PBOC. Driving with onSucc and onError callback.
	 * 
	 * @param param transaction parameters 
	 * @param listener start PBOC callback interface
	 */
	public void startPBOC(final StartPBOCParam param, final StartPBOCListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The single transType byte is wrapped in an array so bcd2Str can turn it into
				// text. The amounts and dateTime are placed in the payload exactly as the param
				// getters return them.
				byte[] transType = new byte[1];
				transType[0] = param.getTransType();
				String sendData = "transType=" + Convert.bcd2Str(transType);
				sendData += "|authAmt=" + param.getAuthAmount();
				sendData += "|otherAmt=" + param.getOtherAmount();
				sendData += "|dateTime=" + param.getDateTime();
				AppDebug.d(TAG, "send data string: " + sendData);
				
				Cmd cmd = Cmd.cmdTable.get(CmdType.START_PBOC);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				
				final byte[] respData = apduRecv.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
						}
					});
					
					AppDebug.e(TAG, "no resp data");
					return;
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Parsing happens on the handler thread here. A missing result key leaves
						// the option unset, while a result value other than APPROVED, DENIAL,
						// FALLBACK or ONLINE aborts with 53251 before onSucc is called.
						Hashtable<String, String> items = parseKeyValue(respData);
						StartPBOCResult result = new StartPBOCResult();
						
						if (items.containsKey("result")) {
							String optionResult = items.get("result");
							
							if(optionResult.equals("APPROVED")){
								result.setOptionl(StartPBOCResultOption.APPROVED);
							}else if(optionResult.equals("DENIAL")){
								result.setOptionl(StartPBOCResultOption.DENIAL);
							}else if(optionResult.equals("FALLBACK")){
								result.setOptionl(StartPBOCResultOption.FALLBACK);
							}else if(optionResult.equals("ONLINE")){
								result.setOptionl(StartPBOCResultOption.ONLINE);
							}else{
								listener.onError(53251, RespCode.getRespCodeMsg(53251));
								return;
							}
						}
						if (items.containsKey("track2Cipher")) {
							// track2Cipher keeps the raw text bytes, while pinBlock and iccData
							// are converted from text with str2Bcd, matching how magProcess treats
							// the same kinds of field.
							result.setTrack2Cipher(items.get("track2Cipher").getBytes());
						}
						if (items.containsKey("pan")) {
							result.setPan(items.get("pan"));
						}
						if (items.containsKey("cardSeq")) {
							result.setCardSeq(items.get("cardSeq"));
						}
						if (items.containsKey("expiry")) {
							result.setExpiry(items.get("expiry"));
						}
						if (items.containsKey("pinBlock")) {
							result.setPinBlock(Convert.str2Bcd(items.get("pinBlock")));
						}
						if (items.containsKey("iccData")) {
							result.setIccData(Convert.str2Bcd(items.get("iccData")));
						}
						
						listener.onSucc(result);
					}
				});
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Online data process. Driving with onSucc and onError callback.
	 * 
	 * @param onlineData The data of Online Data Process
	 * @param listener online data process callback interface
	 */
	public void onlineDataProcess(final PBOCOnlineData onlineData, final PBOCOnlineDataProcessListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String sendData = "authRespCode=" + onlineData.getAuthRespCode();
				// The online data bytes are turned into text with bcd2Str, and the auth response
				// code is sent as returned by the getter.
				sendData += "|onlineData=" + Convert.bcd2Str(onlineData.getOnlineData());
				AppDebug.d(TAG, "send data string: " + sendData);
				
				Cmd cmd = Cmd.cmdTable.get(CmdType.PBOC_ONLINE_PROCESS);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS, (byte)0x00, (byte)0x00, sendData.getBytes());
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				
				// There is no separate null check on the payload here. parseKeyValue returns an
				// empty table for null or empty data, so such a reply still ends in onSucc with a
				// result that has no iccData.
				Hashtable<String, String> items = parseKeyValue(apduRecv.getRspData());
				final OnlineDataProcessResult result = new OnlineDataProcessResult();
				if (items.containsKey("iccData")) {
					result.setIccData(Convert.str2Bcd(items.get("iccData")));
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onSucc(result);
					}
				});
			}
		});
		threadHandleDevice.start();
	}
	
	/**
	 * Get card number. Driving with onSucc and onError callback.
	 * 
	 * @param listener get card number callback interface
	 */
	public void getCardNumber(final GetCardNumberListener listener) {
		if (proto == null || !proto.isConnected()) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onError(53250, RespCode.getRespCodeMsg(53250));
				}
			});
			AppDebug.e(TAG, "bt not connected");
			return;
		}
		
		threadHandleDevice = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Cmd cmd = Cmd.cmdTable.get(CmdType.GET_CARD_NUMBER);
				Apdu apduSend = new Apdu(cmd.CLA, cmd.INS);
				final Apdu apduRecv = dataSendAndRecv(apduSend, 30000);
				if (apduRecv == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53250, RespCode.getRespCodeMsg(53250));
						}
					});
					return;
				}
				if (apduRecv.getStatus() != RespCode.SUCCESS) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(apduRecv.getStatus(), RespCode.getRespCodeMsg(apduRecv.getStatus()));
						}
					});
					
					AppDebug.e(TAG, "resp code != 9000");
					return;
				}
				byte[] respData = apduRecv.getRspData();
				if (respData == null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
						}
					});
					
					AppDebug.e(TAG, "no resp data");
					return;
				}
				final Hashtable<String, String> items = parseKeyValue(apduRecv.getRspData());
				// Success requires a pan entry in the reply, and its text is passed unchanged to
				// onSucc. Without it, error 53251 is reported.
				if (items.containsKey("pan")) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onSucc(items.get("pan"));
						}
					});
				} else {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(53251, RespCode.getRespCodeMsg(53251));
						}
					});
				}
			}
		});
		threadHandleDevice.start();
	}
	
	// 发送和接受数据
	private synchronized Apdu dataSendAndRecv(Apdu apduSend, int timeout) {
		// synchronized on the instance, so exchanges from overlapping worker threads run one at a
		// time, each waiting for the previous send and receive to finish before sending.
		byte[] sendData = apduSend.packReqBytes();
		byte[] recvData = null;
		try {
			// The send is given a third of the total timeout and the receive the full amount. For
			// 30000 ms that is 10000 ms for the send and up to 30000 ms for the reply, so the
			// worst case is about 40000 ms.
			proto.send(sendData, timeout/3);
			recvData = proto.recv(timeout);
			Apdu apduRecv = new Apdu();
			// The received bytes are handed to the Apdu whole, and callers then read the status
			// with getStatus and the payload with getRspData. Any BaiFuTongException from send or
			// recv returns null, which every caller reports as 53250.
			apduRecv.setRspData(recvData);
			return apduRecv;
		} catch (BaiFuTongException e) {
			AppDebug.e(TAG, "send && recv error");
			e.printStackTrace();
			return null;
		}
	}
	
	// 解析数据
	private Hashtable<String, String> parseKeyValue(byte[] data) {
		Hashtable<String, String> items = new Hashtable<String, String>();
		if (data == null || data.length <= 0) {
			return items;
		}
		
		// The bar is escaped because split takes a regular expression. For example,
		// "pan=6222|expiry=2512" gives {pan=6222, expiry=2512}. new String(data) decodes with the
		// platform default charset.
		String[] pairs = new String(data).split("\\|");
		for (int i = 0; i < pairs.length; ++i) {
			// One segment without "=" throws away everything already parsed and returns an empty
			// table. An empty middle segment, as in "a=1||b=2", also triggers this, while trailing
			// empty segments are dropped by split and never reach the loop.
			if (!pairs[i].contains("=")) {
				AppDebug.e(TAG, "data format error, not format \"key=value\"");
				items = new Hashtable<String, String>();
				return items;
			}
			// Only the first "=" splits the pair, so a value may itself contain "=", as in "k=a=b"
			// giving key "k" and value "a=b". A repeated key keeps its last value, and only keys
			// are logged, never values.
			int position = pairs[i].indexOf("=");
			String key = pairs[i].substring(0, position);
			String value = pairs[i].substring(position+1);
			
			AppDebug.d(TAG, "key=\"" + key + "\"");
			
			items.put(key, value);
		}
		
		return items;
	}
	
	// 解析设备信息
	private MposDeviceInfo parseDeviceInfo(byte[] data) {
		// Each field is copied only when its key is present. An empty table from a malformed reply
		// gives an info object with no fields set, and loadMasterKey then calls getProductSN on
		// it.
		MposDeviceInfo deviceInfo = new MposDeviceInfo();
		Hashtable<String, String> items = parseKeyValue(data);
		if (items.containsKey("model")) {
			deviceInfo.setModel(items.get("model"));
		}
		if (items.containsKey("vendor")) {
			deviceInfo.setVendor(items.get("vendor"));
		}
		if (items.containsKey("productSN")) {
			deviceInfo.setProductSN(items.get("productSN"));
		}
		if (items.containsKey("customerSN")) {
			deviceInfo.setCustomerSN(items.get("customerSN"));
		}
		if (items.containsKey("appVersion")) {
			deviceInfo.setAppVersion(items.get("appVersion"));
		}
		
		return deviceInfo;
	}
}
