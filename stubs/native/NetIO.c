/*
 * Stand-in for the native network library libNetIO (the natives of nxm.ice.lib.NetIO), which is
 * not rebuilt here. It does plain UDP: nioOpen binds the local address of a URL
 * "<scheme>:localip[:port]/remoteip[:port]" (NetIO.open passes "udp:ip:port/ip:port", Archiver its
 * udp: archive name), and sends go to the remote address. As on NetIO's Java path a receive waits
 * at most 1 ms and gives 0 when nothing came, the channel argument is not used, and the default
 * port is 29495. A positive send mode is a delay in microseconds before the packet goes out
 * (Archiver's throttle).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define MAXSOCK 1024
static struct sockaddr_in remote[MAXSOCK];

/* fills a from "ip[:port]" of n chars */
static int addr(struct sockaddr_in *a, const char *s, int n)
{
  char ip[64];
  const char *c = memchr(s, ':', n);
  int ni = c ? c - s : n;
  if (ni >= (int)sizeof(ip)) return -1;
  memcpy(ip, s, ni);
  ip[ni] = 0;
  memset(a, 0, sizeof(*a));
  a->sin_family = AF_INET;
  a->sin_port = htons(c ? atoi(c + 1) : 29495);
  return inet_pton(AF_INET, ip, &a->sin_addr) == 1 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioOpen(JNIEnv *env, jobject obj, jstring url, jint nbufs, jint recv_max)
{
  const char *u = (*env)->GetStringUTFChars(env, url, NULL);
  const char *s = strchr(u, ':'), *slash;
  struct sockaddr_in local;
  struct timeval tv = {0, 1000};
  int sock = -1, one = 1, ok;

  s = s ? s + 1 : u;
  slash = strchr(s, '/');
  ok = slash && addr(&local, s, slash - s) == 0;
  if (ok) sock = socket(AF_INET, SOCK_DGRAM, 0);
  if (sock >= MAXSOCK) { close(sock); sock = -1; }
  if (sock >= 0 && addr(&remote[sock], slash + 1, strlen(slash + 1)) == 0) {
    setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    if (bind(sock, (struct sockaddr *)&local, sizeof(local)) < 0) { close(sock); sock = -1; }
  }
  else if (sock >= 0) { close(sock); sock = -1; }
  (*env)->ReleaseStringUTFChars(env, url, u);
  return sock;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioClose(JNIEnv *env, jobject obj, jint sock)
{ return close(sock); }

JNIEXPORT jlong JNICALL Java_nxm_ice_lib_NetIO_nioAlloc(JNIEnv *env, jobject obj, jint bytes)
{ return (jlong)calloc(1, bytes); }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioFree(JNIEnv *env, jobject obj, jlong p)
{ free((void *)p); return 0; }

static int sendp(int sock, const void *p, int n, int mode)
{
  if (mode > 0) usleep(mode);
  return sendto(sock, p, n, 0, (struct sockaddr *)&remote[sock], sizeof(remote[sock]));
}

static int recvp(int sock, void *p, int n)
{
  int got = recv(sock, p, n, 0);
  if (got < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) return 0;
  return got;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioSend(JNIEnv *env, jobject obj, jint sock, jint uchan, jlong p, jint n, jint mode)
{ return sendp(sock, (void *)p, n, mode); }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioRecv(JNIEnv *env, jobject obj, jint sock, jint uchan, jlong p, jint n, jint mode)
{ return recvp(sock, (void *)p, n); }

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioSendB(JNIEnv *env, jobject obj, jint sock, jint uchan, jbyteArray b, jint boff, jint n, jint mode)
{
  jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
  int got = sendp(sock, p + boff, n, mode);
  (*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
  return got;
}

JNIEXPORT jint JNICALL Java_nxm_ice_lib_NetIO_nioRecvB(JNIEnv *env, jobject obj, jint sock, jint uchan, jbyteArray b, jint boff, jint n, jint mode)
{
  jbyte *p = (*env)->GetByteArrayElements(env, b, NULL);
  int got = recvp(sock, p + boff, n);
  (*env)->ReleaseByteArrayElements(env, b, p, got > 0 ? 0 : JNI_ABORT);
  return got;
}
