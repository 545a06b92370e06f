/*
 * Runs an endless timing loop. It polls the status word at bus address 0x10000, and each time bits
 * 30..28 of that word leave the pattern 3 it does two things: processTick steers lvco from the
 * 28-bit offset in the word, then processIRB scans nine text lines from bus address 131072 and
 * turns their time, date and quality fields into IRIG-B words. The two steps share static state:
 * checkLine sets sog, dop and nos, which gate the filter in processTick, and updateIrigB stores
 * the seconds of day at memory offset 8 for a later processTick to read.
 */
package nxm.ice.lib;

public class IceGPS implements IceHW {

   /**
    * Static state that persists across passes; dop, sog and nos are written by checkLine and read
    * by processTick, and the rest is the sync and filter state of processTick.
    */
   public static int saddr, sdata, maddr, mdata, ioadr, ioctl,
   lvco, loff, resync, dop, sog, nos, accum, csec,
   lsec, count, thresh, scnt, lout;

  public static void main () {
    IceGPS.run();
  }

  public static void run () {
    int ndata = 1;
    thresh = 255;
    count = 0;
    lsec = 0;
    csec = 0;
    scnt = 0;
    accum = 0;
    lout = 0;
    loff = 0;
    lvco = 0x9000;
    resync = 3;
    // dop and sog start above the limits of 3 and 20 tested in processTick, and nos starts at 0,
    // below its limit of 6, so no filtering happens until parsed lines supply good values.
    dop = 10;
    sog = 100;
    nos = 0;

    // Status 1 is written before looping; processTick writes 0 only after resync counts down
    // through in-range offsets.
    awBus (0x10000, 1);
    while (true) {
      // ndata rises once per pass and goes to the HBT address as a heartbeat.
      awMem (HBT, ndata);
      int qpio = arBus (0x10000);
      // Work runs only when bits 30..28 differ from 3, and the wait after it spins until they
      // return to 3, so each event is handled once.
      if ((qpio & 0x70000000) != 0x30000000) {
        processTick (qpio);
        processIRB (qpio);
        while ((arBus (0x10000) & 0x70000000) == 0x30000000) udelay (10);
      }
      ndata++;
    }
  }

  public static void processTick (int qpio) {
    // Keeps the low 28 bits and folds values above 80,000,000 into a signed offset within a
    // 160,000,000 cycle; for example, 159,999,990 becomes -10.
    int tof = (qpio & 0xFFFFFFF);
    if (tof > 80000000) {
      tof = tof - 160000000;
    }
    awMem (12, qpio);
    // An offset beyond ±160,000 restarts sync: resync becomes 2 and lsec drops by 4. Two in-range
    // ticks then bring resync to 0 and write 0 to the status address.
    if (tof > 160000 || tof < -160000) {
      lsec = (lsec - 4);
      resync = 2;
      awBus (0x10000, 1);
    } else {
        if ((resync != 0)) {
	  resync = resync - 1;
	  if ((resync == 0)) awBus (0x10000, 0);
	}
    }

    // sec is the seconds of day that updateIrigB stored at offset 8 during an earlier pass.
    int sec = arMem (8);
    int dsec = (sec - lsec);
    if ((resync == 0)) {
        // Only a one-second step or a jump of 3 or more goes on; a dsec of 0, ±1 other than +1, or
        // ±2 returns with no change.
        if ((dsec == 1) | (dsec >= 3) | (dsec <= -3)) {
            // A new sec is recorded and scnt restarts; the same sec must then be seen on four more
            // calls (scnt going 1, 2, 3, then one more) before the update runs.
            if ((csec != sec)) {
                csec = sec;
                scnt = 0;
                return;
            } else {
                if ((scnt < 3)) {
                    scnt++;
                    return;
                } else {
                    // err is the change in offset since the last update, clamped to ±8.
                    int err = (tof - loff);
                    if ((err > 8)) {
                        err = 8;
                    } else {
                        if ((err < -8)) err = -8;
                    }
                    loff = tof;
                    lsec = sec;
                    // Filtering continues only on a one-second step with more than six satellites,
                    // sog under 20 and dop under 3. The 512 that readDecimal returns for an
                    // unreadable field fails these tests, and any failure clears accum, count and
                    // lout.
                    if (dsec == 1 && nos > 6 && sog < 20 && dop < 3) {
                        accum = accum + err;
                        count++;
                        // low-pass filter of the scaled offset error
                        int delta = (err << 17) - lout;
                        // lout moves 1/1024 of the way toward err scaled by 2^17, with rounding:
                        // err 1 from lout 0 gives delta 131072 and lout 128.
                        lout = lout + ((delta + 512) >> 10);
                    } else {
                        accum = 0;
                        count = 0;
                        lout = 0;
                    }
                    if ((accum > thresh) | (-accum > thresh)) {
                        int nco = 0;
                        // nco is lout rounded and divided by 1024, 512 or 256 as count passes 512
                        // or 256, and thresh tightens from 128 to 96 to 48. With lout at 131072,
                        // nco is 128, 256 or 512.
                        if ((count > 512)) {
                            nco = (lout + 512) >> 10;
                            thresh = 48;
                        } else {
                            if ((count > 256)) {
                                nco = (lout + 256) >> 9;
                                thresh = 96;
                            } else {
                                nco = (lout + 128) >> 8;
                                thresh = 128;
                            }
                        }
                        // Dropping lsec by 4 makes the next dsec at least 3, so the next call
                        // passes the step test.
                        lsec = lsec - 4;
                        lvco = (lvco - nco);
                        awMem (56, nco);
                        awMem (60, count);
                    }
                    // lvco goes to bus address 0x40000, and it and the filter terms go to memory
                    // offsets 16 to 64.
                    awBus (0x40000, lvco);
                    awMem (16, lvco);
                    awMem (32, accum);
                    awMem (36, err);
                    awMem (40, count);
                    awMem (44, tof);
                    awMem (48, lout);
                    awMem (52, ((lout + 512) >> 10));
                    awMem (64, thresh);
                    return;
                }
           }
       }
    }
  }

   public static void processIRB (int qpio) {
       // Each checkLine returns the start of the next line, so nine calls walk nine consecutive
       // lines.
       int ptr = 131072;
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
       ptr = checkLine (ptr);
   }

   public static int checkLine (int ptr) {
     int ttt0 = 0, ttt1 = 0, ttt2 = 0, ttt3 = 0, sod = 0, dateField = 0, lat = 0, lon = 0;

     // The characters at offsets 3 to 5 select the sentence; an unknown tag changes nothing and
     // only moves ptr on to the next line.
     int mesg0 = arBus (ptr + 3);
     ttt0 = (mesg0 == 82 ? 1 : 0);
     int mesg1 = arBus (ptr + 4);
     ttt1 = (mesg1 == 77 ? 1 : 0);
     int mesg2 = arBus (ptr + 5);
     ttt2 = (mesg2 == 67 ? 1 : 0);

     // RMC sentence: time of day, speed over ground and date
     if ((ttt0 & ttt1 & ttt2) != 0) {
        ttt0 = 0;
        ttt1 = 0;
        ttt2 = 0;
        ttt3 = 0;
        // The first field is read as hhmmss only if it spans more than five positions, counting
        // its comma; for 123456, sod = 6 + 50 + 240 + 1800 + 7200 + 36000 = 45296.
        ptr = nextField (ptr, 1);
        lat = nextField (ptr, 1);
        if ((lat - ptr) > 5) {
            sod = arBCD (ptr, 5) + 10 * arBCD (ptr, 4) +
                   60 * arBCD (ptr, 3) + 600 * arBCD (ptr, 2) +
                   3600 * arBCD (ptr, 1) + 36000 * arBCD (ptr, 0);
            // Five fields on is the field read into sog; one more field is skipped to reach the
            // ddmmyy date at dateField.
            lat = nextField (lat, 5);
            lon = nextField (lat, 1);
            sog = readDecimal (lat, lon);
            dateField = nextField (lon, 1);
            ptr = nextField (dateField, 1);
            if ((ptr - dateField) > 5) {
                // The ddmmyy date is decoded only when its field also spans more than five
                // positions.
                int day = 10 * arBCD (dateField, 0) + arBCD (dateField, 1);
                int month = 10 * arBCD (dateField, 2) + arBCD (dateField, 3);
                int year = 10 * arBCD (dateField, 4) + arBCD (dateField, 5);
                updateIrigB (year, month, day, sod);
            }
        }
     } else {
         // The other recognised tag yields dop from the field after 16 commas and nos from the
         // field two further on.
         if (mesg0 == 76 && mesg1 == 89 && mesg2 == 80) {
           lat = nextField (ptr, 16);
           lon = nextField (lat, 1);
           dop = readDecimal (lat, lon);
           ptr = nextField (lon, 2);
           nos = readSatellites (ptr, nextField (ptr, 1));
         }
     }
     // Searches at most 200 positions past ptr for the next line start.
     return (nextLine (ptr, 200));
   }

   public static void updateIrigB (int year, int month, int day, int sod) {
      int word0 = 0, word1 = 0, word2 = 0,
      doy = getDoY (day, month, year);
      // The parsed values are stored at offsets 0, 4 and 8, and the words below encode the
      // following second.
      awMem (0, year);
      awMem (4, doy);
      awMem (8, sod);

      sod++;
      if ( sod >= 86400 ) {
	sod -= 86400;
	doy++;
	// After December 31 comes day 1 of the next two-digit year.
	if ( doy > getDoY (31, 12, year) ) { doy = 1; year = (year == 99) ? 0 : year + 1; }
      }

      // word2 holds the whole seconds of day in binary, starting at bit 8.
      word2 = addBCD (word2, sod, 8);

      // split the seconds of day into BCD digits
      int digit = 0;
      // Each loop counts one decimal digit by repeated subtraction; for sod 45297 the digits 1, 2,
      // 3, 4, 5 and 7 land at bits 23, 18, 14, 9, 6 and 1.
      for (digit = 0; sod >= 36000; sod -= 36000) digit++;
      word0 = addBCD (word0, digit, 23);
      for (digit = 0; sod >= 3600; sod -= 3600) digit++;
      word0 = addBCD (word0, digit, 18);
      for (digit = 0; sod >= 600; sod -= 600) digit++;
      word0 = addBCD (word0, digit, 14);
      for (digit = 0; sod >= 60; sod -= 60) digit++;
      word0 = addBCD (word0, digit, 9);
      for (digit = 0; sod >= 10; sod -= 10) digit++;
      word0 = addBCD (word0, digit, 6);
      word0 = addBCD (word0, sod, 1);

      // day of year as BCD digits
      for (digit = 0; doy >= 100; doy -= 100) digit++;
      // The hundreds and tens of the day of year go into word1 at bits 4 and 0, and its units go
      // into word0 at bit 27.
      word1 = addBCD (word1, digit, 4);
      for (digit = 0; doy >= 10; doy -= 10) digit++;
      word1 = addBCD (word1, digit, 0);
      word0 = addBCD (word0, doy, 27);

      // year as BCD digits
      for (digit = 0; year >= 10; year -= 10) digit++;
      // The tens and units of the two-digit year go into word1 at bits 18 and 13.
      word1 = addBCD (word1, digit, 18);
      word1 = addBCD (word1, year, 13);

      awBus (0x20000, word0);
      awBus (0x20004, word1);
      awBus (0x20008, word2);
   }

   public static int findChar (int ptr, int edl, int key) {
      // Returns edl when key is not found before it.
      while (ptr < edl && arBus (ptr) != key) {
          ptr++;
      }
      return ptr;
   }

   public static int nextLine (int ptr, int maxbl) {
      // Starts one past ptr and stops at either of the two line-start codes, or after maxbl
      // positions.
      ptr = ptr + 1;
      maxbl = maxbl + ptr;
      while (arBus (ptr) != 0x24 && arBus (ptr) != 0x23 && ptr < maxbl) {
          ptr = ptr + 1;
      }
      return ptr;
   }

   public static int readSatellites (int ptr, int edl) {
      // edl - ptr counts the digits plus the comma: 3 means two digits, 2 means one, and anything
      // else, including an empty field, gives 0.
      if (edl - ptr == 3) {
          return 10 * arBCD (ptr, 0) + arBCD (ptr, 1);
      } else {
          if (edl - ptr == 2) return arBCD (ptr, 0);
      }
      return 0;
   }

   /**
    * Reads one or two digits before the point (or before the field's comma at edl-1) and drops the
    * fraction; with none or more than two it returns 512.
    */
   public static int readDecimal (int ptr, int edl) {
      int dp = findChar (ptr, edl - 1, 0x2E);
      dp = dp - ptr;
      if (dp > 2 || dp == 0) {
          return 512;
      } else {
          if (dp == 2) {
              return (10 * arBCD (ptr, 0) + arBCD (ptr, 1));
          } else {
              return (arBCD (ptr, 0));
          }
      }
   }

   public static int arBCD (int page, int place) {
      // Subtracting 48 turns an ASCII digit into its value; a non-digit gives a value outside
      // 0..9.
      return (arBus (page + place) - 48);
   }

  public static int nextField (int ptr, int n) {
      while (n > 0) {
	// Returns the position just after the nth comma; the scan has no bound, so the text must hold
	// n commas.
	if ((arBus (ptr++) == 0x2C)) n = n - 1;
      };
      return (ptr);
  }

  public static int getDoY (int d, int M, int Y) {
      // Adds the lengths of the months before M, plus one day from March on when Y is a multiple
      // of 4; 1 March of year 24 gives 1 + 31 + 28 + 1 = 61, and year 0 counts as a leap year.
      if ( M > 1 ) d += 31;
      if ( M > 2 ) d += 28;
      if ( M > 3 ) d += 31;
      if ( M > 4 ) d += 30;
      if ( M > 5 ) d += 31;
      if ( M > 6 ) d += 30;
      if ( M > 7 ) d += 31;
      if ( M > 8 ) d += 31;
      if ( M > 9 ) d += 30;
      if ( M > 10 ) d += 31;
      if ( M > 11 ) d += 30;
      if ( M > 2 && (Y & 3) == 0 ) d++;
      return d;
   }

   public static int addBCD (int base, int val, int ndig) {
     // ORs val in at bit ndig with no masking, so val must fit below the next field's bit.
     return (base | (val << ndig));
   }

  protected static void udelay (int time) {
      // Busy-waits for time × 16 empty iterations.
      for (int i = 0; i < time; i++) {
          for (int j = 0; j < 16; j++) {
          };
      }
  }

  protected static void awBus (int addr, int data) {
    // Bus and memory writes only set the address and data fields; reads set the address and return
    // the data field last stored.
    saddr = addr;
    sdata = data;
  }

  protected static int arBus (int addr) {
    saddr = addr;
    saddr = addr;
    return sdata;
  }

  protected static void awMem (int addr, int data) {
    maddr = addr;
    mdata = data;
  }

  protected static int arMem (int addr) {
    maddr = addr;
    return mdata;
  }
}
