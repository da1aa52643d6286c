/*
 * Opens a TLS connection to an SSG server and runs a request/response protocol over it: getting a
 * session ID, fetching policy data, querying session counts, checking or logging out a session,
 * and relaying a first packet. connect drives the flow: it calls establishTlsConnection, then,
 * depending on the CMD, sends a request through clientInfo, reads the reply with readResponse,
 * passes it through handleAuthResponse and parses it into one of the SP_AUTH structures. Each step
 * first sets the shared connectError to a failure value and overwrites it on success, so callers
 * read the outcome from connectError, connected and sessionId. During the handshake the inner key
 * manager supplies a client certificate from alias, certificateChain and privateKey, so these must
 * be set before connecting.
 */
package jp.co.zensavia.common.ssg;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import jp.co.zensavia.common.log.SSBLog;
import jp.co.zensavia.common.utils.SSBHostnameVerifier;
import jp.co.zensavia.securebrowserpro.Application_SSB;

public class SSGSocket implements Cloneable
{
  // Members
  public SSLSocket socket;

  static public final int DEFAULT_PORT = 45443;
  /**
   * Read timeout in milliseconds, applied with setSoTimeout before the handshake; readResponse
   * tolerates up to two of these timeouts before it gives up on an empty reply.
   */
  static public final int SOCKET_TIMEOUT = 40000;
  /**
   * Sentinel compared with sessionId: an 8-byte sessionId equal to it means no session has been
   * obtained yet. The isInvalidSessionID checks and the requestSessionId loop depend on it.
   */
  static public final byte[] INVALID_SESSION_ID = new byte[8];

  /**
   * Only set and read through setFirstPacketRead and isFirstPacketRead; nothing in this class acts
   * on it.
   */
  public boolean firstPacketRead = false;

  public enum SSG_SOCKET_ERROR {
    SSGSOCKET_ERR_NOERROR, 
    SSGSOCKET_ERR_INVALIDCERT, 
    SSGSOCKET_ERR_NEEDCLIENTCERT, 
    SSGSOCKET_ERR_NEEDAUTH, 
    SSGSOCKET_ERR_AUTHFAILED, 
    SSGSOCKET_ERR_ATTRCHECK, 
    SSGSOCKET_ERR_DIFFAUTHSETTINGS, 
    SSGSOCKET_ERR_SSGCONNECTION, 
    SSGSOCKET_ERR_POLICYUPDATED, 
    SSGSOCKET_ERR_OVERSESSION, 
    SSGSOCKET_ERR_OTHER,
    SSGSOCKET_ERR_CANCEL
  }

  public enum CMD {
    CMD_GETPOLICY, CMD_RENEWID, CMD_NONE
  }

  public String ssgHost;
  public int ssgPort;
  /**
   * Outcome of the most recent operation. connect, establishTlsConnection and each request method
   * overwrite it, so read it right after the call of interest.
   */
  public SSG_SOCKET_ERROR connectError;
  public String userid;
  public String passwd;
  public String alias;
  public X509Certificate[] certificateChain;
  public byte[] sessionId;
  /**
   * Request builder reused for every command. Each request method sets its command on it before
   * calling getBytes, and a version downgrade in handleAuthResponse stays in effect for later
   * requests.
   */
  public SP_AUTH_CLIENT_INFO clientInfo = new SP_AUTH_CLIENT_INFO();
  public SP_AUTH_RESULT authResult = new SP_AUTH_RESULT();
  public SP_AUTH_SPECIFY authSpecify = new SP_AUTH_SPECIFY();
  public SP_AUTH_USER_INFO authUserInfo = new SP_AUTH_USER_INFO();
  public SP_AUTH_POLICY_INFO policyInfo = new SP_AUTH_POLICY_INFO();
  /**
   * Filled by reqMaxSessionData; connect compares getMaxSession from it against the caller's
   * limit.
   */
  public SP_AUTH_POLICY_INFO maxSessionPolicy = new SP_AUTH_POLICY_INFO();
  public boolean connected = false;
  /**
   * Set by disconnect_thread and cleared only when establishTlsConnection notices it, so a cancel
   * made while idle aborts the next connection attempt right after the socket is created.
   */
  public boolean cancelRequested = false;
  public Context appContext;
  public PrivateKey privateKey;
  /**
   * When true, the SSL context gets the custom trust manager and the hostname check after the
   * handshake is skipped.
   */
  public boolean trustAllCerts;
  /**
   * Set by the key manager when the server asks for a client certificate during the handshake;
   * establishTlsConnection compares it with alias to spot mismatched authentication settings.
   */
  public boolean clientCertRequested = false;

  public SSGSocket(Context ctx, String host, int port)
  {
    // Starts at the same length as INVALID_SESSION_ID and equal to it, so a new object reports an
    // invalid session until requestSessionId succeeds.
    sessionId = new byte[8];
    connected = false;
    cancelRequested = false;
    clientCertRequested = false;
    appContext = ctx;
    ssgHost = host;
    ssgPort = port;
  }

  public SSG_SOCKET_ERROR connect(boolean verify_all_certs, CMD cmd)
  {
    return connect(verify_all_certs, cmd, 0);
  }

  /**
   * Returns the error to report. connectError also keeps it, except that a failed first connection
   * with connectError at NOERROR is reported as OTHER. For CMD_RENEWID, a session ID that is
   * already valid is kept and NOERROR is returned without any request.
   */
  public SSG_SOCKET_ERROR connect(boolean verify_all_certs, CMD cmd, int maxSessionNum)
  {
    trustAllCerts = verify_all_certs;
    connected = false;
    // Pessimistic default. establishTlsConnection's SSLException handler turns OTHER into
    // INVALIDCERT, while a more specific code set during the handshake is kept.
    connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER;
    clientCertRequested = false;
    if (socket != null)
      disconnect();
    
    // SSG connect
    establishTlsConnection();
    if (!connected)
      return (connectError != SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) ? connectError : SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER;

    switch (cmd) {
    case CMD_NONE:
      return SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
      
    case CMD_GETPOLICY:
      reqPolicyData();
      return connectError;

    case CMD_RENEWID:
      if (isInvalidSessionID()) {
        // A non-zero limit makes connect first ask the server how many sessions exist. For
        // example, with maxSessionNum 3 and a reported count of 3, 3 <= 3 gives OVERSESSION and no
        // ID is requested. If the query itself fails, the failure is only logged and renewal goes
        // ahead.
        if (maxSessionNum != 0) {
          reqMaxSessionData();
          if (connectError == SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) {
            SSBLog.d("session num: %d (max:%d)", this.getMaxSession(), maxSessionNum);
            if (maxSessionNum <= this.getMaxSession()) {
              connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_OVERSESSION;
              return connectError;
            }
          } else {
            SSBLog.d("session num: failed (max:%d)", maxSessionNum);
          }

          // Opens a new TLS connection, replacing socket, so the session request after the
          // max-session query runs on a fresh connection.
          establishTlsConnection();
          if (!connected)
            return (connectError != SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) ? connectError : SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER;
        } // end of if (maxSessionNum != 0)

        if (renewSession_id() == null)
          return (connectError != SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR) ? connectError : SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER;
      }
      break;
    }
    
    return SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
  }

  /**
   * Closes the socket but leaves the reference in place; getSocket still returns the closed socket
   * until a new connection replaces it.
   */
  public void disconnect()
  {
    if (socket != null) {
      connected = false;
      try {
        socket.close();
      } catch (Exception e) {
        SSBLog.d(e);
      }
    }
  }

  /**
   * Sets cancelRequested so an establishTlsConnection in progress stops at its next cancel check,
   * then closes the socket on a new thread so the caller does not block on close.
   */
  public void disconnect_thread()
  {
    cancelRequested = true;
    if (socket != null) {
      connected = false;
      new Thread(new Runnable() {
        public void run()
        {
          try {
            socket.close();
          } catch (Exception e) {
            SSBLog.d(e);
          }
        }
      }).start();
    }
  }

  public void clearSession_id()
  {
    // Zeros the array in place, which makes isInvalidSessionID true again. The array may be one
    // the caller passed to setSession_id, and that caller sees the change.
    Arrays.fill(sessionId, (byte) 0);
  }

  //---------- getter/setter -------------------//
  public SSG_SOCKET_ERROR getConnect_err()
  {
    return connectError;
  }

  public byte[] getSession_id()
  {
    // Returns the internal array itself, so a later clearSession_id also zeros what the caller
    // holds.
    return sessionId;
  }

  public boolean isInvalidSessionID()
  {
    // A null sessionId compares unequal and so counts as valid here.
    return Arrays.equals(sessionId, INVALID_SESSION_ID);
  }

  public static boolean isInvalidSessionID(byte[] sessionID)
  {
    // Unlike the instance check, a null argument returns false.
    return ((sessionID != null) && (Arrays.equals(sessionID, INVALID_SESSION_ID)));
  }

  public byte[] getPolicy_data()
  {
    return policyInfo.getPolicy_data();
  }

  public byte[] getExt_data()
  {
    return authResult.getExt_data();
  }

  public int getMars_port()
  {
    // Masks to the low 16 bits so the port reads as unsigned; a stored value of -1 becomes 65535.
    return authResult.getMars_port() & 0xFFFF;
  }

  public boolean isEnableMars_Tls()
  {
    return authResult.CheckExtFlag(1);
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public void setCertificateChain(X509Certificate[] certificateChain) {
    this.certificateChain = certificateChain;
  }

  public String getUserid()
  {
    return userid;
  }

  public void setUserid(String userid)
  {
    this.userid = userid;
  }

  public String getPasswd()
  {
    return passwd;
  }

  public void setPasswd(String passwd)
  {
    this.passwd = passwd;
  }

  public int getProtocolVersion()
  {
    return clientInfo.versionMajor;
  }

  public void setProtocolVersion(int protocolVersion)
  {
    clientInfo.setSSBInfo(protocolVersion);
  }

  public void setSession_id(byte[] session_id)
  {
    // Stores the caller's array without copying it; clearSession_id later zeros it in place.
    this.sessionId = session_id;
  }

  public Socket getSocket()
  {
    return socket;
  }

  public void setFirstPacketRead()
  {
    firstPacketRead = true;
  }

  public boolean isFirstPacketRead()
  {
    return firstPacketRead;
  }

  public int getMaxSession() {
    return maxSessionPolicy.getMaxSession();
  }

  public String getSSGHost()
  {
    return ssgHost;
  }

  public int getSSGPort()
  {
    return ssgPort;
  }

  public void setSSGParam(String host, int port)
  {
    ssgHost = host;
    ssgPort = port;
  }

  //----------/ getter/setter -------------------//

  public final byte[] handleAuthResponse(byte[] response, OutputStream os, InputStream is) throws IOException {
    // A local object, separate from the authResult field, so this check leaves the field's state
    // untouched.
    SP_AUTH_RESULT authResult = new SP_AUTH_RESULT();
    ByteArrayOutputStream baos;
    byte[] auth_result = response;
    if (authResult.isAuthResult(auth_result)) {
      authResult.setBytes(auth_result);
      // server rejected the client protocol version
      if ((authResult.get_result() == -2147483644))
      {
        // set client info version 0
        SSBLog.w("set client info version: 0");
        // The downgrade stays on clientInfo, so all later requests from this object also use
        // version 0.
        clientInfo.setSSBInfo(0);
        os.write(clientInfo.getBytes());
        os.flush();
        baos = new ByteArrayOutputStream();
        if (readResponse(is, baos) == 0) {
          return null;
        }
        auth_result = baos.toByteArray();
      }
    }
    return auth_result;
  }

  /**
   * Loops until sessionId becomes valid or an exit branch sets connectError. The server may answer
   * with an auth result directly, or with an auth specification asking for credentials, which are
   * then sent as authUserInfo. On failure the socket is closed and set to null, so renewSession_id
   * and later requests see no socket.
   */
  public final void requestSessionId()
  {
    SSBLog.d("req session ID");
    // Stays in place for every branch that leaves the loop without its own code, such as an
    // unrecognized reply.
    connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;

    try {
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      clientInfo.setCmd_Auth();

      os.write(clientInfo.getBytes());
      os.flush();
      try {
        authLoop:
        while (isInvalidSessionID()) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int read = readResponse(is, baos);
          // readResponse returns the byte count; 0 means nothing arrived within two read timeouts
          // or the stream ended.
          if (read == 0) {
            connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
            break;
          }

          byte[] auth_result = handleAuthResponse(baos.toByteArray(), os, is);
          if (auth_result == null) {
            connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
            break;
          }
          
          if (authResult.isAuthResult(auth_result)) {
            authResult.setBytes(auth_result);
            int result_value = authResult.get_result();
            switch (result_value) {
            // Server accepted without credentials. If a user ID is configured, the two sides
            // disagree on authentication, which is reported as DIFFAUTHSETTINGS.
            case 0:
              if (userid != null && !userid.isEmpty()) {
                connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_DIFFAUTHSETTINGS;
                break authLoop;
              }
              sessionId = authResult.get_session_id();
              // Leaves only the switch; the while condition then ends the loop once the received
              // ID is valid.
              break;
            case -2147483646:
              connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_ATTRCHECK;
              break authLoop;
            default:
              connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_AUTHFAILED;
              break authLoop;
            }
          }
          else { // not an auth result
            if (authSpecify.isAuthSpecify(auth_result))
            {
              if (!(userid != null && !userid.isEmpty())) {
                connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_NEEDAUTH;
                // Outside the switch, this break leaves the while loop; the caller has to supply a
                // user ID and retry.
                break;
              }
              
              authSpecify.setBytes(auth_result);
              authSpecify.get_auth_type();


              authUserInfo.setUserid(userid);
              authUserInfo.setPassword(passwd);
              os.write(authUserInfo.getBytes());
              os.flush();

              baos.reset();
              read = readResponse(is, baos);
              if (read == 0) {
                connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
                break;
              }
              auth_result = baos.toByteArray();

              if (authResult.isAuthResult(auth_result)) {
                authResult.setBytes(auth_result);
                int result_value = authResult.get_result();
                switch (result_value) {
                case 0:
                  sessionId = authResult.get_session_id();
                  break;
                case -2147483646:
                  connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_ATTRCHECK;
                  break authLoop;
                default:
                  connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_AUTHFAILED;
                  break authLoop;
                }
              }
              else { // not an auth result
                break;
              }
            }
            else { // neither an auth result nor an auth specification
              break;
            }
          }
        }//end of while (isInvalidSessionID())
      } catch (Exception e) {
        SSBLog.d(e);
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
      }

      // Only a valid session ID counts as success. Otherwise the connection is dropped so a failed
      // authentication state is never reused.
      if (isInvalidSessionID()) {
        socket.close();
        socket = null;
      } else {
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
      }
    } catch (Exception e) {
      // Reached when socket is null or its streams fail; connectError stays SSGCONNECTION.
      SSBLog.d(e);
    }
  }//end of requestSessionId

  public void clearConnectionParam()
  {
    connected = false;
    socket = null;
  }

  /**
   * super.clone copies fields shallowly, so the copy shares sessionId, clientInfo and the other
   * SP_AUTH objects with the original. Only socket and connected are reset, so the copy must
   * connect on its own.
   */
  @Override
  public Object clone()
  {
    try {
      SSGSocket newObj = (SSGSocket) super.clone();
      newObj.clearConnectionParam();
      return newObj;
    } catch (CloneNotSupportedException e) {
      SSBLog.d(e);
      return null;
    }
  }

  /**
   * Inner, non-static class, so its callbacks write connectError and clientCertRequested on the
   * enclosing SSGSocket and read its alias, certificateChain and privateKey.
   */
  public class MyKeyChainKeyManager extends X509ExtendedKeyManager {    

    @Override
    public String chooseClientAlias(String[] keyTypetArray, Principal[] issuers, Socket socket) {
      // Set before the alias check, so if the handshake fails because no alias is configured,
      // establishTlsConnection keeps NEEDCLIENTCERT, unless the app was in the background, which
      // turns it into SSGCONNECTION.
      connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_NEEDCLIENTCERT;
      clientCertRequested = true;
      if(alias == null || alias.isEmpty()){
        throw new UnsupportedOperationException();
      }

      return alias;
    }

    @Override    
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      throw new UnsupportedOperationException();
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
      // Ignores the alias argument and always returns the chain set through setCertificateChain.
      return certificateChain;
    }

    @Override    
    public String[] getClientAliases(String keyType, Principal[] issuers) {
      throw new UnsupportedOperationException();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
      return privateKey;
    }

    @Override    
    public String[] getServerAliases(String keyType, Principal[] issuers) {
      throw new UnsupportedOperationException();
    }
  }


  /**
   * Creates the socket, handshakes, checks for cancellation twice and verifies the host name. It
   * sets connected to true only when everything passes and the client certificate settings match
   * what the server asked for. It never sets connected to false; connect does that before calling
   * it.
   */
  public final void establishTlsConnection()
  {
    try {
      X509TrustManager tm = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
        public X509Certificate[] getAcceptedIssuers() {
          return null;
        }
      };
      KeyManager[] kms = { new MyKeyChainKeyManager() };
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Passing null for the trust managers makes SSLContext fall back to the platform's default
      // ones.
      sslContext.init(kms, (trustAllCerts) ? new TrustManager[] {tm} : null, null);
      socket = (SSLSocket) sslContext.getSocketFactory().createSocket(ssgHost, ssgPort);

      // check connection cancel
      if (cancelRequested) {
        cancelRequested = false;
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
        if (socket != null)
          socket.close();
        return;
      }

      // Set before startHandshake so a stalled handshake ends with SocketTimeoutException, an
      // IOException, giving SSGCONNECTION.
      socket.setSoTimeout(SOCKET_TIMEOUT);
      socket.startHandshake();

      // check connection cancel
      if (cancelRequested) {
        cancelRequested = false;
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
        if (socket != null)
          socket.close();
        return;
      }

      // check certificate
      if (!trustAllCerts) {
        SSBHostnameVerifier verifier = SSBHostnameVerifier.INSTANCE;
        SSLSession session = socket.getSession();

        if (!verifier.verify(ssgHost, session)) {
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_INVALIDCERT;
          // Thrown to reach the SSLException handler below with INVALIDCERT already set.
          throw new SSLHandshakeException("ssg_host : " + session.getPeerPrincipal());
        }
      } // end of (!trustAllCerts)

      // verify client certificate
      if (alias != null && !clientCertRequested) {
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_DIFFAUTHSETTINGS;
      } else {
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
        connected = true;
      }
    } catch (SSLException e) {
      SSBLog.d(e);
      // A specific code set during the handshake, such as NEEDCLIENTCERT or INVALIDCERT, is kept
      // unless the app has been in the background for more than zero minutes, in which case it is
      // reported as a connection error. A bare SSLException with connectError at OTHER or NOERROR
      // becomes INVALIDCERT.
      if (connectError != SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR && connectError != SSG_SOCKET_ERROR.SSGSOCKET_ERR_OTHER) {
        SSBLog.d("connect_err : %s", connectError);
        long elapsedMinutes = ((Application_SSB) appContext.getApplicationContext()).getBackgroundedElapsedMinutes();
        SSBLog.w("Background elapsed minutes : %d", elapsedMinutes);
        if (elapsedMinutes > 0) {
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
        }
      } else {
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_INVALIDCERT;
      }
    } catch (IOException e) {
      SSBLog.d(e);
      connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
    } catch (Exception e) {
      SSBLog.d(e);
    }
  }

  /**
   * Clears the current ID first, so a failed request leaves sessionId invalid. Returns null when
   * there is no socket or no valid ID was obtained, with connectError explaining why.
   */
  public byte[] renewSession_id()
  {
    SSBLog.d("renew session ID");
    clearSession_id();
    if (socket == null)
      return null;

    requestSessionId();
    if (isInvalidSessionID()) {
      SSBLog.d("invalid SessionID");
      return null;
    }
    return sessionId;
  }

  /**
   * Reads 8192-byte chunks into baos until a chunk comes back shorter than the buffer. A full
   * chunk means more may follow, so it keeps reading. Timeouts before any data are retried once:
   * the first timeout makes seq 1 and loops, the second makes seq 2 and stops. Returns the total
   * bytes collected, 0 when nothing arrived.
   */
  public final int readResponse(InputStream is, ByteArrayOutputStream baos)
  {
    byte[] temporaryBuffer = new byte[8192];
    int bytesRead = 0;
    int seq = 0;
    do {
      int bytesReadAtom = 0;
      try {
        bytesReadAtom = is.read(temporaryBuffer);
        if (bytesReadAtom <= 0) {
          break;
        }
        baos.write(temporaryBuffer, 0, bytesReadAtom);
      } catch (SocketTimeoutException e) {
        seq++;
      } catch (IOException e) {
        SSBLog.d(e);
        break;
      }

      // A timeout leaves bytesReadAtom at 0, so a timeout after data has arrived, for example
      // after exactly 8192 bytes, ends the read with what is buffered.
      if (bytesReadAtom == 8192) {
        continue;
      } else if (baos.size() == 0 && seq < 2) {
        continue;
      } else {
        break;
      }
    } while (true);

    bytesRead = baos.size();

    return bytesRead;

  }

  /**
   * Sends the get-policy command and stores the reply in policyInfo. NOERROR is set only after a
   * non-empty reply has been parsed.
   */
  public void reqPolicyData()
  {
    SSBLog.d("req policy data");
    connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;

    try {
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      clientInfo.setCmd_GetPolicy();

      os.write(clientInfo.getBytes());
      os.flush();
      try {
        byte[] value;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read = readResponse(is, baos);
        if (read == 0) {
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
        } else {
          value = handleAuthResponse(baos.toByteArray(), os, is);
          if (value == null) {
            connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
            return;
          }
          policyInfo.setBytes(value);
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
        }
      } catch (Exception e) {
        SSBLog.d(e);
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
      }
    } catch (Exception e) {
      SSBLog.d(e);
    }
  }

  /**
   * Same exchange as reqPolicyData, with the get-max-session command; the reply goes into
   * maxSessionPolicy for connect's limit check.
   */
  public void reqMaxSessionData()
  {
    SSBLog.d("req max session");
    connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;

    try {
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      clientInfo.setCmd_GetMaxSession();

      os.write(clientInfo.getBytes());
      os.flush();
      try {
        byte[] value;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read = readResponse(is, baos);
        if (read == 0) {
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
        } else {
          value = handleAuthResponse(baos.toByteArray(), os, is);
          if (value == null) {
            connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
            return;
          }
          maxSessionPolicy.setBytes(value);
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_NOERROR;
        }
      } catch (Exception e) {
        SSBLog.d(e);
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
      }
    } catch (Exception e) {
      SSBLog.d(e);
    }
  }

  /**
   * Sends the current sessionId with the check command and parses the reply as policy info. The ID
   * counts as valid only when its max-session value is exactly 1; every failure path returns
   * false.
   */
  public boolean checkSessionID()
  {
    SSBLog.d("check session ID");
    boolean valid = false;
    connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;

    try {
      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();
      clientInfo.setCmd_CheckSessionID(sessionId, sessionId.length);

      os.write(clientInfo.getBytes());
      os.flush();
      try {
        byte[] value;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read = readResponse(is, baos);
        if (read == 0) {
          connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
        } else {
          value = handleAuthResponse(baos.toByteArray(), os, is);

          if (value == null) {
            connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
            return valid;
          }

          SP_AUTH_POLICY_INFO sessionPolicy = new SP_AUTH_POLICY_INFO();
          sessionPolicy.setBytes(value);
          valid = (sessionPolicy.getMaxSession() == 1);
        }
      } catch (Exception e) {
        SSBLog.d(e);
        connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;
      }
    } catch (Exception e) {
      SSBLog.d(e);
    }

    return valid;

  }

  /**
   * Only writes the logout command with the current sessionId and does not wait for a reply. Write
   * failures are logged and not reported otherwise.
   */
  public void sendLogout()
  {
    SSBLog.d("send logout");
    connectError = SSG_SOCKET_ERROR.SSGSOCKET_ERR_SSGCONNECTION;

    try {
      OutputStream os = socket.getOutputStream();
      clientInfo.setCmd_Logout(sessionId, sessionId.length);

      os.write(clientInfo.getBytes());
      os.flush();
    } catch (Exception e) {
      SSBLog.d(e);
    }
  }

  public void setPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }
  
  /**
   * Sends sessionId followed by read_data as a single write, then strips an 8-byte header from the
   * reply. A 20-byte reply yields 12 bytes and an 8-byte reply an empty array. Returns null when
   * fewer than 8 bytes arrive or the write fails.
   */
  public byte[] ReadWriteFirstPacket(OutputStream os, InputStream is, byte[] read_data)
  {
    byte[] ret_buf = null;
    try {
      int bufsize = sessionId.length+read_data.length;
      ByteBuffer write_packet = ByteBuffer.allocate(bufsize);

      write_packet.put(sessionId);
      write_packet.put(read_data, 0, read_data.length);

      os.write(write_packet.array(), 0, bufsize);
      os.flush();

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int read = readResponse(is, baos);
      // Replies shorter than the 8-byte header cannot carry a payload, so ret_buf stays null.
      if (read >= 8) {
        ret_buf = new byte[read - 8];
        ByteBuffer buffer = ByteBuffer.wrap(baos.toByteArray());
        ((Buffer) buffer).position(8);
        int buflength = read - 8;
        buffer.get(ret_buf, 0, buflength);
      }
    } catch (IOException e) {
      SSBLog.d(e);
    }
    return ret_buf;
  }
}
