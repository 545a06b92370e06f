package nxm.ice.lib;

import java.io.File;

import nxm.sys.lib.Convert;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/** Data IO object that uses the Midas RamDisk capability.  URL is AUX table rdlist for RamDisk locations. */

public class RamDiskResource extends IOResource{

  private int fd, fb;
  private File file;
  private static int PGSZ=8*1024, PGMSK=PGSZ-1;

  private long rdaddr, rdsize, paddr=-1, psize;
  private String rdpath;

  public MDevIce pic;
  public DevIce.DmaMap map;

  public boolean exists() { return file.exists(); }

  public boolean isFile() { return true; }

  public void setURL(String url0) {
    super.setURL(url0);
    // Strips the "ramd:" scheme so the File refers to a plain path.
    if (url0.startsWith("ramd:")) url0 = url0.substring(5);
    file = new File(url0);
  }

  public boolean open()
  { 
    isOpen = false;
    Table auxtab = (Table)M.results.get("AUX");
    String siterd = null;
    // The key is the URL up to and including its last '/'. The first AUX line starting with it is
    // used.
    String key = urlstr.substring(0, urlstr.lastIndexOf('/')+1);
    Table.Iterator ti = auxtab.iterator();
    while(siterd == null && ti.getNext())
      {        
        String line = ti.value.toString();
        if (line.startsWith(key)) {         
          siterd = line;
        }       
      }
    if (siterd==null) M.error("RamDisk AUX entry not found for: "+urlstr);
    Parser p = new Parser(siterd);
    rdpath = p.get(1).substring(5);
    String rdname = p.get(2);
    rdaddr = Convert.s2xl(p.get(3));
    rdsize = Convert.s2xl(p.get(4));
    
    // A URL ending in '/' names the RamDisk directory itself. Only the AUX fields are filled in
    // and false is returned, which is what getStatFS relies on.
    if (urlstr.endsWith("/")) return false;

    // Use default Ice for descovery information - must make sure XMA for ram use is enabled

    pic = new MDevIce(M, "ICEPIC,DEVNO=0,IOM=NONE,PM=NONE");

    // Finish RamDisk decode - slow, but maybe not used that often either...

    if (rdaddr == 0 && rdsize != 0) {
      // A zero base address with a nonzero size means the base is read from card key 129.
      pic.open();
      rdaddr = pic.phys2long(pic.getKeyL(0,DevIce.KEY_QALLOC));
      pic.close();
    }

    // Get data from Master file and enter allocation for the new object...

    fd = Native.fopen(file.toString(), dir);    
    // Each RamDisk file begins with a 16-byte header: physical offset at byte 0, allocated size at
    // byte 8. getAllocation reads these headers.
    byte[] s = new byte[16];
    if (dir <= 0) {
      Native.freadb(fd, s, 0, 16);
      paddr = Convert.unpackX(s, 0);
      psize = Convert.unpackX(s, 8);
      // A reader can never see past the allocated size.
      length = Math.min(length, psize);
    } else {     
      // The lock covers the placeholder write, the allocation scan and the final header, so two
      // writers cannot claim the same gap.
      lockFileAlloc();
      // The placeholder makes this file's own entry sort first as a 1-byte block ending at address
      // 0. The gap search therefore starts from address 0.
      Convert.packX(s, 0, -1);
      Convert.packX(s, 8, 1); // size 1 to mark as open
      Native.fwriteb(fd, s, 0, 16);
      // Rewinds so the final header overwrites the placeholder.
      Native.fseek(fd, 0);
      // Rounds up to whole 8 KB pages; for example, 10000 bytes becomes 16384.
      psize = (length+PGSZ-1)/PGSZ*PGSZ;
      getAllocation();             // enter blocks in Master file...
      Convert.packX(s, 0, paddr);
      Convert.packX(s, 8, psize);
      Native.fwriteb(fd, s, 0, 16);
      lockFileFree();
    }

    if (rdname.equals("RAM") || rdname.equals("ram")) {
      
      map = pic.getMap();
      map.mode = DevIce.DmaMap.RAMD;
      map.bytes = length;
      map.paddr = getPhysicalAddress();
      map.dev = pic;
      map.devn = null;
      // Paged mapping is used only on Linux hosts.
      map.setPaged(Shell.ostag.startsWith("lin"));
      isOpen = true;

    } else {
      // Open device file assumed to be /dev/<rdname> && seek to the address...

      fb = Native.fopen("/dev/"+rdname, dir);
      Native.fseek(fb, getPhysicalAddress());
      isOpen = fb > 0;
      // close() does nothing for a resource that did not open, so the master file is closed here.
      if (!isOpen) { Native.fclose(fd); fd = 0; }
    }
    return isOpen;

  }
  
  public boolean close()
  {

    // Deallocate here...

    if (!isOpen) return false;
    if (fd != 0) Native.fclose(fd);
    if (fb != 0) Native.fclose(fb);
    if (map != null) map.close(DevIce.DmaMap.NOCHK);
    isOpen = false;
    return true;
  }
  
  public boolean delete()
  {
    return file.delete();
  }


  public long getLength() { return length; }
    
  public boolean seek(long p)
  {
    if (p == offset) return true;
    offset = p;
    // Only the device file's position moves; the mapped path applies offset on every access.
    if (fb != 0) Native.fseek(fb, getPhysicalAddress()+p);
    return true;
  }
    
  public long avail()
  { return  length - offset; }
    
  public int read(byte[] b, int boff, int blen)
  {
    // Reads are clamped to the remaining length and return 0 at the end.
    int idb = (int)Math.min(blen, length - offset);
    if (map != null) Native.p2ja(map.getVirtualAddress(offset, idb), 0, b, boff, idb);
				else Native.freadb(fb, b, boff, idb);
    offset += idb;
    return idb;
  }
  
  public int write(byte[] b, int boff, int blen)
  {
    int idb;
    if (map != null) {
      // Mapped writes cannot grow the file; device-file writes grow through checkAllocation.
      idb = (int)Math.min(blen, length - offset);
      Native.ja2p(b, boff, map.getVirtualAddress(offset, idb), 0, idb);
    } else {
      idb = checkAllocation(blen);
      Native.fwriteb(fb, b, boff, idb);
    }
    offset += idb;
    return idb;
  }

  public int read(long b, int boff, int blen)
  {
    int idb = (int)Math.min(blen, length - offset);
    if (map != null) Native.p2p(map.getVirtualAddress(offset, idb), 0, b, boff, idb);
				else {
					Native.fread(fb, b, boff, idb);
				}
    offset += idb;
    return idb;
  }
  
  public int write(long b, int boff, int blen)
  {
    int idb;
    if (map != null) {
      idb = (int)Math.min(blen, length - offset);
      Native.p2p(b, boff, map.getVirtualAddress(offset, idb), 0, idb);
    } else {
      idb = checkAllocation(blen);
      Native.fwrite(fb, b, boff, idb);
    }
    offset += idb;
    return idb;
    
  }

  public String toString() {
    return "RamDiskResource : "+getURL();
  }

// Find the smallest free region of at least psize bytes between the blocks
// recorded in the headers of the existing RamDisk files.
   
  private synchronized void getAllocation()
  {
    String[] flist = M.io.listFiles(rdpath, "*", "det");
    int nf = flist.length;
    long saddr[] = new long[nf+1];
    long slen[] = new long[nf+1];
    byte[] s = new byte[16];
    for (int i = 0; i<nf; i++) {
      int fd1 = Native.fopen(rdpath+flist[i], -1);
      Native.freadb(fd1, s, 0, 16);
      Native.fclose(fd1);
      long a0 = Convert.unpackX(s, 0);
      long l0 = Convert.unpackX(s, 8);
      int j1 = 0;
      // Insertion sort keeps saddr ascending by address; at the same address the shorter block
      // (such as the empty allocate.LOCK) comes first, so the gap search starts after the longest.
      for (int i1 = i; j1<i1 && (a0 > saddr[j1] || a0 == saddr[j1] && l0 > slen[j1]); j1++) {}
      for (int i1 = i-1; i1>= j1; i1--) { saddr[i1+1] = saddr[i1]; slen[i1+1] = slen[i1]; }
      saddr[j1] = a0;
      slen[j1] = l0;
    }
	
    // Find the smallest free block >= psize...
		
    paddr = -1;
    // The sentinel at rdsize makes the last gap run to the end of the disk. Iterating downward
    // with <= means ties go to the lower address.
    long d2min = saddr[nf] = rdsize;
    for (int i0 = nf-1; i0 >= 0; i0--) {
      // For example, blocks at 0 (len 100) and 300 give a gap of 200 starting at 100.
      long dnext = saddr[i0+1] - saddr[i0] - slen[i0];
      if (dnext >= psize && dnext <= d2min) {
        d2min = dnext;
        paddr = saddr[i0]+slen[i0];
      }
    }
    // On failure the lock and the master file are released before the error.
    if (paddr < 0) { lockFileFree(); Native.fclose(fd); fd = 0; M.error("Could not allocate RamDisk buffer of "+psize+" bytes"); }
  }

  private long extent = 16*1024*1024-1;

  File lockFile;

  public int checkAllocation(int blen)
  {
    long newl = offset + blen;
    if (length >= newl) return blen;
    length = newl;
    if (psize >= length) return blen;
    // Grows to a 16 MB multiple with blen of headroom. For example, offset 20 MB and blen 1 MB
    // give newl 22020096, which rounds to 33554432 (32 MB). Only the header is rewritten.
    psize = (newl+blen+extent)&(~extent);
    byte[] s = new byte[16];
    Convert.packX(s, 0, paddr);
    Convert.packX(s, 8, psize);
    Native.fseek(fd, 0);
    Native.fwriteb(fd, s, 0, 16);
    return blen;
  }

  public long getPhysicalAddress() { return rdaddr + paddr; }

  public Table getStatFS()
  {
    if (!isOpen) open();
    String[] flist = M.io.listFiles(rdpath, "*", "det");
    int nf = flist.length;
    byte[] s = new byte[16];
    long lenmy = 0;
    for (int i = 0; i<nf; i++) {
      int fd1 = Native.fopen(rdpath+flist[i], -1);
      Native.freadb(fd1, s, 0, 16);
      Native.fclose(fd1);
      Convert.unpackX(s, 0);
      long l0 = Convert.unpackX(s, 8);
      lenmy += l0;
    }
    // Sizes are in millions of bytes using integer division, so USED is a whole-number percentage.
    int lentm = (int)(rdsize/1000000);
    int lenfm = lentm - (int)(lenmy/1000000);
    int pused = 100-(100*lenfm/lentm);
    String s1 = "{PATH="+rdpath+",FILES="+nf+",TMBY="+lentm+",FMBY="+lenfm+",USED="+pused+"}";
    return new Table(s1);
  }

  private void lockFileAlloc()
  {
    lockFile = new File(rdpath+"allocate.LOCK");
    // Tries up to 100 times, 10 ms apart (about 1 s), then proceeds without holding the lock.
    for (int i = 0; i<100; i++) {
      try { if (lockFile.createNewFile()) return; }
      catch(Exception e) {}
      Time.sleep(0.01);
    }
    System.out.println("Overriding stale lock file "+lockFile);
  }

  private void lockFileFree()
  {
    lockFile.delete();
  }


}
