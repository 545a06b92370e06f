package nxm.ice.lib;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Shell;

/** Miscellaneous network stream io operations.  The constructor argument
    controls whether the native NetIO code will be used.  If false, the socket
    will be implemented in Java.  The open url describes the
    local and remote connections in the format:
    <br>url = "nio:ip:port/ip:port"
*/

public class NetIO {

  public static int RXBUFSIZE = 8*1024*1024;  // 8 Meg buffer
  public static int TXBUFSIZE = 262080;       // transmit buffer

  protected int sock;
  protected MulticastSocket ms;
  protected DatagramPacket dp;
  protected boolean useNative;

  protected InetSocketAddress lisa;
  protected InetSocketAddress risa;
  protected InetAddress lia;
  protected InetAddress ria;

  protected static boolean canUseNative;    // only call this once per process...
    
  

  /**
   * Native I/O is used only if it was requested and the library actually loaded.
   */
  public NetIO(boolean native0) { useNative = native0 && canUseNative; }


  static { 
    // The library load runs once, at class initialization. Every instance shares the result.
    canUseNative = load(); }

  /** Load native methods for the NetIO routines. This is called by the static initializer. */

  public static boolean load()
  {
    try { return Shell.loadLibrary("ice", "lib", "NetIO"); }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  /** URL = nio:localip[:port]/remoteip[:port], mode, dir. */

  public int open(String url, int mode, int dir)
  {
    int colon0 = url.indexOf(":", 4);
    int slash = url.indexOf("/", 4);
    int colon1 = url.indexOf(":", slash);
    int len = url.length();
    int dport = 29495;

    // A colon after the slash belongs to the remote part, so in that case the local address has no
    // port.
    if (colon0 < 0 || colon0 > slash) colon0 = slash;
    if (colon1 < 0) colon1 = len;

    // Construct local and remote Addresses from supplied URL fields...

    String lip = url.substring(4, colon0);
    int lport = slash > colon0 ? Convert.s2l(url.substring(colon0+1,slash)) : dport;
    String rip = url.substring(slash+1, colon1);
    int rport = len > colon1 ? Convert.s2l(url.substring(colon1+1,len)) : dport;

    // Set local Interface...

    lisa = new InetSocketAddress(lip, lport);
    lia = lisa.getAddress();
    risa = new InetSocketAddress(rip, rport);
    ria  = risa.getAddress();
    // Drops the '/' that InetSocketAddress.toString puts before a literal address.
    String ltags = lisa.toString().substring(1);
    String rtags = risa.toString().substring(1);
    System.out.println("Open local="+ltags+" remote="+rtags+" native="+useNative);

    // Try to open correct socket...

    if (useNative) {
      sock = nioOpen("udp:"+ltags+"/"+rtags, mode, dir);
      return sock;

    } else { // Java Socket...
      try {
        // The socket is bound to the local port; setInterface picks the interface used for
        // multicast.
        ms = new MulticastSocket(lport);
        ms.setInterface(lisa.getAddress());
        ms.setReuseAddress(true);
        ms.setLoopbackMode(false);
        if (dir > 0) {           // output
          ms.setSendBufferSize(TXBUFSIZE);
        } else {                 // input
          // The 1 ms timeout keeps receive from blocking; recv turns the timeout into a return of
          // 0.
          ms.setSoTimeout(1);    // 1 msec          
          ms.setReceiveBufferSize(RXBUFSIZE);
          // A group is joined only for input when the remote address is multicast.
          if (ria.isMulticastAddress()) ms.joinGroup(ria);
        }
      } catch(Exception e) {System.out.println("openErr: "+e); return -1;}
      return 1;
    }
   
  }

  public int send(int uchan, byte[] b, int boff, int blen, int mode) 
  {
    if (useNative) return nioSendB(sock, uchan, b, boff, blen, mode);
    // send and recv share this one packet object, pointing it at the caller's buffer on each call.
    if (dp != null) dp.setData(b, boff, blen); 
				else dp = new DatagramPacket(b, boff, blen);
    try{
    dp.setSocketAddress(risa); // the socket is not connected, so address each packet
    ms.send(dp); 
    return dp.getLength();
    } catch(Exception e) {System.out.println("sendErr: "+e); return -1;}
  }

  public int recv(int uchan, byte[] b, int boff, int blen, int mode)
  {
    if (useNative) return nioRecvB(sock, uchan, b, boff, blen, mode);
    if (dp != null) dp.setData(b, boff, blen);
				else dp = new DatagramPacket(b, boff, blen);
    try{ms.receive(dp);
    return dp.getLength();
    }
    catch(SocketTimeoutException e0) { return 0; }
    catch(Exception e) {System.out.println("recvErr: "+e); return -1;}
  }

  public int send(int uchan, long addr, int blen, int mode)
  {
    if (useNative) return nioSend(sock, uchan, addr, blen, mode);
    // Address-based I/O exists only in native mode; the Java socket path reports 0 bytes.
    return 0;
  }

  public int recv(int uchan, long addr, int blen, int mode)
  {
    if (useNative) return nioRecv(sock, uchan, addr, blen, mode);
    return 0;
  }


  public int close() {
    if (useNative) {
      // In native mode the socket handle is returned; in Java mode 1 is returned.
      if (sock > 0) nioClose(sock);
      return sock;
    }
    if (ms != null) ms.close();
    return 1;
  }


  public native int nioOpen(String url, int nbufs, int recv_max);
  public native int nioClose(int sock0);
  public native long nioAlloc(int bytes0);
  public native int nioFree(long paddr0);
  public native int nioSend(int sock0, int uchan0, long paddr0, int bnum0, int mode0);
  public native int nioRecv(int sock0, int uchan0, long paddr0, int bnum0, int mode0);

  public native int nioSendB(int sock0, int uchan0, byte[] b, int boff0, int blen0, int mode0);
  public native int nioRecvB(int sock0, int uchan0, byte[] b, int boff0, int blen0, int mode0);

}
