/*
 * Stand-in for the card's native library libDevIce (the ICE card driver and its cores), which is
 * a device and is not rebuilt here. It answers the natives of nxm.ice.lib.DevIce as one plain card
 * in this process: a key store per channel and key, a register store (a register written with 0x55
 * in its top byte reads back 0xAA000000, a mailbox that answers), send/recv loop-back, DMA memory
 * from malloc and RAM-disk (physical) memory from the shared file /dev/shm/DevIce-<uid>.ram.
 * It also stands in for the native core variants (ICE, VHS, GPU, CPU) of nxm.ice.core: alloc()
 * gives a handle that keeps the settings, and nxm.ice.lib.CoreNative's process copies input to
 * output.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/mman.h>
#include <sys/stat.h>

/*---------------------------------------------------------------------------- keys */

#define MAXKEYS 256
typedef struct { int dev, key, n; char type; char buf[64]; } Key;
static Key keys[MAXKEYS];
static int nkeys;

/* DevIce.keys with their key numbers */
static const char *keyNames[] = {"ACTIVE","CTYPE","VERSION","RATE","FREQ","DEC","GAIN"};
static const int keyIds[] = {17, 101, 110, 1, 2, 3, 4};

static const char *cardList = "ICEPIC1,ICEPIC2,ICEPIC3,ICEPIC4,ICEPIC5,ICEPIC6,ICEPIC7,ICEMBT2,ICEMBT3,ICEMBT4,ICEMBT5,ICESLIC3";
static const char *ioptList = "SERIAL,LINK,MODULE,TUNER,INTERNAL,EXTERNAL,CORE,TBANK,MCORE,TEST";

/* A negative channel means the card itself, as channel 0 does. */
static Key *findKey(int dev, int key, int make)
{
  int i;
  if (dev < 0) dev = 0;
  for (i = 0; i < nkeys; i++) if (keys[i].dev == dev && keys[i].key == key) return &keys[i];
  if (!make || nkeys >= MAXKEYS) return NULL;
  keys[nkeys].dev = dev; keys[nkeys].key = key; keys[nkeys].n = 0;
  return &keys[nkeys++];
}

static char keyType(int key) { return (key == 1 || key == 2) ? 'D' : 'L'; }

static int keyL(Key *k)
{
  int l = 0; double d = 0;
  if (k == NULL) return 0;
  if (k->type == 'D') { memcpy(&d, k->buf, 8); return (int)d; }
  memcpy(&l, k->buf, 4);
  return l;
}

static double keyD(Key *k)
{
  int l = 0; double d = 0;
  if (k == NULL) return 0;
  if (k->type != 'D') { memcpy(&l, k->buf, 4); return l; }
  memcpy(&d, k->buf, 8);
  return d;
}

static void putL(int dev, int key, int l)
{
  Key *k = findKey(dev, key, 1);
  if (k) { k->type = 'L'; k->n = 4; memcpy(k->buf, &l, 4); }
}

static void putD(int dev, int key, double d)
{
  Key *k = findKey(dev, key, 1);
  if (k) { k->type = 'D'; k->n = 8; memcpy(k->buf, &d, 8); }
}

/* 1-based position of the n chars at s in a comma list, 0 if absent */
static int listIndex(const char *list, const char *s, int n)
{
  int i = 1;
  const char *p = list, *e;
  for (;; i++) {
    e = strchr(p, ',');
    if (e == NULL) e = p + strlen(p);
    if (e - p == n && strncasecmp(p, s, n) == 0) return i;
    if (*e == 0) return 0;
    p = e + 1;
  }
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_name2key(JNIEnv *env, jobject obj, jstring name)
{
  int i, key = -1;
  const char *s = (*env)->GetStringUTFChars(env, name, NULL);
  for (i = 0; i < 7; i++) if (strcasecmp(s, keyNames[i]) == 0) key = keyIds[i];
  (*env)->ReleaseStringUTFChars(env, name, s);
  return key;
}

JNIEXPORT jbyte JNICALL Java_nxm_ice_lib_DevIce_getKeyType(JNIEnv *env, jobject obj, jint key)
{ return keyType(key); }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKeySize(JNIEnv *env, jobject obj, jint key)
{ return 1; }

/* The callers pass (channel, key, buffer, bytes). */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setKey(JNIEnv *env, jobject obj, jint dev, jint key, jbyteArray data, jint n)
{
  Key *k = findKey(dev, key, 1);
  if (k == NULL) return -1;
  if (n > 64) n = 64;
  if (n > (*env)->GetArrayLength(env, data)) n = (*env)->GetArrayLength(env, data);
  (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)k->buf);
  k->n = n;
  k->type = keyType(key);
  return n;
}

/* Delivers the value in the key's own type. */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKey(JNIEnv *env, jobject obj, jint dev, jint key, jbyteArray data, jint n)
{
  Key *k = findKey(dev, key, 0);
  char buf[64];
  int l;
  double d;
  if (k == NULL) return 0;
  memcpy(buf, k->buf, 64);
  if (keyType(key) == 'D' && k->type != 'D') { d = keyD(k); memcpy(buf, &d, 8); l = 8; }
  else if (keyType(key) == 'L' && k->type == 'D') { l = keyL(k); memcpy(buf, &l, 4); l = 4; }
  else l = k->n;
  if (n > l) n = l;
  if (n > (*env)->GetArrayLength(env, data)) n = (*env)->GetArrayLength(env, data);
  (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
  return n;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getKeyL__II(JNIEnv *env, jobject obj, jint dev, jint key)
{ return keyL(findKey(dev, key, 0)); }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setKeyL(JNIEnv *env, jobject obj, jint dev, jint key, jint data)
{ putL(dev, key, data); return 0; }

JNIEXPORT jdouble JNICALL Java_nxm_ice_lib_DevIce_getKeyD__II(JNIEnv *env, jobject obj, jint dev, jint key)
{ return keyD(findKey(dev, key, 0)); }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setKeyD(JNIEnv *env, jobject obj, jint dev, jint key, jdouble data)
{ putD(dev, key, data); return 0; }

/*---------------------------------------------------------------------------- card */

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_detect(JNIEnv *env, jclass cls, jint func)
{ return 1; }

/* The card type is the config field that names a card; PORT=<type><index> sets the port keys. */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_open(JNIEnv *env, jobject obj, jstring name, jint did)
{
  const char *s = (*env)->GetStringUTFChars(env, name, NULL), *p = s, *e;
  int i, n;
  for (;; p = e + 1) {
    e = strchr(p, ',');
    if (e == NULL) e = p + strlen(p);
    if ((i = listIndex(cardList, p, e - p)) > 0) putL(0, 101, i);
    if (strncasecmp(p, "PORT=", 5) == 0) {
      for (n = 5; p + n < e && (p[n] < '0' || p[n] > '9'); n++);
      putL(0, 102, listIndex(ioptList, p + 5, n - 5));
      putL(0, 103, atoi(p + n));
    }
    if (*e == 0) break;
  }
  (*env)->ReleaseStringUTFChars(env, name, s);
  return 0;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_close(JNIEnv *env, jobject obj) { return 0; }

/*---------------------------------------------------------------------------- registers */

#define MAXREGS 1024
static struct { int off, val; } regs[MAXREGS];
static int nregs;

static int findReg(int off)
{
  int i;
  for (i = 0; i < nregs; i++) if (regs[i].off == off) return i;
  if (nregs >= MAXREGS) return -1;
  regs[nregs].off = off; regs[nregs].val = 0;
  return nregs++;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_read(JNIEnv *env, jobject obj, jint off)
{
  int i = findReg(off);
  return i < 0 ? 0 : regs[i].val;
}


JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_write(JNIEnv *env, jobject obj, jint off, jint data)
{
  int i = findReg(off);
  if (i < 0) return -1;
  // the mailbox answers a request word
  regs[i].val = (((unsigned)data >> 24) == 0x55) ? (int)0xAA000000 : data;
  return 0;
}

/*---------------------------------------------------------------------------- send/recv loop-back */

static jbyte *lbHead, *lbData;
static int lbHn, lbDn, lbFull;

static int alen(JNIEnv *env, jbyteArray a) { return a == NULL ? 0 : (*env)->GetArrayLength(env, a); }
static int imin(int a, int b) { return a < b ? a : b; }

/* The header (sbuf) and size bytes of data (control) are kept until recv takes them. */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_send(JNIEnv *env, jobject obj, jint sflags, jbyteArray sbuf, jbyteArray control, jint size, jint tflags)
{
  free(lbHead); free(lbData);
  lbHn = alen(env, sbuf);
  lbDn = imin(size, alen(env, control));
  lbHead = malloc(lbHn + 1);
  lbData = malloc(lbDn + 1);
  if (lbHn > 0) (*env)->GetByteArrayRegion(env, sbuf, 0, lbHn, lbHead);
  if (lbDn > 0) (*env)->GetByteArrayRegion(env, control, 0, lbDn, lbData);
  lbFull = 1;
  return lbDn;
}

/* Returns the data bytes received, 0 when nothing was sent. */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_recv(JNIEnv *env, jobject obj, jint rflags, jbyteArray rbuf, jbyteArray control, jint size, jint tflags)
{
  int nh = imin(lbHn, alen(env, rbuf)), nd = imin(imin(lbDn, size), alen(env, control));
  if (!lbFull) return 0;
  if (nh > 0) (*env)->SetByteArrayRegion(env, rbuf, 0, nh, lbHead);
  if (nd > 0) (*env)->SetByteArrayRegion(env, control, 0, nd, lbData);
  lbFull = 0;
  return nd;
}

/*---------------------------------------------------------------------------- memory */

#define MEM 1
#define DISK 3
#define COPY 4
#define MAXMEMS 256
static struct { char *p; long n; } mems[MAXMEMS];
static int physfd = -1;

/* index of the malloc'd block that holds address a, -1 if none */
static int findMem(long a)
{
  int i;
  for (i = 0; i < MAXMEMS; i++) if (mems[i].p && a >= (long)mems[i].p && a < (long)mems[i].p + mems[i].n) return i;
  return -1;
}

/* Maps vbytes of physical memory at paddr+offset; addresses inside a malloc'd block are used as they are. */
static long mapPhys(long base, long len)
{
  struct stat st;
  char path[64];
  long pg = sysconf(_SC_PAGESIZE), delta = base % pg;
  void *p;
  if (findMem(base) >= 0) return base;
  if (physfd < 0) {
    snprintf(path, sizeof(path), "/dev/shm/DevIce-%d.ram", (int)getuid());
    if ((physfd = open(path, O_RDWR | O_CREAT, 0600)) < 0) return 0;
  }
  if (fstat(physfd, &st) < 0) return 0;
  if (st.st_size < base + len && ftruncate(physfd, base + len) < 0) return 0;
  p = mmap(NULL, len + delta, PROT_READ | PROT_WRITE, MAP_SHARED, physfd, base - delta);
  return p == MAP_FAILED ? 0 : (long)p + delta;
}

/*
 * flag MEM allocates map.bytes, -MEM frees it; DISK and COPY map the window of vbytes at
 * paddr+offset into vaddr, -DISK and -COPY unmap it; 0 (release of a RAM-disk allocation) does
 * nothing.
 */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_mapMem(JNIEnv *env, jobject obj, jobject map, jint rflags, jint flag)
{
  jclass c = (*env)->GetObjectClass(env, map);
  jfieldID fv = (*env)->GetFieldID(env, c, "vaddr", "J"), fp = (*env)->GetFieldID(env, c, "paddr", "J");
  jfieldID fo = (*env)->GetFieldID(env, c, "offset", "J"), fb = (*env)->GetFieldID(env, c, "bytes", "J");
  jfieldID fvb = (*env)->GetFieldID(env, c, "vbytes", "J");
  long vaddr = (*env)->GetLongField(env, map, fv), paddr = (*env)->GetLongField(env, map, fp);
  long offset = (*env)->GetLongField(env, map, fo), bytes = (*env)->GetLongField(env, map, fb);
  long vbytes = (*env)->GetLongField(env, map, fvb), pg = sysconf(_SC_PAGESIZE);
  int i;

  if (flag == MEM) {
    for (i = 0; i < MAXMEMS && mems[i].p; i++);
    if (bytes <= 0 || i == MAXMEMS || (mems[i].p = calloc(1, bytes)) == NULL) return -1;
    mems[i].n = bytes;
    (*env)->SetLongField(env, map, fv, (long)mems[i].p);
    (*env)->SetLongField(env, map, fp, (long)mems[i].p);
    (*env)->SetLongField(env, map, fo, 0);
    (*env)->SetLongField(env, map, fvb, bytes);
  }
  else if (flag == -MEM) {
    for (i = 0; i < MAXMEMS; i++) if (mems[i].p && (long)mems[i].p == vaddr) { free(mems[i].p); mems[i].p = NULL; }
  }
  else if (flag == DISK || flag == COPY) {
    if ((vaddr = mapPhys(paddr + offset, vbytes)) == 0) return -1;
    (*env)->SetLongField(env, map, fv, vaddr);
  }
  else if ((flag == -DISK || flag == -COPY) && findMem(vaddr) < 0) {
    munmap((void *)(vaddr - (paddr + offset) % pg), vbytes + (paddr + offset) % pg);
  }
  return 0;
}

/* The callers pass (address, 0, buffer, buffer offset, bytes). */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_setMapData(JNIEnv *env, jobject obj, jlong m, jint off, jbyteArray data, jint n, jint flags)
{
  (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)(m + off));
  return n;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_DevIce_getMapData(JNIEnv *env, jobject obj, jlong m, jint off, jbyteArray data, jint n, jint flags)
{
  (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *)(m + off));
  return n;
}

/*---------------------------------------------------------------------------- native cores */

typedef struct Set { struct Set *next; char *key; jbyte type; int n; jbyte *buf; } Set;
typedef struct { Set *sets; } CoreH;

/* FLAGSLIST of the families whose callers ask the core for it */
static const char *flagsLists[][2] = {
  {"FFT", "Inv,AC,Mag,Exp,Max,PPF,Real"},
  {"TFDD", "CXI,CXO,HTF,RESAMP"},
};

static Set *findSet(CoreH *h, const char *key, int make)
{
  Set *s;
  for (s = h->sets; s; s = s->next) if (strcmp(s->key, key) == 0) return s;
  if (!make) return NULL;
  s = calloc(1, sizeof(Set));
  s->key = strdup(key);
  s->next = h->sets;
  h->sets = s;
  return s;
}

static void putSet(CoreH *h, const char *key, jbyte type, const void *buf, int n)
{
  Set *s = findSet(h, key, 1);
  free(s->buf);
  s->buf = malloc(n + 1);
  memcpy(s->buf, buf, n);
  s->n = n;
  s->type = type;
}

static jlong coreAlloc(const char *family)
{
  CoreH *h = calloc(1, sizeof(CoreH));
  unsigned i;
  for (i = 0; i < sizeof(flagsLists)/sizeof(flagsLists[0]); i++)
    if (strcmp(family, flagsLists[i][0]) == 0) putSet(h, "FLAGSLIST", 'A', flagsLists[i][1], strlen(flagsLists[i][1]));
  return (jlong)h;
}

#define ALLOC(F,V) JNIEXPORT jlong JNICALL Java_nxm_ice_core_##F##_00024##V##_alloc(JNIEnv *env, jobject obj) { return coreAlloc(#F); }
ALLOC(FFT,ICE) ALLOC(FFT,VHS) ALLOC(FFT,GPU) ALLOC(FFT,CPU)
ALLOC(Noop,ICE) ALLOC(Noop,VHS) ALLOC(Noop,CPU)
ALLOC(QTFD,ICE) ALLOC(QTFD,VHS) ALLOC(QTFD,CPU)
ALLOC(BoT,ICE) ALLOC(BoT,VHS)
ALLOC(EMT,ICE) ALLOC(EMT,VHS)
ALLOC(FIR,ICE) ALLOC(FIR,VHS)
ALLOC(R2C,ICE) ALLOC(R2C,VHS)
ALLOC(TFDD,ICE) ALLOC(TFDD,VHS)
ALLOC(VRT,ICE) ALLOC(VRT,VHS)
ALLOC(PCIe,ICE) ALLOC(PCIe,VHS)

JNIEXPORT jint JNICALL Java_nxm_ice_lib_CoreNative_nOpen(JNIEnv *env, jobject obj, jlong h) { return 0; }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_CoreNative_nSet(JNIEnv *env, jobject obj, jlong h, jstring key, jbyte type, jbyteArray buf, jint n)
{
  const char *k = (*env)->GetStringUTFChars(env, key, NULL);
  jbyte *p = (*env)->GetByteArrayElements(env, buf, NULL);
  putSet((CoreH *)h, k, type, p, imin(n, alen(env, buf)));
  (*env)->ReleaseByteArrayElements(env, buf, p, JNI_ABORT);
  (*env)->ReleaseStringUTFChars(env, key, k);
  return 0;
}

/* the type the key was set with, 0 when it was not set */
JNIEXPORT jbyte JNICALL Java_nxm_ice_lib_CoreNative_nGetType(JNIEnv *env, jobject obj, jlong h, jstring key)
{
  const char *k = (*env)->GetStringUTFChars(env, key, NULL);
  Set *s = findSet((CoreH *)h, k, 0);
  (*env)->ReleaseStringUTFChars(env, key, k);
  return s ? s->type : 0;
}

JNIEXPORT jbyteArray JNICALL Java_nxm_ice_lib_CoreNative_nGet(JNIEnv *env, jobject obj, jlong h, jstring key)
{
  const char *k = (*env)->GetStringUTFChars(env, key, NULL);
  Set *s = findSet((CoreH *)h, k, 0);
  jbyteArray b = NULL;
  (*env)->ReleaseStringUTFChars(env, key, k);
  if (s == NULL) return NULL;
  b = (*env)->NewByteArray(env, s->n);
  (*env)->SetByteArrayRegion(env, b, 0, s->n, s->buf);
  return b;
}

/* Copies min(ni, no) bytes of input to output and returns them; without output the input stays in place. */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_CoreNative_nProcess(JNIEnv *env, jobject obj, jlong h, jbyteArray bi, jint ni, jbyteArray bo, jint no)
{
  int n = imin(ni, alen(env, bi));
  jbyte *p;
  if (bo == NULL) return n;
  n = imin(n, imin(no, alen(env, bo)));
  if (n <= 0) return 0;
  p = (*env)->GetByteArrayElements(env, bi, NULL);
  (*env)->SetByteArrayRegion(env, bo, 0, n, p);
  (*env)->ReleaseByteArrayElements(env, bi, p, JNI_ABORT);
  return n;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_CoreNative_nClose(JNIEnv *env, jobject obj, jlong h)
{
  CoreH *c = (CoreH *)h;
  Set *s, *t;
  if (c == NULL) return 0;
  for (s = c->sets; s; s = t) { t = s->next; free(s->key); free(s->buf); free(s); }
  free(c);
  return 0;
}
