/*
 * Runs a loopback HTTP proxy that forwards browser traffic to an SSG gateway through SSGSocket,
 * putting an 8-byte session id in front of the first request and adding identifying headers to
 * request headers. set_ssg_connection_param sets the target and credentials, and connect_ssg picks
 * a gateway through connectAnySsg, then stores the session id, policy and mars settings.
 * start_proxy launches LocalProxyServer, which accepts on proxyPort and starts one
 * ConnectionHandler per client. Each handler opens its own SSGSocket, exchanges the first request
 * and reply, renews an expired session, then hands both sockets to two RelayThreads. sessionId,
 * connectError, connectedSsgInfo and policyData are shared across these threads, and lock
 * serializes accept handling with stop_proxy.
 */
package jp.co.zensavia.common.ssg;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.security.KeyChain;
import android.security.KeyChainException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.preferences.CommonSharedPreferences;
import jp.co.zensavia.common.utils.AccessPoint;
import jp.co.zensavia.common.utils.SSBUtils;
import jp.co.zensavia.securebrowserpro.Application_SSB;
import jp.co.zensavia.securebrowserpro.SSBConst;

/**
 * clone relies on Object.clone, so the copy shares every reference field with this instance,
 * including sessionId, ssgInfoItems, openSockets and lock.
 */
public class SSGProxy implements Cloneable {

	/**
	 * Accept loop thread. If binding or accepting fails, it closes everything it tracked and
	 * rebinds after a pause until shutdown is called.
	 */
	private class LocalProxyServer extends Thread
	{
		/**
		 * Written by shutdown from another thread and read by the accept loop, so it is volatile.
		 */
		private volatile boolean stopped = false;
		private ServerSocket serverSocket;

		/**
		 * Only raises the flag. A blocked accept() keeps waiting until a connection arrives, which
		 * is why stop_proxy opens a throwaway connection right after calling this.
		 */
		public void shutdown() {
			SSBLog.d("LocalProxy: shutdown");
			stopped = true;
		}

		@Override
		public void run() {
			while(!stopped) {
				try {
					// A fresh server socket is bound on each pass of the outer loop, on the local
					// host address with a backlog of 50.
					serverSocket = new ServerSocket(proxyPort, 50, InetAddress.getLocalHost());
					SSBLog.d("LocalProxy: start");
					for(;;) {
						if (stopped)
							break;
						Socket browserSocket = serverSocket.accept();
						if (Application_SSB.SSBP_DEBUGTRACE) {
							SSBLog.d("accept port:" + browserSocket.getPort());
						}

						// Holding lock while a handler starts makes stop_proxy's logout and
						// shutdown wait until the current connection has been dealt with, and the
						// stopped check inside it drops a connection accepted during shutdown.
						synchronized(lock) {
							if (stopped) {
								SSBLog.d("LocalProxy: halted");
								browserSocket.close();
								break;
							}

							// In Doze idle mode, incoming browser connections are closed without
							// contacting the gateway.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != powerManager) {
								if (powerManager.isDeviceIdleMode()) {
									browserSocket.close();
									continue;
								}
							}

							// On Android 10 and later, connections made while the app is in the
							// background are refused unless the app's isLaunchSSDClient flag is
							// set.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								Application_SSB app = (Application_SSB)context.getApplicationContext();
								if (app.getAppStatus() == Application_SSB.AppStatus.BACKGROUND &&
										!app.isLaunchSSDClient()) {
									SSBLog.t("LocalProxy: background");
									browserSocket.close();
									continue;
								}
							}

							// connectError is shared with the handlers. Any error other than none
							// or an SSG connection error, such as an auth failure a handler
							// recorded, stops new handlers from starting until some call resets
							// it.
							if (connectError != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR  &&
								connectError != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION) {
							SSBLog.d("skip launch proxy: " + connectError);
							browserSocket.close();
							} else {
								Thread handler = new ConnectionHandler(browserSocket);
								handler.start();
								try {
									// Waits up to 40 000 ms (20 × 2000) for the handler. The
									// handler returns as soon as its relay threads start, so
									// connections are set up one at a time while the relays run in
									// parallel.
									handler.join(20 * 2000L);
								} catch (InterruptedException e) {
									SSBLog.d("ProxyThreadLauncher interrupted.");
								}
							}
						}
					}
				} catch (MalformedURLException e) {
					SSBLog.d(e);
				} catch (IOException e) {
					SSBLog.d(e);
				} finally {
					SSBLog.d("LocalProxy: finally");
					try {
						// Closing the tracked relay sockets before rebinding ends every relay
						// started from the failed server socket.
						closeOpenSockets();
						if (serverSocket != null) {
							serverSocket.close();
						}
					} catch (IOException e) {
						SSBLog.d(e);
					}
				}
				// require sleep time
				if (!stopped) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						SSBLog.d(e);
					}
				}
			}
			SSBLog.d("LocalProxy: stopped");
		}
	}
	/**
	 * Does nothing, but callers still build their message strings before calling it.
	 */
	private void log(String msg) {
		// trace output is disabled
	}

	/**
	 * Handles one browser connection. It checks the caller, opens a gateway session, sends the
	 * first request with the session id in front, handles the first reply, then passes both
	 * sockets to two relay threads.
	 */
	private class ConnectionHandler extends Thread
	{
		private Socket browserSocket;
		private SSGSocket ssgSocket;

		public ConnectionHandler(Socket socket) {
			super();
			
			browserSocket = socket;

			log(String.format("%05d - Start.", browserSocket.getPort()));
		}

		@Override
		public void run() {

			// Bounds both the first browser read and the first gateway reply. A read that fills
			// all 8192 bytes triggers the session check below.
			final int MAXMTU = 8192;
			byte[] originalRequest = new byte[MAXMTU];
			byte[] modifiedRequest = null;
			boolean is_ignore_verify = false;
			// Stays true on every early return and exception path, so finally closes both sides.
			// It becomes false only once the relay threads own the sockets.
			boolean closeOnExit = true;
			OutputStream ssgOutputStream = null;
			InputStream ssgInputStream = null;
			InputStream fromBrowserStream = null;
			OutputStream toBrowserStream = null;

			try {
				// 対象外Appからのアクセス通知
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					// Before Android 10, the client's source port is looked up in the kernel TCP
					// tables, so only connections from allowed UIDs are served. Both the IPv4 and
					// IPv6 tables are checked.
					if (!isPortOwnedByAllowedUid("/proc/net/tcp", browserSocket.getPort()) &&
							!isPortOwnedByAllowedUid("/proc/net/tcp6", browserSocket.getPort())) {
						SSBLog.d("Illegal remote: " + browserSocket.getInetAddress().getHostAddress() + ":" + browserSocket.getPort());
						return;
					}
				}
				// connect SSG via SSGSocket
				if (connectedSsgInfo != null) {
					// Uses the gateway that connectAnySsg last reached, and falls back to the
					// configured host only when none has been recorded.
					ssgSocket = new SSGSocket(context, connectedSsgInfo.getHost(), connectedSsgInfo.getPort());
				} else {
					ssgSocket = new SSGSocket(context, ssgHost, ssgPort);
				}
				// Credentials are passed on only when both the id and the password are non-empty,
				// matching how set_ssg_connection_param stores them.
				if (userid != null && !userid.isEmpty()
						&& passwd != null && !passwd.isEmpty()) {
					ssgSocket.setUserid(userid);
					ssgSocket.setPasswd(passwd);
				}
				if (alias != null && privateKey != null && certificateChain != null) {
					ssgSocket.setAlias(alias);
					ssgSocket.setPrivateKey(privateKey);
					ssgSocket.setCertificateChain(certificateChain);
				}
				ssgSocket.setSession_id(sessionId);
				// The certificate check is skipped when the policy's SSG1 item is false or the
				// user preference asks to ignore it.
				is_ignore_verify = !(new SSGPolicy(policyData).getPolicyBoolean(SSGPolicy.ITEM.SSG1));
				if (!is_ignore_verify) {
					is_ignore_verify = new CommonSharedPreferences(context).isIgnoreVerify();
				}
				// Writes the shared connectError, so a failure here also changes what the accept
				// loop does for later connections.
				connectError = ssgSocket.connect(is_ignore_verify, SSGSocket.CMD.CMD_RENEWID);
				if (connectError != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
					SSBLog.d("SSGSocket connection failed:" + connectError);
					return;
				}
				setLocalAddress(ssgSocket.getSocket().getLocalAddress());
				int localPort = ssgSocket.getSocket().getLocalPort();
				SSGPolicy shouldRefreshViaSharedPrefs = null;
				// An all-zero session id means no session existed. The policy carried by this
				// connect's extra data is kept so it can be broadcast once the first reply
				// arrives.
				if(Arrays.equals(sessionId, emptySessionId)) {
					shouldRefreshViaSharedPrefs = new SSGPolicy(ssgSocket.getExt_data());
				}
				// sessionId now refers to the array the socket returns. The arraycopy calls later
				// overwrite that array in place.
				sessionId = ssgSocket.getSession_id();
				// read/write from/to SSG
				ssgOutputStream = ssgSocket.getSocket().getOutputStream();
				ssgInputStream = ssgSocket.getSocket().getInputStream();
				// read/write from/to Browser
				toBrowserStream = browserSocket.getOutputStream();
				fromBrowserStream = browserSocket.getInputStream();

				// read the Browser request; give up after 4 timeouts without data
				ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
				// The loop ends on end of stream, after the first read that returns data, or after
				// four read timeouts with nothing read. A single read fills at most 8192 bytes, so
				// len never exceeds MAXMTU.
				int timeout_count = 0;
				while (true) {
					try {
						int readLen = fromBrowserStream.read(originalRequest);
						if (readLen <= 0) {
							break;
						}
						requestBuffer.write(originalRequest, 0, readLen);
					} catch (SocketTimeoutException e) {
						timeout_count++;
						SSBLog.d("timeout occurred");
					}
					if (requestBuffer.size() != 0 || timeout_count >= 4) {
						break;
					}
				}

				int len = requestBuffer.size();
				if (len == 0) {
					log("read : 0");
					return;
				}
				if (0 > len) {
					log("read : -1");
					return;
				}
				log("read : " + len);

				// When the first read filled the whole buffer, a cloned socket connects without a
				// command to ask whether the session is still valid. An expired session is
				// replaced before anything is sent.
				if (len >= MAXMTU) {
					SSGSocket session_socket = (SSGSocket) ssgSocket.clone();
					SSGSocket.SSG_SOCKET_ERROR session_recovery_error = session_socket.connect(is_ignore_verify, SSGSocket.CMD.CMD_NONE);
					if (session_recovery_error != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
						SSBLog.d("SSG connection failed(check session id)");
						session_socket.disconnect();
						return;
					}
					boolean session_valid = session_socket.checkSessionID();
					session_socket.disconnect();
					if (!session_valid) {
						SSBLog.d("session expired");
						ssgSocket.clearSession_id();
						ssgOutputStream.close();
						ssgInputStream.close();
						connectError = connectAnySsg(ssgSocket, is_ignore_verify);
						if (connectError != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
							log("select_and_connect_ssg failed:" + connectError);
							return;
						}
						// The new id is copied into the existing array rather than reassigned, so
						// every holder of sessionId sees the same bytes.
						System.arraycopy(ssgSocket.getSession_id(), 0, sessionId, 0, sessionId.length);
						ssgOutputStream = ssgSocket.getSocket().getOutputStream();
						ssgInputStream = ssgSocket.getSocket().getInputStream();
					}
				}

				// update Request(Header)
				byte[] request = requestBuffer.toByteArray();
				// buildProxyRequest returns null when the data does not start with an HTTP method
				// line. In that case the raw bytes are forwarded unchanged below.
				modifiedRequest = buildProxyRequest(request, len, getIPAddress(), userid);

				// Request header up
				int writeLen = 0;
				ByteBuffer buf;
				if(modifiedRequest != null) {
					// Eight extra bytes hold the session id, which must be exactly 8 bytes. For
					// example, a 300-byte rewritten request is sent as a 308-byte write.
					writeLen = modifiedRequest.length + 8;
					// Write and Send Session ID
					buf = ByteBuffer.allocate(writeLen);
					buf.put(sessionId);
					buf.put(modifiedRequest, 0, modifiedRequest.length);
				}
				else {
					writeLen = len + 8;
					// Write and Send Session ID
					buf = ByteBuffer.allocate(writeLen);
					buf.put(sessionId);
					buf.put(request, 0, len);
				}
				ssgOutputStream.write(buf.array(), 0, writeLen);
				ssgOutputStream.flush();
				log("write: " + writeLen);

				// If the browser has already sent more data, the first reply is not read here. The
				// receiving relay then sees the first-packet flag unset and strips the 8-byte id
				// itself.
				if (fromBrowserStream.available() != 0) {
					SSBLog.d("read Browser request(%d bytes available)", fromBrowserStream.available());
				} else {
					// Session ID check
					byte[] dstBuffer = new byte[MAXMTU];
					// A single read is taken as the whole first reply, and it must contain at
					// least the 8-byte session id.
					int session_len = ssgInputStream.read(dstBuffer);
					if (session_len < 8) {
						log("read(ssg) failed");
						return;
					}
					log("read(ssg) : " + session_len);

					// An authentication result instead of data ends the connection. One specific
					// result value is recorded as an attribute check error and any other as an
					// auth failure, and either one blocks later handlers in the accept loop.
					SP_AUTH_RESULT authline = new SP_AUTH_RESULT();
					if (authline.isAuthResult(dstBuffer)) {
						authline.setBytes(dstBuffer);
						if(authline.get_result() == -2147483646) {
							connectError = SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_ATTRCHECK;
						} else {
							connectError = SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_AUTHFAILED;
						}
						// auth error occur
						return;
					}
					// Marks the first reply as consumed, so the gateway-to-browser relay forwards
					// later packets without stripping anything.
					ssgSocket.setFirstPacketRead();
					ByteBuffer buffer = ByteBuffer.wrap(dstBuffer);
					byte[] compareSessionId = new byte[8];
					byte[] responseData = new byte[MAXMTU];
					buffer.get(compareSessionId);
					buffer.get(responseData, 0, session_len - 8);
					// An all-zero id in the reply means the gateway dropped the session. The
					// handler reconnects, overwrites the first 8 bytes of buf with the new id,
					// resends the same request once and reads the reply again.
					if (Arrays.equals(compareSessionId, emptySessionId)) {
						SSBLog.d("session expired");
						ssgSocket.clearSession_id();
						ssgOutputStream.close();
						ssgInputStream.close();
						connectError = connectAnySsg(ssgSocket, is_ignore_verify);
						if (connectError != SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
							log("select_and_connect_ssg failed:" + connectError);
							return;
						}
						System.arraycopy(ssgSocket.getSession_id(), 0, sessionId, 0, sessionId.length);
						ssgOutputStream = ssgSocket.getSocket().getOutputStream();
						ssgInputStream = ssgSocket.getSocket().getInputStream();
						// resend the request with the new session id
						((Buffer) buf).rewind();
						buf.put(sessionId);
						ssgOutputStream.write(buf.array(), 0, writeLen);
						ssgOutputStream.flush();
						log("write: " + writeLen);

						session_len = ssgInputStream.read(dstBuffer);
						if (session_len < 8) {
							SSBLog.d("renewSession_id failed");
							return;
						}
						log("read(ssg) : " + session_len);
						((Buffer) buffer).rewind();
						buffer.get(compareSessionId);
						buffer.get(responseData, 0, (session_len - 8));
						// A renewed session brings new policy data, which is broadcast below just
						// like a first login.
						shouldRefreshViaSharedPrefs = new SSGPolicy(ssgSocket.getExt_data());
					}
					// Records the connected gateway's host name on the current access point,
					// updates the app's connected SSG info, and sends a local logout-check
					// broadcast with reason 1 and the new policy.
					if (shouldRefreshViaSharedPrefs != null) {
						Application_SSB app = (Application_SSB) context.getApplicationContext();
						AccessPoint currentAP = app.getConnectedAccessPoint();
						if (currentAP != null) {
							currentAP.setSSGHostName(shouldRefreshViaSharedPrefs.getHostname());  // 接続したSSGのホスト名を保持する
						}
						app.updateConnectedSSGInfo(connectedSsgInfo);
						Intent intent = new Intent();
						intent.setAction(SSBConst.CHECK_LOGOUT_INTENT_ACTION);
						intent.putExtra(SSBConst.CHECK_LOGOUT_EXTRA_REASON, 1);
						intent.putExtra(SSBConst.CHECK_LOGOUT_EXTRA_NEW_POLICY, shouldRefreshViaSharedPrefs);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
					// Drops the 8-byte id. For example, a 520-byte reply gives 512 bytes to the
					// browser.
					int responseLen = session_len - 8;
					processPacket(responseData, responseLen);
					toBrowserStream.write(responseData, 0, responseLen);
					toBrowserStream.flush();
					log("write(local) : " + responseLen);
				}

				// Thread for Browser -> SSG
				final Thread sendTh = new RelayThread(browserSocket, ssgSocket);

				// Thread for SSG -> Browser
				final Thread receiveTh = new RelayThread(ssgSocket, browserSocket);

				// Start 2 Thread
				sendTh.start();
				// One relay per direction. Each relay closes both of its sockets when it ends, so
				// when either side closes, the other relay's blocked read fails and it ends too.
				receiveTh.start();

				// the relay threads own the sockets from here on
				closeOnExit = false;
				log("sync thread end: not close");
				return;
			} catch (IOException e) {
				log("IOException: " + e.getMessage());
			} catch (ArrayIndexOutOfBoundsException e) {
				log("ArrayIndexOutOfBoundsException: " + e.getMessage());
			} finally {
				// Runs on every exit that did not hand the sockets to relays, including the early
				// returns for refused callers and failed connects.
				if (closeOnExit) {
					log("sync thread end: close");
					try {
						if (ssgOutputStream != null) { ssgOutputStream.close(); }
						if (ssgInputStream != null) { ssgInputStream.close(); }
						if (toBrowserStream != null) { toBrowserStream.close(); }
						if (fromBrowserStream != null) { fromBrowserStream.close(); }
						if (null != ssgSocket) { ssgSocket.disconnect(); }
						browserSocket.close();
					} catch (IOException e) {
						SSBLog.d(e);
					}
				}
			}
		}
	}

	/**
	 * Copies one direction of a proxied connection until end of stream or an error. The
	 * constructor used decides the direction.
	 */
	protected class RelayThread extends Thread
	{
		Socket outSocket;
		Socket inSocket;
		SSGSocket ssgSocket;
		boolean fromSsg = false;

		/**
		 * Browser to gateway: reads the browser socket and writes the gateway socket.
		 */
		public RelayThread(final Socket in, final SSGSocket ssg) {
			super();

			inSocket = in;
			outSocket = ssg.getSocket();
			ssgSocket = ssg;

			log(String.format("%05d - %05d > %05d", inSocket.getPort(), outSocket.getLocalPort(), outSocket.getPort()));
		}

		/**
		 * Gateway to browser: fromSsg makes run strip the session id from the first packet when
		 * the handler has not already done so.
		 */
		public RelayThread(final SSGSocket ssg, final Socket out) {
			super();

			inSocket = ssg.getSocket();
			outSocket = out;
			ssgSocket = ssg;
			fromSsg = true;

			log(String.format("%05d - %05d < %05d", outSocket.getPort(), inSocket.getLocalPort(), inSocket.getPort()));
		}

		@Override
		public void run() {
			// Registered so closeOpenSockets can end this relay when the accept loop restarts.
			addOpenSocket(inSocket);
			addOpenSocket(outSocket);

			byte[] buffer = new byte[8192];

			OutputStream outStream = null;
			InputStream inStream = null;

			try {
				outStream = outSocket.getOutputStream();
				inStream = inSocket.getInputStream();
				for(;;) {
					final int len = inStream.read(buffer);
					if (len == -1) {
						log("read : -1");
						break;
					}
					if (len == 0) {
						log("read : 0");
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							SSBLog.d(e);
						}
						continue;
					}
					log("read : " + len);

					if (fromSsg) {
						SSGSocket localSSGSocket = ssgSocket;
						processPacket(buffer, len);
						// If the handler already consumed the first reply, data passes through
						// unchanged. Otherwise the first packet still starts with the 8-byte
						// session id, so a 108-byte read is written as 100 bytes from offset 8.
						if(localSSGSocket.isFirstPacketRead()) {
							// first packet already handled
							outStream.write(buffer, 0, len);
							log("write: " + len);
						} else {
							log("not isFirstRead");
							// first packet: strip the session id
							outStream.write(buffer, 8, len - 8);
							ssgSocket.setFirstPacketRead();
							log("write: " + (len - 8));
						}
					} else {
						// Every browser chunk that starts with a request line gets the extra
						// headers, so later requests on a kept-alive connection are tagged as
						// well. No session id is added after the first request.
						byte[] writePackets = buildProxyRequest(buffer, len, getIPAddress(), userid);
						if(writePackets != null) {
							outStream.write(writePackets, 0, writePackets.length);
							log("write: " + writePackets.length);
						}
						else {
							outStream.write(buffer, 0, len);
							log("write: " + len);
						}
					}
					outStream.flush();
				}
			} catch (IOException e)	{
				log("IOException: " + e.getMessage());
			} catch (ArrayIndexOutOfBoundsException e) {
				log("ArrayIndexOutOfBoundsException: " + e.getMessage());
			} catch (Exception e) {
				log("OtherException: " + e.getMessage());
			} finally {
				// Both sockets are closed whichever side ended, which also unblocks the relay
				// running the opposite direction.
				log("close");
				try {
					removeOpenSocket(inSocket);
					if(inStream != null) {
						inStream.close();
					}
					inSocket.close();
				} catch (IOException e) {
					SSBLog.d(e);
				}
				try {
					removeOpenSocket(outSocket);
					if(outStream != null) {
						outStream.close();
					}
					outSocket.close();
				} catch (IOException e) {
					SSBLog.d(e);
				}
			}
		}
	}

	/**
	 * The gateway most recently reached. Handlers and send_logout_ssg connect here instead of
	 * ssgHost when it is set.
	 */
	private SSGInfoItem connectedSsgInfo;
	private LocalProxyServer localServer;

	/**
	 * Shared socket used by connect_ssg, get_policy_ssg and connectPolicyTo. Each connection
	 * handler builds its own.
	 */
	private SSGSocket ssgSocket;
	private List<SSGInfoItem> ssgInfoItems;
	/**
	 * A 1-based index into ssgInfoItems where the next connectAnySsg resumes. Zero means start
	 * over with a fresh shuffle.
	 */
	private int ssgInfoItemsPos;

	private String ssgHost;
	private int ssgPort;
	private String localAddress;
	/**
	 * Loopback port that browsers connect to and that stop_proxy pokes to unblock accept.
	 */
	private int proxyPort = 1235;
	/**
	 * Session limit passed when connecting to every candidate gateway except the last.
	 */
	private int maxSession = 0;
	/**
	 * Sent in front of each new connection's first request. All zeros means there is no session.
	 */
	private byte sessionId[] = new byte[8];
	private int marsPort;
	private boolean marsTls;
	private byte[] policyData;
	private String userid;
	private String passwd;
	private String alias;
	private PrivateKey privateKey;
	private X509Certificate[] certificateChain;
	/**
	 * Last gateway result. It is written by connects, handlers and auth replies, and read by the
	 * accept loop and getConnect_err.
	 */
	private SSGSocket.SSG_SOCKET_ERROR connectError = SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
	private String agentString;

	private Context context = null;


	// security
	private List<Integer> uidWhitelist = new ArrayList<Integer>();
	private final byte[] emptySessionId	= new byte[8];
	/**
	 * Relay sockets currently open. Access is guarded by the list's own monitor rather than lock.
	 */
	private final List<Socket> openSockets = new ArrayList<Socket>();


	/**
	 * Held by the accept loop while it starts a handler and by stop_proxy while it logs out and
	 * shuts down.
	 */
	private final Object lock = new Object();

	private PowerManager powerManager = null;

	public void setMaxSession(int n) {
		maxSession = n;
	}
	/**
	 * The agent string is read once here and sent in the X-SSB-agent header of rewritten requests.
	 */
	public SSGProxy(Context context) {
		this.context = context;
		agentString = SSBUtils.getSSBAgentString(context);
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Returns null only when super.clone throws, which is logged.
	 */
	@Override
	public SSGProxy clone() {
		SSGProxy proxy = null;
		try {
			proxy = (SSGProxy) super.clone();
		} catch (CloneNotSupportedException e) {
			SSBLog.d(e);
		}
		return proxy;
	}

	private void processPacket(byte[] packet, int length) {
		// packet inspection hook; currently does nothing
	}

	/**
	 * Stored uppercased. For IPv6, the zone suffix is removed, so "fe80::1%wlan0" becomes
	 * "FE80::1". The result is sent in the identifier and forwarding headers.
	 */
	private void setLocalAddress(InetAddress localAddr) {
		final String ipAddress = localAddr.getHostAddress().toUpperCase();
		final String addr;
		if (localAddr instanceof Inet4Address) {
			addr = ipAddress;
		} else {
			final int delimIndex = ipAddress.indexOf('%');
			addr = (delimIndex >= 0) ? ipAddress.substring(0, delimIndex) : ipAddress;
		}
		localAddress = addr;
	}

	/**
	 * Rebuilds the header block line by line with CRLF endings, appends the extra headers, then
	 * copies the rest of the original bytes from readLen. readLen does not count the blank line,
	 * so the copied tail starts with the CRLF that ends the headers. For "GET / HTTP/1.1\r\nHost:
	 * a\r\n\r\n" (27 bytes), readLen is 16 + 9 = 25, and the tail is the final "\r\n". Offsets
	 * count characters, so they match bytes only for single-byte header text. The added headers
	 * must fit in the 512 spare bytes.
	 */
	private byte[] buildProxyRequest(final byte[] request, final int len, final String overrideIPAddress, final String overrideUserId) {
		String reqString = new String(request, 0, len);

		try {
			final BufferedReader input = new BufferedReader(new StringReader(reqString));

			int readLen = 0;

			String str = input.readLine();

			if(str != null && str.matches("^+(GET|HEAD|POST|PUT|DELETE|TRACE|CONNECT)+\\s.*")) {
				readLen += str.length() + 2;
				ByteBuffer buffer = ByteBuffer.allocate(len + 512); // extend 512 bytes
				buffer.put(str.getBytes());
				buffer.put("\r\n".getBytes());
				while(true) {
					str = input.readLine();
					if(str == null || str.length() == 0) {
						break;
					}
					readLen += str.length() + 2;
					buffer.put(str.getBytes());
					buffer.put("\r\n".getBytes());
				}

				// The agent header depends on the address, not the agent string, so it is added
				// only when a local address is known.
				if(overrideIPAddress != null && !overrideIPAddress.isEmpty()) {
					// add X-SSB-agent to buffer
					buffer.put(("X-SSB-agent: " + agentString).getBytes());
					buffer.put("\r\n".getBytes());
				}
				if(overrideIPAddress != null && !overrideIPAddress.isEmpty()) {
					// add overrideIPAddress to buffer
					buffer.put(("X-SSB-identifier: " + overrideIPAddress).getBytes());
					buffer.put("\r\n".getBytes());
					// add X-Forwarded-For to buffer
					buffer.put(("X-Forwarded-For: " + overrideIPAddress).getBytes());
					buffer.put("\r\n".getBytes());
				}
				if(overrideUserId != null && !overrideUserId.isEmpty()) {
					// add x-ssb-userid to buffer
					buffer.put(("X-SSB-userid: " + overrideUserId).getBytes());
					buffer.put("\r\n".getBytes());
				}
				if(len > readLen){
					buffer.put(request, readLen, len - readLen);
				}
				input.close();

				byte[] _request = new byte[buffer.position()];
				System.arraycopy(buffer.array(), 0, _request, 0, _request.length);

				return _request;
			}
			input.close();
		} catch (IOException e) {
			SSBLog.d(e);
			return null;
		}
		return null;
	}

	// 指定したポート番号が許可されたUIDに属しているかどうか判定
	private boolean isPortOwnedByAllowedUid(final String path, final int port) {
		final File file = new File(path);
		Scanner scanner = null;
		int uid = -1;
		boolean result = false;
		try {
			scanner = new Scanner(file);
			while(scanner.hasNextLine()) {
				final String str = scanner.nextLine().trim();
				if (str.startsWith("sl")) continue;

				final String[] parts = str.split("\\s+");
				final String[] localaddr = parts[1].split(":");
				final int local_port = Integer.valueOf(localaddr[1], 16);
				Integer.valueOf(parts[3], 16);
				uid = Integer.valueOf(parts[7]);
				if(local_port == port) {
					if(uid!=0 && !isUidAllowed(uid)) {
						SSBLog.d("Illegal UID");
						continue;
					}
					result = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			result = false;
		} finally {
			if(scanner != null) {
				scanner.close();
			}
		}
		return result;
	}

	/**
	 * Accepts a cached UID, the app's own UID, or any UID whose package signatures match this
	 * app's according to PackageManager.checkSignatures. The last two are cached for later calls.
	 */
	private boolean isUidAllowed(final int uid) {
		// have whitelist?
		for(Integer id : uidWhitelist) {
			if(id.intValue() == uid) {
				return true;
			}
		}
		// same uid
		final int myUid = android.os.Process.myUid();
		if (myUid == uid) {
			uidWhitelist.add(uid);
			return true;
		}
		// same pkg signature
		if (context.getPackageManager().checkSignatures(myUid, uid) == PackageManager.SIGNATURE_MATCH) {
			uidWhitelist.add(uid);
			return true;
		}
		// Default : Unknown/Unmatch
		return	false;
	}

	private void addOpenSocket(Socket socket) {
		// tracked so that closeOpenSockets() can close them
		synchronized (openSockets) {
			openSockets.add(socket);
		}
	}

	private void removeOpenSocket(Socket socket) {
		synchronized (openSockets) {
			openSockets.remove(socket);
		}
	}

	/**
	 * Close errors are ignored, and the list is emptied. A relay's later removeOpenSocket then
	 * finds nothing to remove.
	 */
	private void closeOpenSockets() {
		synchronized (openSockets) {
			for(Socket socket : openSockets) {
				if (socket == null) continue;
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			openSockets.clear();
		}
	}

	/**
	 * Points the shared socket at this candidate and fetches its policy. As a side effect, this
	 * also overwrites connectError and, when data arrives, policyData.
	 */
	private SSGSocket.SSG_SOCKET_ERROR connectPolicyTo(String ssgHost, int ssgPort) {
		// check ssg policy
		ssgSocket.setSSGParam(ssgHost, ssgPort);
		return get_policy_ssg();
	}

	/**
	 * With no candidate list, connects straight to ssgHost. Otherwise candidates are shuffled when
	 * starting over, and entries before ssgInfoItemsPos are skipped. For each one, the policy is
	 * fetched first, then rxSsgSocket connects. Success records the gateway and resets the
	 * position. Certificate or auth errors stop and remember the index so the next call retries
	 * that gateway. Connection and over-session errors move on to the next candidate with protocol
	 * version 1. When every candidate fails, the last error is returned.
	 */
	private SSGSocket.SSG_SOCKET_ERROR connectAnySsg(SSGSocket rxSsgSocket, boolean is_ignore_verify) {
		SSGSocket.SSG_SOCKET_ERROR error = SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
		if (ssgInfoItems == null || ssgInfoItems.size() == 0) {
			if (!is_ignore_verify) {
				is_ignore_verify = isIgnoreVerify();
			}
			rxSsgSocket.setSSGParam(ssgHost, ssgPort);
			error = rxSsgSocket.connect(is_ignore_verify, SSGSocket.CMD.CMD_RENEWID);
			if (error == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
				connectedSsgInfo = new SSGInfoItem(ssgHost, ssgPort);
			}
			return error;
		}
		if (ssgInfoItemsPos == 0) {
			Collections.shuffle(ssgInfoItems);
		}
		int idx = 0;
		for (SSGInfoItem info : ssgInfoItems) {
			++idx;
			// idx is 1-based, so with ssgInfoItemsPos 2 the first entry is skipped and the entry
			// that stopped the last attempt is tried again.
			if (ssgInfoItemsPos != 0 && idx < ssgInfoItemsPos) {
				continue;
			}
			SSBLog.d("connect to %s:%d [%d/%d]...", info.getHost(), info.getPort(), idx, ssgInfoItems.size());
			error = connectPolicyTo(info.getHost(), info.getPort());
			if (error == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
				boolean ignore_verify = is_ignore_verify;
				byte[] policyBin;
				// The policy held by rxSsgSocket can switch off the certificate check for this
				// connect, unless the caller had already switched it off.
				if (!ignore_verify && (policyBin = rxSsgSocket.getPolicy_data()) != null) {
					ignore_verify = !(new SSGPolicy(policyBin).getPolicyBoolean(SSGPolicy.ITEM.SSG1));
				}
				if (!ignore_verify) {
					ignore_verify = new CommonSharedPreferences(context).isIgnoreVerify();
				}
				// SSGへ接続
				boolean do_next = false;
				rxSsgSocket.setSSGParam(info.getHost(), info.getPort());
				// The last candidate connects without a session limit, so the search does not end
				// with an over-session error only because of maxSession.
				if (idx == ssgInfoItems.size()) {
					// 最後の一つはセッション数の上限を指定せずに接続
					error = rxSsgSocket.connect(ignore_verify, SSGSocket.CMD.CMD_RENEWID);
				} else {
					error = rxSsgSocket.connect(ignore_verify, SSGSocket.CMD.CMD_RENEWID, maxSession);
				}
				SSBLog.d("%s", error);
				switch (error) {
					case SSGSOCKET_ERR_NOERROR:
						do_next = true;
						ssgInfoItemsPos = 0;
						connectedSsgInfo = info;
						break;
					case SSGSOCKET_ERR_INVALIDCERT:
					case SSGSOCKET_ERR_NEEDAUTH:
					case SSGSOCKET_ERR_AUTHFAILED:
						do_next = true;
						ssgInfoItemsPos = idx; // 認証エラーの場合一旦正常終了
						break;
					case SSGSOCKET_ERR_SSGCONNECTION:
					case SSGSOCKET_ERR_OVERSESSION:
						do_next = false;
						rxSsgSocket.setProtocolVersion(1);
						break;
					default:
						do_next = true;
						ssgInfoItemsPos = 0; // エラーでも正常終了
						break;
				}
				if (do_next) {
					// 直接return可能なエラー
					break;
				}
			} else if (error == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION
					|| error == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_OVERSESSION) {
				// 再試行
				continue;
			} else {
				return error;
			}
		}
		return error;
	}

	/**
	 * After a successful connect, and when both userid and alias are set and ngPolicy is given,
	 * the old and new SSG3/SSG4 items are compared. A change returns DIFFAUTHSETTINGS before any
	 * session data is stored. That happens when SSG3 is on in both and SSG4 differs, when SSG3
	 * turns on with SSG4 on, or when SSG3 turns off while the old SSG4 was on. Otherwise the
	 * session id, mars settings and policy are kept and the socket is closed. The session outlives
	 * the socket.
	 */
	public SSGSocket.SSG_SOCKET_ERROR connect_ssg(boolean is_ignore_verify, SSGPolicy ngPolicy) {
		SSBLog.d("connect ssg");

		// connect proxy
		connectError = connectAnySsg(ssgSocket, is_ignore_verify);
		if(connectError == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
			byte[] newPolicyBin = ssgSocket.getPolicy_data();
			if (newPolicyBin != null) {
				SSGPolicy newPolicy = new SSGPolicy(newPolicyBin);
				if (userid != null && alias != null && ngPolicy != null) {
					boolean diffAuthChanged = false;
					if (ngPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG3) && newPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG3)) {
						if (ngPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG4) != newPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG4)) {
							diffAuthChanged = true;
						}
					} else {
						if (!ngPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG3) && newPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG3) && newPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG4)) {
							diffAuthChanged = true;
						} else if (ngPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG3) && !newPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG3) && ngPolicy.getPolicyBoolean(SSGPolicy.ITEM.SSG4)) {
							diffAuthChanged = true;
						}
					}
					if (diffAuthChanged) {
						connectError = SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_DIFFAUTHSETTINGS;
						return connectError;
					}
				}
			}
			setLocalAddress(ssgSocket.getSocket().getLocalAddress());
			sessionId = ssgSocket.getSession_id();
			marsPort  = ssgSocket.getMars_port();
			marsTls   = ssgSocket.isEnableMars_Tls();
			if(newPolicyBin != null) {
				policyData = Arrays.copyOf(newPolicyBin, newPolicyBin.length);
			}
			SSBLog.d("connection succeeded");

			ssgSocket.disconnect();

		}
		else {
			SSBLog.d("connection failed:" + connectError);
		}
		return connectError;
	}

	/**
	 * Does nothing without a gateway, a host or a valid session id. Otherwise it opens a separate
	 * socket carrying the current session id and protocol version, connects without a command, and
	 * sends the logout.
	 */
	public void send_logout_ssg() {
		if (connectedSsgInfo == null || ssgHost == null || SSGSocket.isInvalidSessionID(sessionId)) {
			return;
		}

		SSGSocket _ssgSocket = new SSGSocket(context, connectedSsgInfo.getHost(), connectedSsgInfo.getPort());
		_ssgSocket.setSession_id(sessionId);
		if (ssgSocket != null) {
			_ssgSocket.setProtocolVersion(ssgSocket.getProtocolVersion());
		} else {
			_ssgSocket.setProtocolVersion(0);
		}
		if (alias != null && !alias.isEmpty() && privateKey != null && certificateChain != null) {
			_ssgSocket.setAlias(alias);
			_ssgSocket.setPrivateKey(privateKey);
			_ssgSocket.setCertificateChain(certificateChain);
		}
		if (_ssgSocket.connect(isIgnoreVerify(), SSGSocket.CMD.CMD_NONE) == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
			_ssgSocket.sendLogout();
			_ssgSocket.disconnect();
		}
	}


	public SSGSocket.SSG_SOCKET_ERROR get_policy_ssg() {

		// connect proxy: the certificate is checked unless the user chose to ignore it, as the
		// policy read here may turn the check off for the connections that follow
		connectError = ssgSocket.connect(new CommonSharedPreferences(context).isIgnoreVerify(), SSGSocket.CMD.CMD_GETPOLICY);
		// connectError is overwritten here, so a failed policy fetch inside connectAnySsg is
		// visible to the other threads.
		if(connectError == SSGSocket.SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
			setLocalAddress(ssgSocket.getSocket().getLocalAddress());
			byte[] newPolicyBin = ssgSocket.getPolicy_data();
			if(newPolicyBin != null) {
				policyData = Arrays.copyOf(newPolicyBin, newPolicyBin.length);
			}
			SSBLog.d("get policy data");

			ssgSocket.disconnect();
		}
		else {
			SSBLog.d("get policy data failed:" + connectError);
		}
		return connectError;
	}

	public void connect_cancel() {
		if (null != ssgSocket) ssgSocket.disconnect_thread();
	}

	public SSGSocket.SSG_SOCKET_ERROR getConnect_err() {
		return connectError;
	}

	public byte[] getExt_data() {
		return policyData;
	}

	/**
	 * The gateway's certificate goes unchecked when the policy turns ssg-1 off, or when the user
	 * chose to ignore it.
	 */
	private boolean isIgnoreVerify() {
		if (policyData != null && !new SSGPolicy(policyData).getPolicyBoolean(SSGPolicy.ITEM.SSG1)) {
			return true;
		}
		return new CommonSharedPreferences(context).isIgnoreVerify();
	}

	public int getMars_port() {
		return marsPort;
	}

	public boolean isMars_tls() {
		return marsTls;
	}

	/**
	 * Replaces the shared socket. Handlers read the stored fields, not this socket. Credentials
	 * are kept only when both are non-empty, otherwise they are cleared. The KeyChain calls block,
	 * so this must run off the main thread. If they throw, the alias is still stored and the error
	 * is logged.
	 */
	public void set_ssg_connection_param(String ssghost, int ssgport, String sl1_id, String sl1_passwd, String alias, SSGInfoItem connectedInfoItem) {
		ssgHost = ssghost;
		ssgPort = ssgport;
		connectedSsgInfo = connectedInfoItem;
		// create ssg socket
		if (connectedSsgInfo == null) {
			ssgSocket = new SSGSocket(context, ssgHost, ssgPort);
		} else {
			ssgSocket = new SSGSocket(context, connectedSsgInfo.getHost(), connectedSsgInfo.getPort());
		}

		if(sl1_id != null && !sl1_id.isEmpty() && sl1_passwd != null && !sl1_passwd.isEmpty()) {
			userid = sl1_id;
			passwd = sl1_passwd;
			ssgSocket.setUserid(userid);
			ssgSocket.setPasswd(passwd);
		}
		else {
			userid = null;
			passwd = null;
		}

		if(alias != null && !alias.isEmpty()) {
			this.alias = alias;
			ssgSocket.setAlias(alias);
			try {
				privateKey = KeyChain.getPrivateKey(context, this.alias);
				certificateChain = KeyChain.getCertificateChain(context, this.alias);
				if (privateKey != null && certificateChain != null) {
					ssgSocket.setPrivateKey(privateKey);
					ssgSocket.setCertificateChain(certificateChain);
				}
			} catch (KeyChainException e) {
				SSBLog.d(e);
			} catch (InterruptedException e) {
				SSBLog.d(e);
			}
		}
		else {
			this.alias = null;
			privateKey = null;
			certificateChain = null;
		}
	}

	/**
	 * Has no effect while a server thread exists, and returns 0 in every case.
	 */
	public int start_proxy() {

		if(localServer == null) {
			localServer = new LocalProxyServer();
			localServer.start();
		}

		return 0;
	}

	/**
	 * Runs on a new thread and returns at once. Under lock it logs out, then stops the server and
	 * connects once to the proxy port so the blocked accept() returns and sees the flag. Clearing
	 * localServer lets start_proxy start a new server. sessionId is left unchanged.
	 */
	public void stop_proxy() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					send_logout_ssg();

					if (null != localServer) {
						// stop local server
						localServer.shutdown();
						// unblock server.accept function
						try {
							new Socket("127.0.0.1", proxyPort).close();
						} catch (IOException e) {
							SSBLog.d(e);
						}
						localServer = null;

						connectedSsgInfo = null;
						ssgInfoItems = null;
					}
				}
			}
		});
		th.start();
	}

	/**
	 * An empty result makes buildProxyRequest leave out the agent, identifier and X-Forwarded-For
	 * headers.
	 */
	public String getIPAddress() {
		if(localAddress != null && !localAddress.isEmpty()) {
			return localAddress;
		}
		return "";
	}

	/**
	 * True as soon as any byte of the session id is non-zero.
	 */
	public boolean isConnected() {
		return !Arrays.equals(sessionId, emptySessionId);
	}

	public SSGInfoItem getConnectedSSGInfo() {
		return connectedSsgInfo;
	}

	public List<SSGInfoItem> getSSGInfoItems() {
		return ssgInfoItems;
	}

	public void setSSGInfoItems(List<SSGInfoItem> items) {
		ssgInfoItems = items;
	}

	public int getSSGInfoItemsPos() {
		return ssgInfoItemsPos;
	}

	/**
	 * Sets the 1-based resume index read by connectAnySsg. Zero makes the next search reshuffle
	 * and start from the first entry.
	 */
	public void setSSGInfoItemsPos(int pos) {
		ssgInfoItemsPos = pos;
	}
}
