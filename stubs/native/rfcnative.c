/*
 * rfcnative.c - a stand-in for the native connection library, written for this project.
 *
 * The Java classes keep their native declarations (rfc/driver/CpicDriver, rfc/driver/LG,
 * rfc/engine/Compress, rfc/engine/cbrfc/util/CbRfcUtilCompression and the cbRFC LZ4 compressor
 * and decompressor). The runtime loads one library for them (DefaultJCoRuntime.
 * registerNativeMethods, System.load of the file named by -Djco.library=...); the methods are
 * bound by their JNI names (Java_<class>_<method>), there is no JNI_OnLoad. This library
 * implements exactly those methods:
 *
 *   - CPIC conversations over TCP to a stand-in gateway, in the framing below;
 *   - logon-group lookups asked of a stand-in message server, in the line protocol below;
 *   - table compression (Compress.CsR*) with zlib, cbRFC LZ4 streaming with liblz4;
 *   - UUIDs from the system's random source, CPIC trace level and file, version;
 *   - SNC and the GUI launcher as plain stand-ins: no encryption, the configured SNC names are
 *     handed back; no GUI is started (the launcher answers with a message).
 *
 * Build: make -C stubs/native OUT=<dir> JAVA_HOME=<jdk>   (the Maven build runs it and puts
 * target/native/librfcconnector.so). Needs gcc, liblz4-dev, zlib1g-dev.
 *
 * ---------------------------------------------------------------------------------------------
 * Host and service names
 * ---------------------------------------------------------------------------------------------
 * A host may carry a router prefix ("/H/router/S/port/H/host"): the part after the last "/H/",
 * up to the next '/', is used. A service is a port number as it is; "sapgwNN" is port 33NN and
 * "sapgwNNs" is 48NN (the rule of rt/DefaultApplicationServer); any other name is looked up in
 * the system's services database (getservbyname, tcp).
 *
 * ---------------------------------------------------------------------------------------------
 * CPIC framing (between this library and the stand-in gateway)
 * ---------------------------------------------------------------------------------------------
 * One TCP connection per client conversation and one per registration (SAP_CMREGTP3). Every
 * message is a frame:
 *
 *     u32 big-endian length of what follows (kind byte + body) | u8 kind | body
 *
 * Integers in bodies are 32-bit big-endian. Texts are UTF-8. "Fields" are NUL-separated UTF-8
 * strings (a trailing NUL is allowed; missing trailing fields are empty).
 *
 *  kind  direction             body                               verb / meaning
 *  'A'   client -> gw          fields: conv id (8 ASCII chars),   CMALLC: open a conversation.
 *                              prot ("I" backend, "R" registered   SAP_CMINIT4/CMSPLN only store
 *                              program, "E" started program), tp,  the fields; the conv id is
 *                              lu (partner host), sym dest, client made here (8 digits).
 *                              IP; then optional: snc my name,
 *                              cpic trace level (decimal)
 *  'a'   gw -> client          empty                              CMALLC returns 0
 *  'e'   gw -> any             i32 rc, then text                  error: the verb waiting for an
 *                                                                 answer (CMALLC, SAP_CMREGTP3,
 *                                                                 SAP_CMNOREGTP) or the next
 *                                                                 receive returns rc (20 if rc
 *                                                                 is 0); the text becomes the
 *                                                                 SAP_CMPERR text
 *  'R'   server -> gw          program id (text, nothing else)    SAP_CMREGTP3
 *  'r'   gw -> server          i32 gateway's registration number  SAP_CMREGTP3 returns 0 (the
 *                                                                 handle given to Java is this
 *                                                                 library's own)
 *  'I'   gw -> server          8-byte conv id; optional: u8 flags  a conversation for this
 *                              (bit0: caller traces), then the     registration; ends
 *                              caller's SNC name (text)            SAP_CMACCPTP3(h, timeout)
 *  'D'   both, on a            u8 flags, then data (at most        data. bit0 END: the sender
 *        conversation          28000 bytes are sent per frame)     passes the turn; bit1 DEALLOC:
 *                                                                 the sender deallocates after
 *                                                                 this data
 *  'X'   both, on a            optional text                      deallocation without data
 *        conversation                                             (CMDEAL with nothing pending,
 *                                                                 SAP_CMCANCEL)
 *  'P'   any                   empty                              ping; answered with 'p'
 *  'p'   any                   empty                              pong
 *  'U'   server -> gw          empty                              SAP_CMUNREGTP3; the connection
 *                                                                 is closed after it
 *  'Q'   any -> gw, on a new   program id (text)                  SAP_CMNOREGTP
 *        connection
 *  'q'   gw -> asker           i32 total, i32 waiting, i32 busy,   the counters as given
 *                              i32 (reserved)                      (missing ones are 0)
 *
 * Sending: CMSEND keeps the last buffer back. The next CMSEND sends it with flags 0; a receive
 * (cpic_coxread, rflushCMRCV) or SAP_CMLISTEN3 sends it with END; CMDEAL sends it with
 * END|DEALLOC ('X' when nothing is pending). So the last reply and the deallocation reach the
 * partner in one frame, as the Java driver needs.
 *
 * Receiving (cpic_coxread; cm_data = data received, status received, length):
 *   'D' without END/DEALLOC   rc 0,  cm_data {2, 0, n}
 *   'D' with END              rc 0,  cm_data {2, 1, n}
 *   'D' with DEALLOC          rc 18, cm_data {2, 1, n}; the conversation is gone
 *   'X' without text          rc 18, cm_data {0, 1, 0}
 *   'X' with text             rc 18, cm_data {2, 1, n}: a 12-byte header starting "FREE" in
 *                             EBCDIC, then the text in EBCDIC (code page 0100), which the Java
 *                             driver reports as the partner's error message
 *   'e'                       its rc and text
 *   end of connection         rc 20 ("connection to gateway closed")
 *   nothing within the wait   rc 10001 (wait in ms; -1 or 0: no limit; -2: do not wait)
 *   'P'                       answered with 'p' (when ping replies are on), not reported
 *   A frame larger than the Java buffer is handed out in parts: cm_data {3, 0, n} for all but
 *   the last part.
 *
 * Registered servers: SAP_CMREGTP3 connects, sends 'R', waits for 'r'. SAP_CMACCPTP3(h, -2)
 * arms the registration (puts it into the listen set) and returns 0 at once.
 * SAP_CMLISTEN(timeout ms) waits until an armed registration has a frame (or is closed) and
 * returns 0, else 10001; SAP_CMGETNEXTHDL hands out one such handle and takes it out of the
 * listen set (-1 when none). SAP_CMACCPTP3(h, timeout in seconds; -1 no limit, 0 no wait) then
 * takes the 'I' frame and returns 0 with the conversation id (the gateway's id, or one made
 * here if this process already has a conversation with that id); 10001 when none came; 18 when
 * the registration's connection ended; 28 when a ping of ours was not answered in time; 'e'
 * gives its rc. SAP_CMLISTEN3 sends the pending reply with END and puts the registration back
 * into the listen set (the conversation stays). CMDEAL ends the conversation; the registration
 * stays out of the listen set until the next SAP_CMACCPTP3(h, -2). Frames other than 'I' that
 * arrive for an idle registration are dropped. With SAP_CMSETPING2's activation on, an armed
 * idle registration sends 'P' after each ping period and expects 'p' within the reply timeout.
 * SAP_CMKEEPALIVE sends 'P' on a conversation and returns 0 once 'p' came, 10001 while waiting,
 * 28 after 60 s without answer.
 *
 * ---------------------------------------------------------------------------------------------
 * Message server protocol (LG natives)
 * ---------------------------------------------------------------------------------------------
 * One TCP connection to mshost:msserv per lookup; one request line, answer lines; every line
 * ends with '\n' (a '\r' before it is ignored); UTF-8.
 *
 *   GETMS <group>   -> OK <host> <port> [<NN> [<snc name>]]  | ERR <rc>
 *                      (LG.get_MS / get_MS_SNC: the application server's host and gateway port)
 *   APPLSRV         -> LG ... lines, AS ... lines, END       | ERR <rc>
 *                      (nativeLgApplSrvInfo_Host: out[0] logon groups, out[1] servers)
 *   ASFORLG <group> -> AS ... lines, END                     | ERR <rc>   (nativeGetAsForLG)
 *   SID             -> OK <SID>                               | ERR <rc>   (nativeGetSID)
 *
 * An "AS" line carries tab-separated key=value pairs (asname, hostname, port, sapserv, snc,
 * hname, ...), each becoming one {key, value} row. An "LG" line is either such pairs or just
 * the group's name (row {"group", name}). <rc> is one of LG.createErrorMessage's codes (-6 group
 * not found, ...). This side adds: -101 no connection to the message server, -102 host or
 * service unknown, -4 no answer within 30 s, -13 an answer it cannot read.
 */

#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <lz4.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>
#include <zlib.h>

/* ------------------------------------------------------------------------------------------ */
/* constants                                                                                  */
/* ------------------------------------------------------------------------------------------ */

#define VERSION_MAJOR 900
#define VERSION_MINOR 1

#define CM_OK 0
#define CM_DEALLOCATED_NORMAL 18
#define CM_PRODUCT_SPECIFIC_ERROR 20
#define CM_PROGRAM_PARAMETER_CHECK 24
#define CM_PROGRAM_STATE_CHECK 25
#define CM_UNSUCCESSFUL 28
#define CM_SAP_TIMEOUT_RETRY 10001

#define CM_NO_DATA_RECEIVED 0
#define CM_COMPLETE_DATA_RECEIVED 2
#define CM_INCOMPLETE_DATA_RECEIVED 3

#define F_END 1
#define F_DEALLOC 2

#define MAX_PACKET 28000
#define MAX_FRAME (16 * 1024 * 1024)
#define ID_LN 8

/* ------------------------------------------------------------------------------------------ */
/* settings kept for the Java side                                                            */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static int g_connect_timeout_ms = 60000;
static int g_sock_bufsize = 0;
static char g_local_addr[INET6_ADDRSTRLEN + 1];
static int g_dns_ttl = 3600;
static int g_dns_neg_ttl = 0;
static int g_max_conv = 2000;
static int g_ping_activate = 0;
static int g_ping_reply = 1;
static int g_ping_reply_timeout_s = 60;
static int g_ping_period_s = 300;
static int g_ping_write_timeout_ms = 1000;

static __thread char t_err[1024];

static double now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* ------------------------------------------------------------------------------------------ */
/* CPIC trace                                                                                 */
/* ------------------------------------------------------------------------------------------ */

static pthread_mutex_t g_trc_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_trc_level = 0;
static int g_trc_accept_remote = 1;
static long g_trc_max_mb = 0;
static char g_trc_file[4096];
static FILE *g_trc_fp;
static char g_trace_name[64];

static void trc_close_locked(void)
{
	if (g_trc_fp) {
		fclose(g_trc_fp);
		g_trc_fp = NULL;
	}
}

/* Writes one line when level <= the global level (or the conversation traces on its own). */
static void trc(int level, int forced, const char *fmt, ...)
{
	if (g_trc_level < level && !forced)
		return;
	pthread_mutex_lock(&g_trc_lock);
	if (!g_trc_fp) {
		const char *name = g_trc_file[0] ? g_trc_file : g_trace_name;
		g_trc_fp = fopen(name, "a");
	}
	if (g_trc_fp) {
		if (g_trc_max_mb > 0 && ftell(g_trc_fp) > g_trc_max_mb * 1024L * 1024L) {
			/* one older generation is kept beside the file */
			char old[4200];
			const char *name = g_trc_file[0] ? g_trc_file : g_trace_name;
			trc_close_locked();
			snprintf(old, sizeof old, "%s.old", name);
			rename(name, old);
			g_trc_fp = fopen(name, "a");
		}
	}
	if (g_trc_fp) {
		struct timeval tv;
		struct tm tm;
		va_list ap;
		gettimeofday(&tv, NULL);
		localtime_r(&tv.tv_sec, &tm);
		fprintf(g_trc_fp, "%02d:%02d:%02d.%03ld [%ld] ", tm.tm_hour, tm.tm_min, tm.tm_sec, (long) (tv.tv_usec / 1000),
				(long) syscall(SYS_gettid));
		va_start(ap, fmt);
		vfprintf(g_trc_fp, fmt, ap);
		va_end(ap);
		fputc('\n', g_trc_fp);
		fflush(g_trc_fp);
	}
	pthread_mutex_unlock(&g_trc_lock);
}

/* Sets the thread's error text (SAP_CMPERR) and traces it; returns rc. */
static int fail(int rc, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(t_err, sizeof t_err, fmt, ap);
	va_end(ap);
	trc(1, 0, "error rc=%d: %s", rc, t_err);
	return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                */
/* ------------------------------------------------------------------------------------------ */

static char *jstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (s == NULL)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c == NULL)
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static const char *nz(const char *s)
{
	return s ? s : "";
}

static void get_id(JNIEnv *env, jbyteArray a, char id[ID_LN])
{
	memset(id, 0, ID_LN);
	if (a != NULL) {
		jsize n = (*env)->GetArrayLength(env, a);
		(*env)->GetByteArrayRegion(env, a, 0, n < ID_LN ? n : ID_LN, (jbyte *) id);
	}
}

static void set_id(JNIEnv *env, jbyteArray a, const char id[ID_LN])
{
	if (a != NULL) {
		jsize n = (*env)->GetArrayLength(env, a);
		(*env)->SetByteArrayRegion(env, a, 0, n < ID_LN ? n : ID_LN, (const jbyte *) id);
	}
}

static void set_int(JNIEnv *env, jintArray a, int idx, int v)
{
	if (a != NULL && (*env)->GetArrayLength(env, a) > idx) {
		jint x = v;
		(*env)->SetIntArrayRegion(env, a, idx, 1, &x);
	}
}

/* ------------------------------------------------------------------------------------------ */
/* host and service names, connections                                                        */
/* ------------------------------------------------------------------------------------------ */

/* The host after the last "/H/" of a router string, up to the next '/'. */
static void plain_host(const char *in, char *out, size_t outlen)
{
	const char *p = in, *q;
	size_t n;
	while ((q = strstr(p, "/H/")) != NULL)
		p = q + 3;
	if (p == in && (p[0] == '/' && (p[1] == 'H' || p[1] == 'h') && p[2] == '/'))
		p += 3;
	n = strcspn(p, "/");
	if (n >= outlen)
		n = outlen - 1;
	memcpy(out, p, n);
	out[n] = 0;
}

/* The port of a service: a number, sapgwNN (33NN), sapgwNNs (48NN) or a services entry. */
static int service_port(const char *serv)
{
	size_t n;
	if (serv == NULL || serv[0] == 0)
		return -1;
	n = strlen(serv);
	if (strspn(serv, "0123456789") == n) {
		long v = strtol(serv, NULL, 10);
		return v > 0 && v < 65536 ? (int) v : -1;
	}
	if (strncmp(serv, "sapgw", 5) == 0 && (n == 7 || (n == 8 && serv[7] == 's')) && serv[5] >= '0' && serv[5] <= '9'
			&& serv[6] >= '0' && serv[6] <= '9')
		return (n == 7 ? 3300 : 4800) + (serv[5] - '0') * 10 + (serv[6] - '0');
	{
		struct servent se, *res = NULL;
		char buf[1024];
		if (getservbyname_r(serv, "tcp", &se, buf, sizeof buf, &res) == 0 && res != NULL)
			return ntohs((uint16_t) res->s_port);
	}
	return -1;
}

/* Connects to host:serv; returns the socket or -1 with *why set (1 name, 2 connect). */
static int tcp_connect(const char *rawhost, const char *serv, int *why)
{
	char host[512], portstr[16];
	struct addrinfo hints, *ai = NULL, *a;
	int port, fd = -1, rc, err = 0;

	plain_host(nz(rawhost), host, sizeof host);
	if (host[0] == 0)
		strcpy(host, "localhost");
	port = service_port(serv);
	if (port < 0) {
		*why = 1;
		fail(CM_PRODUCT_SPECIFIC_ERROR, "service '%s' unknown", nz(serv));
		return -1;
	}
	snprintf(portstr, sizeof portstr, "%d", port);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	rc = getaddrinfo(host, portstr, &hints, &ai);
	if (rc != 0) {
		*why = 1;
		fail(CM_PRODUCT_SPECIFIC_ERROR, "host '%s' unknown: %s", host, gai_strerror(rc));
		return -1;
	}
	for (a = ai; a != NULL; a = a->ai_next) {
		struct pollfd pfd;
		int one = 1, soerr = 0;
		socklen_t sl = sizeof soerr;
		fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol);
		if (fd < 0) {
			err = errno;
			continue;
		}
		if (g_sock_bufsize > 0) {
			setsockopt(fd, SOL_SOCKET, SO_SNDBUF, &g_sock_bufsize, sizeof g_sock_bufsize);
			setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &g_sock_bufsize, sizeof g_sock_bufsize);
		}
		setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
		if (g_local_addr[0]) {
			struct sockaddr_storage ss;
			socklen_t len = 0;
			memset(&ss, 0, sizeof ss);
			if (a->ai_family == AF_INET && inet_pton(AF_INET, g_local_addr, &((struct sockaddr_in *) &ss)->sin_addr) == 1) {
				ss.ss_family = AF_INET;
				len = sizeof(struct sockaddr_in);
			}
			else if (a->ai_family == AF_INET6 && inet_pton(AF_INET6, g_local_addr, &((struct sockaddr_in6 *) &ss)->sin6_addr) == 1) {
				ss.ss_family = AF_INET6;
				len = sizeof(struct sockaddr_in6);
			}
			if (len > 0 && bind(fd, (struct sockaddr *) &ss, len) != 0) {
				err = errno;
				close(fd);
				fd = -1;
				continue;
			}
		}
		fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
		rc = connect(fd, a->ai_addr, a->ai_addrlen);
		if (rc != 0 && errno == EINPROGRESS) {
			pfd.fd = fd;
			pfd.events = POLLOUT;
			rc = poll(&pfd, 1, g_connect_timeout_ms > 0 ? g_connect_timeout_ms : -1);
			if (rc == 0) {
				err = ETIMEDOUT;
				rc = -1;
			}
			else if (rc > 0) {
				getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &sl);
				rc = soerr ? -1 : 0;
				err = soerr;
			}
			else
				err = errno;
		}
		else if (rc != 0)
			err = errno;
		if (rc == 0) {
			fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
			break;
		}
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	if (fd < 0) {
		*why = 2;
		fail(CM_PRODUCT_SPECIFIC_ERROR, "connection to %s:%s (port %d) failed: %s", host, nz(serv), port, strerror(err));
	}
	return fd;
}

static int write_all(int fd, const void *buf, size_t len)
{
	const char *p = buf;
	while (len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if (n < 0) {
			if (errno == EINTR)
				continue;
			return -1;
		}
		p += n;
		len -= (size_t) n;
	}
	return 0;
}

/* Reads exactly len bytes, waiting at most 60 s for each part; -1 on end or error. */
static int read_all(int fd, void *buf, size_t len)
{
	char *p = buf;
	while (len > 0) {
		struct pollfd pfd = { fd, POLLIN, 0 };
		ssize_t n;
		int r = poll(&pfd, 1, 60000);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		n = recv(fd, p, len, 0);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0)
			return -1;
		p += n;
		len -= (size_t) n;
	}
	return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* frames and links                                                                           */
/* ------------------------------------------------------------------------------------------ */

typedef struct frame {
	char kind;
	uint32_t len;
	uint32_t off; /* data handed out already (for 'D' split over several receives) */
	unsigned char *body;
	struct frame *next;
} frame_t;

typedef struct link {
	int fd;
	int wake[2];
	int refs;
	int eof;
	pthread_mutex_t wlock;
	pthread_mutex_t rlock;
	frame_t *qhead, *qtail; /* frames read ahead; guarded by g_lock */
} link_t;

static void frame_free(frame_t *f)
{
	if (f) {
		free(f->body);
		free(f);
	}
}

static link_t *link_new(int fd)
{
	link_t *l = calloc(1, sizeof *l);
	l->fd = fd;
	l->refs = 1;
	if (pipe2(l->wake, O_CLOEXEC | O_NONBLOCK) != 0)
		l->wake[0] = l->wake[1] = -1;
	pthread_mutex_init(&l->wlock, NULL);
	pthread_mutex_init(&l->rlock, NULL);
	return l;
}

/* g_lock held */
static void link_put_locked(link_t *l)
{
	if (l && --l->refs == 0) {
		frame_t *f = l->qhead;
		while (f) {
			frame_t *n = f->next;
			frame_free(f);
			f = n;
		}
		if (l->fd >= 0)
			close(l->fd);
		if (l->wake[0] >= 0) {
			close(l->wake[0]);
			close(l->wake[1]);
		}
		pthread_mutex_destroy(&l->wlock);
		pthread_mutex_destroy(&l->rlock);
		free(l);
	}
}

static void link_put(link_t *l)
{
	pthread_mutex_lock(&g_lock);
	link_put_locked(l);
	pthread_mutex_unlock(&g_lock);
}

static void link_wake(link_t *l)
{
	if (l->wake[1] >= 0) {
		char c = 1;
		if (write(l->wake[1], &c, 1) < 0) {
			/* the pipe is full: a wake-up is pending anyway */
		}
	}
}

static int send_frame(link_t *l, char kind, const void *b1, size_t n1, const void *b2, size_t n2)
{
	unsigned char hdr[5];
	uint32_t len = (uint32_t) (1 + n1 + n2);
	int rc = 0;
	hdr[0] = (unsigned char) (len >> 24);
	hdr[1] = (unsigned char) (len >> 16);
	hdr[2] = (unsigned char) (len >> 8);
	hdr[3] = (unsigned char) len;
	hdr[4] = (unsigned char) kind;
	pthread_mutex_lock(&l->wlock);
	if (write_all(l->fd, hdr, 5) != 0 || (n1 && write_all(l->fd, b1, n1) != 0) || (n2 && write_all(l->fd, b2, n2) != 0))
		rc = -1;
	pthread_mutex_unlock(&l->wlock);
	trc(2, 0, "  frame out '%c' %u bytes on fd %d%s", kind, len - 1, l->fd, rc ? " FAILED" : "");
	return rc;
}

/*
 * Reads one frame from the socket (caller holds l->rlock). Returns 1 and the frame, 0 on
 * timeout (wait_ms < 0: no limit), -1 at the end of the connection, -2 when woken.
 */
static int recv_frame(link_t *l, int wait_ms, frame_t **out)
{
	unsigned char hdr[5];
	uint32_t len;
	frame_t *f;
	double deadline = wait_ms >= 0 ? now_ms() + wait_ms : 0;
	*out = NULL;
	for (;;) {
		struct pollfd pfd[2];
		int r, tmo = -1;
		if (l->eof)
			return -1;
		if (wait_ms >= 0) {
			double rest = deadline - now_ms();
			tmo = rest > 0 ? (int) (rest + 0.5) : 0;
		}
		pfd[0].fd = l->fd;
		pfd[0].events = POLLIN;
		pfd[1].fd = l->wake[0];
		pfd[1].events = POLLIN;
		r = poll(pfd, l->wake[0] >= 0 ? 2 : 1, tmo);
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0)
			return -1;
		if (r == 0)
			return 0;
		if (l->wake[0] >= 0 && (pfd[1].revents & POLLIN)) {
			char buf[64];
			while (read(l->wake[0], buf, sizeof buf) > 0) {
			}
			return -2;
		}
		if (pfd[0].revents & (POLLIN | POLLHUP | POLLERR))
			break;
	}
	if (read_all(l->fd, hdr, 5) != 0) {
		l->eof = 1;
		return -1;
	}
	len = ((uint32_t) hdr[0] << 24) | ((uint32_t) hdr[1] << 16) | ((uint32_t) hdr[2] << 8) | hdr[3];
	if (len < 1 || len > MAX_FRAME) {
		l->eof = 1;
		return -1;
	}
	f = calloc(1, sizeof *f);
	f->kind = (char) hdr[4];
	f->len = len - 1;
	f->body = malloc(f->len + 1);
	if (f->len > 0 && read_all(l->fd, f->body, f->len) != 0) {
		frame_free(f);
		l->eof = 1;
		return -1;
	}
	f->body[f->len] = 0;
	trc(2, 0, "  frame in  '%c' %u bytes on fd %d", f->kind, f->len, l->fd);
	*out = f;
	return 1;
}

/* g_lock held */
static void q_push(link_t *l, frame_t *f)
{
	f->next = NULL;
	if (l->qtail)
		l->qtail->next = f;
	else
		l->qhead = f;
	l->qtail = f;
}

/* g_lock held */
static frame_t *q_pop(link_t *l)
{
	frame_t *f = l->qhead;
	if (f) {
		l->qhead = f->next;
		if (!l->qhead)
			l->qtail = NULL;
		f->next = NULL;
	}
	return f;
}

static int32_t be32(const unsigned char *p)
{
	return (int32_t) (((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3]);
}

/* Takes the rc and text of an 'e' frame. */
static int error_frame(const frame_t *f)
{
	int rc = f->len >= 4 ? be32(f->body) : 0;
	if (rc == 0)
		rc = CM_PRODUCT_SPECIFIC_ERROR;
	return fail(rc, "%.*s", f->len >= 4 ? (int) (f->len - 4) : 0, f->len >= 4 ? (const char *) f->body + 4 : "");
}

/* ------------------------------------------------------------------------------------------ */
/* conversations and registrations                                                            */
/* ------------------------------------------------------------------------------------------ */

struct reg;

typedef struct conv {
	char id[ID_LN];
	int refs;
	int in_table;
	int allocated;
	int cancelled;
	int trace;
	link_t *link;
	struct reg *reg; /* set for a conversation accepted on a registration */
	char prot[4];
	char *sym_dest, *lu, *tp, *gw_host, *gw_serv;
	int snc_mode;
	char *snc_myname, *snc_partnername;
	unsigned char *pend;
	int pend_len;
	int has_pend;
	frame_t *partial;
	int ping_out;
	double ping_sent;
	struct conv *next;
} conv_t;

typedef struct reg {
	int handle;
	int refs;
	int in_table;
	link_t *link;
	conv_t *conv;
	int armed;
	int ready;
	long ready_seq;
	int closed;
	int pong_fail;
	int ping_out;
	double ping_due;
	double last_io;
	int snc_on;
	char *tp, *snc_myname;
	struct reg *next;
} reg_t;

static conv_t *g_convs;
static int g_nconv;
static reg_t *g_regs;
static int g_next_handle = 1;
static long g_ready_seq;
static unsigned g_id_seed;
static pthread_mutex_t g_listen_lock = PTHREAD_MUTEX_INITIALIZER;

/* g_lock held */
static conv_t *conv_find_locked(const char id[ID_LN])
{
	conv_t *c;
	for (c = g_convs; c; c = c->next)
		if (memcmp(c->id, id, ID_LN) == 0)
			return c;
	return NULL;
}

static conv_t *conv_get(JNIEnv *env, jbyteArray a)
{
	char id[ID_LN];
	conv_t *c;
	get_id(env, a, id);
	pthread_mutex_lock(&g_lock);
	c = conv_find_locked(id);
	if (c)
		c->refs++;
	pthread_mutex_unlock(&g_lock);
	if (!c)
		fail(CM_DEALLOCATED_NORMAL, "conversation %.8s unknown or already deallocated", id);
	return c;
}

static void reg_put_locked(reg_t *r);

/* g_lock held */
static void conv_put_locked(conv_t *c)
{
	if (c && --c->refs == 0 && !c->in_table) {
		link_put_locked(c->link);
		if (c->reg)
			reg_put_locked(c->reg);
		frame_free(c->partial);
		free(c->sym_dest);
		free(c->lu);
		free(c->tp);
		free(c->gw_host);
		free(c->gw_serv);
		free(c->snc_myname);
		free(c->snc_partnername);
		free(c->pend);
		free(c);
	}
}

static void conv_put(conv_t *c)
{
	pthread_mutex_lock(&g_lock);
	conv_put_locked(c);
	pthread_mutex_unlock(&g_lock);
}

/* Takes the conversation out of the table (g_lock held); the last reference frees it. */
static void conv_remove_locked(conv_t *c)
{
	conv_t **pp;
	if (!c->in_table)
		return;
	for (pp = &g_convs; *pp; pp = &(*pp)->next)
		if (*pp == c) {
			*pp = c->next;
			break;
		}
	c->in_table = 0;
	g_nconv--;
	if (c->reg && c->reg->conv == c) {
		c->reg->conv = NULL;
		c->reg->armed = 0;
		c->reg->ready = 0;
	}
	c->refs++;
	conv_put_locked(c);
}

static void conv_remove(conv_t *c)
{
	pthread_mutex_lock(&g_lock);
	conv_remove_locked(c);
	pthread_mutex_unlock(&g_lock);
}

/* g_lock held: a fresh id of eight digits that no conversation of this process has. */
static void new_id_locked(char id[ID_LN])
{
	char buf[16];
	do {
		g_id_seed = (g_id_seed + 1) % 100000000u;
		snprintf(buf, sizeof buf, "%08u", g_id_seed);
		memcpy(id, buf, ID_LN);
	} while (conv_find_locked(id) != NULL);
}

static int conv_traces(const conv_t *c)
{
	return c->trace > 0;
}

/* g_lock held */
static reg_t *reg_find_locked(int h)
{
	reg_t *r;
	for (r = g_regs; r; r = r->next)
		if (r->handle == h)
			return r;
	return NULL;
}

static reg_t *reg_get(int h)
{
	reg_t *r;
	pthread_mutex_lock(&g_lock);
	r = reg_find_locked(h);
	if (r)
		r->refs++;
	pthread_mutex_unlock(&g_lock);
	if (!r)
		fail(CM_DEALLOCATED_NORMAL, "registration handle %d unknown or unregistered", h);
	return r;
}

/* g_lock held */
static void reg_put_locked(reg_t *r)
{
	if (r && --r->refs == 0 && !r->in_table) {
		link_put_locked(r->link);
		free(r->tp);
		free(r->snc_myname);
		free(r);
	}
}

static void reg_put(reg_t *r)
{
	pthread_mutex_lock(&g_lock);
	reg_put_locked(r);
	pthread_mutex_unlock(&g_lock);
}

/* ------------------------------------------------------------------------------------------ */
/* sending and receiving on a conversation                                                    */
/* ------------------------------------------------------------------------------------------ */

/* Sends the kept-back buffer with the given flags (if there is one). */
static int flush_pending(conv_t *c, int flags)
{
	unsigned char fl = (unsigned char) flags;
	if (!c->has_pend)
		return 0;
	c->has_pend = 0;
	if (send_frame(c->link, 'D', &fl, 1, c->pend, (size_t) c->pend_len) != 0)
		return fail(CM_PRODUCT_SPECIFIC_ERROR, "send on conversation %.8s failed: %s", c->id, strerror(errno));
	return 0;
}

static const unsigned char ebcdic_0100[95] = {
	0x40, 0x4F, 0x7F, 0x7B, 0x5B, 0x6C, 0x50, 0x7D, 0x4D, 0x5D, 0x5C, 0x4E, 0x6B, 0x60, 0x4B, 0x61,
	0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x5E, 0x4C, 0x7E, 0x6E, 0x6F,
	0xB5, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6,
	0xD7, 0xD8, 0xD9, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x63, 0xEC, 0xFC, 0x5F, 0x6D,
	0x79, 0x81, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89, 0x91, 0x92, 0x93, 0x94, 0x95, 0x96,
	0x97, 0x98, 0x99, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6, 0xA7, 0xA8, 0xA9, 0x43, 0xBB, 0xDC, 0x59 };

/* A deallocation text as the Java driver reads it: "FREE" header of 12 bytes, EBCDIC text. */
static int free_text(const unsigned char *txt, uint32_t n, unsigned char *out, int outlen)
{
	static const unsigned char hdr[12] = { 0xC6, 0xD9, 0xC5, 0xC5, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40, 0x40 };
	int len = 0;
	uint32_t i;
	for (i = 0; i < 12 && len < outlen; i++)
		out[len++] = hdr[i];
	for (i = 0; i < n && len < outlen; i++) {
		unsigned char ch = txt[i];
		if ((ch & 0xC0) == 0x80)
			continue; /* continuation bytes of a multi-byte character */
		out[len++] = (ch >= 0x20 && ch < 0x7F) ? ebcdic_0100[ch - 0x20] : 0x6F; /* '?' */
	}
	return len;
}

/*
 * One receive on a conversation: fills buf (at most buflen) and cm[3]; returns the CPIC rc.
 * A deallocation, an error and the end of the connection take the conversation out of the table.
 */
static int conv_receive(conv_t *c, unsigned char *buf, int buflen, int wait_ms, int cm[3])
{
	double deadline = wait_ms >= 0 ? now_ms() + wait_ms : 0;
	cm[0] = CM_NO_DATA_RECEIVED;
	cm[1] = 0;
	cm[2] = 0;
	for (;;) {
		frame_t *f;
		int r;
		if (c->cancelled) {
			conv_remove(c);
			cm[1] = 1;
			return fail(CM_DEALLOCATED_NORMAL, "conversation %.8s was cancelled", c->id);
		}
		pthread_mutex_lock(&g_lock);
		f = c->partial;
		c->partial = NULL;
		if (!f)
			f = q_pop(c->link);
		pthread_mutex_unlock(&g_lock);
		if (!f) {
			int rest = -1;
			if (wait_ms >= 0) {
				double d = deadline - now_ms();
				rest = d > 0 ? (int) (d + 0.5) : 0;
			}
			pthread_mutex_lock(&c->link->rlock);
			r = recv_frame(c->link, rest, &f);
			pthread_mutex_unlock(&c->link->rlock);
			if (r == -2)
				continue;
			if (r == 0)
				return CM_SAP_TIMEOUT_RETRY;
			if (r < 0) {
				conv_remove(c);
				return fail(CM_PRODUCT_SPECIFIC_ERROR, "conversation %.8s: connection to gateway closed", c->id);
			}
		}
		if (c->reg) {
			pthread_mutex_lock(&g_lock);
			c->reg->last_io = now_ms();
			pthread_mutex_unlock(&g_lock);
		}
		switch (f->kind) {
		case 'P':
			if (g_ping_reply)
				send_frame(c->link, 'p', NULL, 0, NULL, 0);
			frame_free(f);
			continue;
		case 'p':
			c->ping_out = 0;
			frame_free(f);
			continue;
		case 'D': {
			unsigned flags = f->len > 0 ? f->body[0] : 0;
			uint32_t avail = f->len > 0 ? f->len - 1 - f->off : 0;
			uint32_t n = avail < (uint32_t) buflen ? avail : (uint32_t) buflen;
			if (n > 0)
				memcpy(buf, f->body + 1 + f->off, n);
			f->off += n;
			cm[2] = (int) n;
			if (n < avail) {
				cm[0] = CM_INCOMPLETE_DATA_RECEIVED;
				pthread_mutex_lock(&g_lock);
				c->partial = f;
				pthread_mutex_unlock(&g_lock);
				return CM_OK;
			}
			frame_free(f);
			cm[0] = n > 0 ? CM_COMPLETE_DATA_RECEIVED : CM_NO_DATA_RECEIVED;
			cm[1] = (flags & (F_END | F_DEALLOC)) ? 1 : 0;
			if (flags & F_DEALLOC) {
				conv_remove(c);
				fail(CM_DEALLOCATED_NORMAL, "conversation %.8s deallocated by the partner", c->id);
				return CM_DEALLOCATED_NORMAL;
			}
			return CM_OK;
		}
		case 'X':
			cm[1] = 1;
			if (f->len > 0) {
				cm[2] = free_text(f->body, f->len, buf, buflen);
				cm[0] = CM_COMPLETE_DATA_RECEIVED;
			}
			fail(CM_DEALLOCATED_NORMAL, "conversation %.8s deallocated by the partner%s%.*s", c->id, f->len ? ": " : "",
					(int) f->len, (const char *) f->body);
			frame_free(f);
			conv_remove(c);
			return CM_DEALLOCATED_NORMAL;
		case 'e':
			r = error_frame(f);
			frame_free(f);
			conv_remove(c);
			return r;
		default:
			/* 'I', 'a', 'r', 'q' have no meaning here */
			frame_free(f);
			continue;
		}
	}
}

/* ------------------------------------------------------------------------------------------ */
/* CpicDriver natives                                                                         */
/* ------------------------------------------------------------------------------------------ */

#define CPIC(name) Java_com_sap_conn_rfc_driver_CpicDriver_##name

/* Per calling thread, "jrfc<pid>_<thread id>.trc": DefaultRfcTraceWriter opens one RFC trace file
 * per thread from this name and replaces a file of the same name; the 4-character prefix, the
 * process id and the '_' are what RfcCreateTID and DefaultRfcRuntime.getProcessID read. */
JNIEXPORT jstring JNICALL CPIC(getTraceFileName)(JNIEnv *env, jclass cls)
{
	char name[64];
	snprintf(name, sizeof name, "jrfc%d_%ld.trc", (int) getpid(), (long) syscall(SYS_gettid));
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL CPIC(INIT)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMCONNECTTIMEOUT)(JNIEnv *env, jclass cls, jint timeout)
{
	if (timeout < 0)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "connect timeout %d ms is negative", timeout);
	pthread_mutex_lock(&g_lock);
	g_connect_timeout_ms = timeout;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMINIT4)(JNIEnv *env, jclass cls, jbyteArray conv_id, jstring sym_dest, jstring lu,
		jstring tp, jstring gw_host, jstring gw_serv, jstring prot, jint streaming_mode, jint cpic_trace, jint snc_mode,
		jint snc_qop, jstring snc_myname, jstring snc_partnername, jstring snc_lib)
{
	conv_t *c;
	char *p;
	pthread_mutex_lock(&g_lock);
	if (g_nconv >= g_max_conv) {
		int max = g_max_conv;
		pthread_mutex_unlock(&g_lock);
		return fail(CM_PRODUCT_SPECIFIC_ERROR, "no more conversations possible (maximum %d)", max);
	}
	c = calloc(1, sizeof *c);
	new_id_locked(c->id);
	c->refs = 1;
	c->in_table = 1;
	c->next = g_convs;
	g_convs = c;
	g_nconv++;
	pthread_mutex_unlock(&g_lock);
	c->sym_dest = jstr(env, sym_dest);
	c->lu = jstr(env, lu);
	c->tp = jstr(env, tp);
	c->gw_host = jstr(env, gw_host);
	c->gw_serv = jstr(env, gw_serv);
	p = jstr(env, prot);
	snprintf(c->prot, sizeof c->prot, "%s", p && p[0] ? p : "I");
	free(p);
	c->trace = cpic_trace;
	c->snc_mode = snc_mode > 0 ? 1 : 0;
	c->snc_myname = jstr(env, snc_myname);
	c->snc_partnername = jstr(env, snc_partnername);
	set_id(env, conv_id, c->id);
	trc(1, conv_traces(c), "SAP_CMINIT4 conv %.8s dest '%s' lu '%s' tp '%s' gw '%s' serv '%s' prot %s", c->id, nz(c->sym_dest),
			nz(c->lu), nz(c->tp), nz(c->gw_host), nz(c->gw_serv), c->prot);
	conv_put(c);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMSETLOCALADDR)(JNIEnv *env, jclass cls, jstring ip, jintArray ni_rc)
{
	char *a = jstr(env, ip);
	unsigned char tmp[sizeof(struct in6_addr)];
	int rc = 0;
	set_int(env, ni_rc, 0, 0);
	pthread_mutex_lock(&g_lock);
	if (a == NULL || a[0] == 0)
		g_local_addr[0] = 0;
	else if (inet_pton(AF_INET, a, tmp) == 1 || inet_pton(AF_INET6, a, tmp) == 1)
		snprintf(g_local_addr, sizeof g_local_addr, "%s", a);
	else
		rc = 1;
	pthread_mutex_unlock(&g_lock);
	if (rc) {
		set_int(env, ni_rc, 0, -3);
		rc = fail(CM_PROGRAM_PARAMETER_CHECK, "local address '%s' is not an IP address", a);
	}
	free(a);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeCMSPLN)(JNIEnv *env, jclass cls, jbyteArray conv_id, jstring lu)
{
	conv_t *c = conv_get(env, conv_id);
	if (!c)
		return CM_PROGRAM_PARAMETER_CHECK;
	free(c->lu);
	c->lu = jstr(env, lu);
	trc(1, conv_traces(c), "CMSPLN conv %.8s lu '%s'", c->id, nz(c->lu));
	conv_put(c);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeCMALLC)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
	conv_t *c = conv_get(env, conv_id);
	const char *host;
	char ip[INET6_ADDRSTRLEN + 1] = "";
	char tl[16];
	int fd, why = 0, rc, r;
	frame_t *f = NULL;
	struct sockaddr_storage ss;
	socklen_t sl = sizeof ss;
	const char *fields[8];
	size_t total = 0, i;
	char *body, *p;

	if (!c)
		return CM_PROGRAM_PARAMETER_CHECK;
	if (c->allocated) {
		conv_put(c);
		return fail(CM_PROGRAM_STATE_CHECK, "conversation %.8s is already allocated", c->id);
	}
	host = c->gw_host && c->gw_host[0] ? c->gw_host : c->lu;
	fd = tcp_connect(host, c->gw_serv, &why);
	if (fd < 0) {
		rc = CM_PRODUCT_SPECIFIC_ERROR;
		conv_remove(c);
		conv_put(c);
		return rc;
	}
	if (getsockname(fd, (struct sockaddr *) &ss, &sl) == 0) {
		if (ss.ss_family == AF_INET)
			inet_ntop(AF_INET, &((struct sockaddr_in *) &ss)->sin_addr, ip, sizeof ip);
		else if (ss.ss_family == AF_INET6)
			inet_ntop(AF_INET6, &((struct sockaddr_in6 *) &ss)->sin6_addr, ip, sizeof ip);
	}
	c->link = link_new(fd);
	snprintf(tl, sizeof tl, "%d", c->trace);
	fields[0] = NULL; /* the id, 8 bytes */
	fields[1] = c->prot;
	fields[2] = nz(c->tp);
	fields[3] = nz(c->lu);
	fields[4] = nz(c->sym_dest);
	fields[5] = ip;
	fields[6] = nz(c->snc_myname);
	fields[7] = tl;
	total = ID_LN + 1;
	for (i = 1; i < 8; i++)
		total += strlen(fields[i]) + 1;
	body = malloc(total);
	memcpy(body, c->id, ID_LN);
	p = body + ID_LN;
	*p++ = 0;
	for (i = 1; i < 8; i++) {
		size_t n = strlen(fields[i]);
		memcpy(p, fields[i], n);
		p += n;
		*p++ = 0;
	}
	r = send_frame(c->link, 'A', body, total, NULL, 0);
	free(body);
	if (r != 0) {
		rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "conversation %.8s: sending to the gateway failed: %s", c->id, strerror(errno));
		conv_remove(c);
		conv_put(c);
		return rc;
	}
	for (;;) {
		pthread_mutex_lock(&c->link->rlock);
		r = recv_frame(c->link, g_connect_timeout_ms > 0 ? g_connect_timeout_ms : 60000, &f);
		pthread_mutex_unlock(&c->link->rlock);
		if (r == -2)
			continue;
		if (r <= 0) {
			rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "conversation %.8s: %s", c->id,
					r == 0 ? "no answer from the gateway" : "gateway closed the connection");
			conv_remove(c);
			conv_put(c);
			return rc;
		}
		if (f->kind == 'a')
			break;
		if (f->kind == 'e') {
			rc = error_frame(f);
			frame_free(f);
			conv_remove(c);
			conv_put(c);
			return rc;
		}
		if (f->kind == 'P')
			send_frame(c->link, 'p', NULL, 0, NULL, 0);
		frame_free(f);
	}
	frame_free(f);
	c->allocated = 1;
	trc(1, conv_traces(c), "CMALLC conv %.8s allocated via %s:%s", c->id, nz(host), nz(c->gw_serv));
	conv_put(c);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(setBufferSize)(JNIEnv *env, jclass cls, jint size)
{
	if (size < 0)
		return fail(1, "buffer size %d is negative", size);
	pthread_mutex_lock(&g_lock);
	g_sock_bufsize = size;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

/* Reads what has arrived without waiting; returns an rc when the partner is gone. */
static int check_partner(conv_t *c)
{
	frame_t *f;
	int r, rc = 0;
	if (pthread_mutex_trylock(&c->link->rlock) != 0)
		return 0;
	while ((r = recv_frame(c->link, 0, &f)) == 1) {
		pthread_mutex_lock(&g_lock);
		q_push(c->link, f);
		pthread_mutex_unlock(&g_lock);
	}
	pthread_mutex_unlock(&c->link->rlock);
	if (r == -1)
		return fail(CM_PRODUCT_SPECIFIC_ERROR, "conversation %.8s: connection to gateway closed", c->id);
	pthread_mutex_lock(&g_lock);
	for (f = c->link->qhead; f; f = f->next)
		if (f->kind == 'X' || f->kind == 'e' || (f->kind == 'D' && f->len > 0 && (f->body[0] & F_DEALLOC)))
			rc = CM_DEALLOCATED_NORMAL;
	pthread_mutex_unlock(&g_lock);
	if (rc)
		fail(rc, "conversation %.8s deallocated by the partner", c->id);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeCMSEND)(JNIEnv *env, jclass cls, jbyteArray conv_id, jbyteArray buffer, jint size)
{
	conv_t *c = conv_get(env, conv_id);
	int rc;
	if (!c)
		return CM_DEALLOCATED_NORMAL;
	if (size < 0 || buffer == NULL || size > (*env)->GetArrayLength(env, buffer)) {
		conv_put(c);
		return fail(CM_PROGRAM_PARAMETER_CHECK, "CMSEND: bad length %d", size);
	}
	rc = check_partner(c);
	if (rc == 0)
		rc = flush_pending(c, 0);
	if (rc != 0) {
		conv_remove(c);
		conv_put(c);
		return rc;
	}
	c->pend = realloc(c->pend, size > 0 ? (size_t) size : 1);
	(*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *) c->pend);
	c->pend_len = size;
	c->has_pend = 1;
	trc(1, conv_traces(c), "CMSEND conv %.8s %d bytes", c->id, size);
	conv_put(c);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMKEEPALIVE)(JNIEnv *env, jclass cls, jbyteArray conv_id, jint timeout)
{
	conv_t *c = conv_get(env, conv_id);
	double deadline;
	int rc = CM_SAP_TIMEOUT_RETRY;
	if (!c)
		return CM_DEALLOCATED_NORMAL;
	if (!c->ping_out) {
		if (send_frame(c->link, 'P', NULL, 0, NULL, 0) != 0) {
			rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "keep-alive on conversation %.8s: send failed", c->id);
			conv_put(c);
			return rc;
		}
		c->ping_out = 1;
		c->ping_sent = now_ms();
	}
	deadline = now_ms() + (timeout > 0 ? timeout : 0);
	/* a pong already read ahead */
	pthread_mutex_lock(&g_lock);
	{
		frame_t **pp = &c->link->qhead, *prev = NULL;
		while (*pp) {
			if ((*pp)->kind == 'p') {
				frame_t *f = *pp;
				*pp = f->next;
				if (c->link->qtail == f)
					c->link->qtail = prev;
				frame_free(f);
				c->ping_out = 0;
				rc = 0;
				break;
			}
			prev = *pp;
			pp = &(*pp)->next;
		}
	}
	pthread_mutex_unlock(&g_lock);
	while (rc == CM_SAP_TIMEOUT_RETRY) {
		frame_t *f;
		double d = deadline - now_ms();
		int r;
		pthread_mutex_lock(&c->link->rlock);
		r = recv_frame(c->link, d > 0 ? (int) d : 0, &f);
		pthread_mutex_unlock(&c->link->rlock);
		if (r == 0)
			break;
		if (r == -2)
			continue;
		if (r < 0) {
			rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "keep-alive on conversation %.8s: connection to gateway closed", c->id);
			break;
		}
		if (f->kind == 'p') {
			frame_free(f);
			c->ping_out = 0;
			rc = 0;
		}
		else if (f->kind == 'P') {
			frame_free(f);
			if (g_ping_reply)
				send_frame(c->link, 'p', NULL, 0, NULL, 0);
		}
		else {
			pthread_mutex_lock(&g_lock);
			q_push(c->link, f);
			pthread_mutex_unlock(&g_lock);
		}
	}
	if (rc == CM_SAP_TIMEOUT_RETRY && now_ms() - c->ping_sent > 60000) {
		c->ping_out = 0;
		rc = fail(CM_UNSUCCESSFUL, "keep-alive on conversation %.8s: no answer within 60 s", c->id);
	}
	trc(1, conv_traces(c), "SAP_CMKEEPALIVE conv %.8s rc %d", c->id, rc);
	conv_put(c);
	return rc;
}

static int do_receive(JNIEnv *env, jbyteArray conv_id, int wait, jbyteArray buffer, int req_len, jintArray cm_data,
		const char *verb)
{
	conv_t *c = conv_get(env, conv_id);
	int cm[3] = { 0, 0, 0 };
	int rc, buflen, wait_ms;
	unsigned char *buf;
	if (!c) {
		cm[1] = 1;
		(*env)->SetIntArrayRegion(env, cm_data, 0, 3, cm);
		return CM_DEALLOCATED_NORMAL;
	}
	buflen = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
	if (req_len >= 0 && req_len < buflen)
		buflen = req_len;
	rc = flush_pending(c, F_END);
	if (rc != 0) {
		conv_remove(c);
		conv_put(c);
		(*env)->SetIntArrayRegion(env, cm_data, 0, 3, cm);
		return rc;
	}
	wait_ms = wait == -2 ? 0 : (wait <= 0 ? -1 : wait);
	buf = malloc(buflen > 0 ? (size_t) buflen : 1);
	rc = conv_receive(c, buf, buflen, wait_ms, cm);
	if (cm[2] > 0)
		(*env)->SetByteArrayRegion(env, buffer, 0, cm[2], (const jbyte *) buf);
	free(buf);
	(*env)->SetIntArrayRegion(env, cm_data, 0, 3, cm);
	if (rc != CM_SAP_TIMEOUT_RETRY || g_trc_level >= 2)
		trc(1, conv_traces(c), "%s conv %.8s rc %d data %d status %d length %d", verb, c->id, rc, cm[0], cm[1], cm[2]);
	conv_put(c);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeCpic_1coxread)(JNIEnv *env, jclass cls, jbyteArray conv_id, jint wait, jbyteArray buffer,
		jintArray cm_data)
{
	return do_receive(env, conv_id, wait, buffer, -1, cm_data, "CMRCV");
}

JNIEXPORT jint JNICALL CPIC(nativeRflushCMRCV)(JNIEnv *env, jclass cls, jbyteArray conv_id, jbyteArray buffer, jint req_len,
		jintArray cm_data)
{
	return do_receive(env, conv_id, -1, buffer, req_len, cm_data, "CMRCV(flush)");
}

JNIEXPORT jstring JNICALL CPIC(SAP_1CMPERR)(JNIEnv *env, jclass cls)
{
	return t_err[0] ? (*env)->NewStringUTF(env, t_err) : NULL;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMREGTP3)(JNIEnv *env, jclass cls, jstring tpname, jstring gwhost, jstring gwserv,
		jintArray reg_handle, jstring myname, jstring lib, jbyte qop, jboolean snc_on)
{
	char *tp = jstr(env, tpname), *host = jstr(env, gwhost), *serv = jstr(env, gwserv);
	int fd, why = 0, rc = 0, r;
	link_t *l;
	frame_t *f = NULL;
	reg_t *reg;

	if (tp == NULL || tp[0] == 0) {
		rc = fail(CM_PROGRAM_PARAMETER_CHECK, "no program id to register");
		goto out;
	}
	fd = tcp_connect(host, serv, &why);
	if (fd < 0) {
		rc = CM_PRODUCT_SPECIFIC_ERROR;
		goto out;
	}
	l = link_new(fd);
	if (send_frame(l, 'R', tp, strlen(tp), NULL, 0) != 0) {
		rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "registration of '%s': sending to the gateway failed", tp);
		link_put(l);
		goto out;
	}
	for (;;) {
		pthread_mutex_lock(&l->rlock);
		r = recv_frame(l, g_connect_timeout_ms > 0 ? g_connect_timeout_ms : 60000, &f);
		pthread_mutex_unlock(&l->rlock);
		if (r <= 0) {
			rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "registration of '%s' at %s:%s: %s", tp, nz(host), nz(serv),
					r == 0 ? "no answer from the gateway" : "gateway closed the connection");
			break;
		}
		if (f->kind == 'r')
			break;
		if (f->kind == 'e') {
			rc = error_frame(f);
			break;
		}
		if (f->kind == 'P')
			send_frame(l, 'p', NULL, 0, NULL, 0);
		frame_free(f);
		f = NULL;
	}
	frame_free(f);
	if (rc != 0) {
		link_put(l);
		goto out;
	}
	reg = calloc(1, sizeof *reg);
	reg->link = l;
	reg->refs = 0;
	reg->in_table = 1;
	reg->tp = tp;
	tp = NULL;
	reg->snc_on = snc_on ? 1 : 0;
	reg->snc_myname = jstr(env, myname);
	reg->last_io = now_ms();
	pthread_mutex_lock(&g_lock);
	reg->handle = g_next_handle++;
	reg->next = g_regs;
	g_regs = reg;
	pthread_mutex_unlock(&g_lock);
	set_int(env, reg_handle, 0, reg->handle);
	trc(1, 0, "SAP_CMREGTP3 '%s' at %s:%s handle %d", reg->tp, nz(host), nz(serv), reg->handle);
out:
	free(tp);
	free(host);
	free(serv);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMUNREGTP3)(JNIEnv *env, jclass cls, jint handle)
{
	reg_t *r, **pp;
	conv_t *c;
	pthread_mutex_lock(&g_lock);
	for (pp = &g_regs; *pp && (*pp)->handle != handle; pp = &(*pp)->next) {
	}
	r = *pp;
	if (!r) {
		pthread_mutex_unlock(&g_lock);
		return fail(CM_DEALLOCATED_NORMAL, "registration handle %d unknown or already unregistered", handle);
	}
	*pp = r->next;
	r->in_table = 0;
	r->refs++;
	c = r->conv;
	if (c) {
		c->cancelled = 1;
		conv_remove_locked(c);
	}
	pthread_mutex_unlock(&g_lock);
	send_frame(r->link, 'U', NULL, 0, NULL, 0);
	shutdown(r->link->fd, SHUT_RDWR);
	link_wake(r->link);
	trc(1, 0, "SAP_CMUNREGTP3 handle %d", handle);
	reg_put(r);
	return 0;
}

/* Reads one frame of an armed registration into its queue (LISTEN side); g_lock not held. */
static void listen_read(reg_t *r)
{
	frame_t *f;
	int n;
	if (pthread_mutex_trylock(&r->link->rlock) != 0)
		return;
	n = recv_frame(r->link, 0, &f);
	pthread_mutex_unlock(&r->link->rlock);
	pthread_mutex_lock(&g_lock);
	if (n == -1)
		r->closed = 1;
	else if (n == 1) {
		r->last_io = now_ms();
		if (f->kind == 'P') {
			frame_free(f);
			f = NULL;
			if (g_ping_reply) {
				pthread_mutex_unlock(&g_lock);
				send_frame(r->link, 'p', NULL, 0, NULL, 0);
				pthread_mutex_lock(&g_lock);
			}
		}
		else if (f->kind == 'p') {
			r->ping_out = 0;
			frame_free(f);
		}
		else if (r->conv == NULL && f->kind != 'I' && f->kind != 'e')
			frame_free(f); /* left over from an ended conversation */
		else
			q_push(r->link, f);
	}
	pthread_mutex_unlock(&g_lock);
}

/* g_lock held: marks armed registrations that have something for a worker. */
static int collect_ready_locked(void)
{
	reg_t *r;
	int any = 0;
	for (r = g_regs; r; r = r->next) {
		if (!r->armed)
			continue;
		if (r->link->qhead || r->closed || r->pong_fail || (r->conv && r->conv->partial)) {
			if (!r->ready) {
				r->ready = 1;
				r->ready_seq = ++g_ready_seq;
			}
		}
		if (r->ready)
			any = 1;
	}
	return any;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMLISTEN)(JNIEnv *env, jclass cls, jint timeout)
{
	double deadline = now_ms() + (timeout > 0 ? timeout : 0);
	int rc = CM_SAP_TIMEOUT_RETRY;
	pthread_mutex_lock(&g_listen_lock);
	for (;;) {
		struct pollfd *pfd;
		reg_t **regs, *r;
		int n = 0, i, k, slice;
		double now;
		pthread_mutex_lock(&g_lock);
		if (collect_ready_locked()) {
			pthread_mutex_unlock(&g_lock);
			rc = 0;
			break;
		}
		now = now_ms();
		for (r = g_regs; r; r = r->next)
			if (r->armed)
				n++;
		pfd = calloc((size_t) n + 1, sizeof *pfd);
		regs = calloc((size_t) n + 1, sizeof *regs);
		i = 0;
		for (r = g_regs; r; r = r->next) {
			if (!r->armed)
				continue;
			if (g_ping_activate && r->conv == NULL) {
				if (r->ping_out && now > r->ping_due) {
					r->pong_fail = 1;
					r->ping_out = 0;
				}
				else if (!r->ping_out && now - r->last_io >= g_ping_period_s * 1000.0) {
					r->ping_out = 2; /* to be sent below */
					r->ping_due = now + g_ping_reply_timeout_s * 1000.0;
				}
			}
			r->refs++;
			regs[i] = r;
			pfd[i].fd = r->link->fd;
			pfd[i].events = POLLIN;
			i++;
		}
		pthread_mutex_unlock(&g_lock);
		for (k = 0; k < i; k++)
			if (regs[k]->ping_out == 2) {
				regs[k]->ping_out = 1;
				send_frame(regs[k]->link, 'P', NULL, 0, NULL, 0);
			}
		slice = (int) (deadline - now_ms());
		if (slice > 100)
			slice = 100;
		if (slice < 0)
			slice = 0;
		if (i > 0 && poll(pfd, (nfds_t) i, slice) > 0) {
			for (k = 0; k < i; k++)
				if (pfd[k].revents & (POLLIN | POLLHUP | POLLERR))
					listen_read(regs[k]);
		}
		else if (i == 0 && slice > 0)
			usleep((useconds_t) slice * 1000);
		pthread_mutex_lock(&g_lock);
		for (k = 0; k < i; k++)
			reg_put_locked(regs[k]);
		pthread_mutex_unlock(&g_lock);
		free(pfd);
		free(regs);
		if (now_ms() >= deadline) {
			pthread_mutex_lock(&g_lock);
			rc = collect_ready_locked() ? 0 : CM_SAP_TIMEOUT_RETRY;
			pthread_mutex_unlock(&g_lock);
			break;
		}
	}
	pthread_mutex_unlock(&g_listen_lock);
	if (rc != CM_SAP_TIMEOUT_RETRY)
		trc(1, 0, "SAP_CMLISTEN(%d) rc %d", timeout, rc);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMGETNEXTHDL)(JNIEnv *env, jclass cls, jintArray reg_handle)
{
	reg_t *r, *best = NULL;
	int h = -1;
	pthread_mutex_lock(&g_lock);
	collect_ready_locked();
	for (r = g_regs; r; r = r->next)
		if (r->armed && r->ready && (best == NULL || r->ready_seq < best->ready_seq))
			best = r;
	if (best) {
		best->armed = 0;
		best->ready = 0;
		h = best->handle;
	}
	pthread_mutex_unlock(&g_lock);
	set_int(env, reg_handle, 0, h);
	if (h != -1)
		trc(1, 0, "SAP_CMGETNEXTHDL handle %d", h);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMLISTEN3)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
	conv_t *c = conv_get(env, conv_id);
	int rc;
	if (!c)
		return CM_DEALLOCATED_NORMAL;
	rc = flush_pending(c, F_END);
	if (rc != 0)
		conv_remove(c);
	else if (c->reg) {
		pthread_mutex_lock(&g_lock);
		if (c->reg->conv == c)
			c->reg->armed = 1;
		pthread_mutex_unlock(&g_lock);
	}
	trc(1, conv_traces(c), "SAP_CMLISTEN3 conv %.8s rc %d", c->id, rc);
	conv_put(c);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMACCPTP3)(JNIEnv *env, jclass cls, jbyteArray conv_id, jint handle, jint timeout)
{
	reg_t *r = reg_get(handle);
	double deadline;
	int rc = CM_SAP_TIMEOUT_RETRY;
	if (!r)
		return CM_DEALLOCATED_NORMAL;
	pthread_mutex_lock(&g_lock);
	if (r->closed) {
		pthread_mutex_unlock(&g_lock);
		rc = fail(CM_DEALLOCATED_NORMAL, "registration %d: connection to gateway closed", handle);
		reg_put(r);
		return rc;
	}
	if (r->pong_fail) {
		r->pong_fail = 0;
		pthread_mutex_unlock(&g_lock);
		rc = fail(CM_UNSUCCESSFUL, "registration %d: no pong within %d s", handle, g_ping_reply_timeout_s);
		reg_put(r);
		return rc;
	}
	if (timeout == -2) {
		if (r->conv == NULL) {
			r->armed = 1;
			r->last_io = now_ms();
		}
		pthread_mutex_unlock(&g_lock);
		trc(1, 0, "SAP_CMACCPTP3(-2) handle %d armed", handle);
		reg_put(r);
		return 0;
	}
	r->armed = 0;
	r->ready = 0;
	pthread_mutex_unlock(&g_lock);
	deadline = now_ms() + (timeout > 0 ? timeout * 1000.0 : 0);
	for (;;) {
		frame_t *f;
		int n;
		pthread_mutex_lock(&g_lock);
		f = q_pop(r->link);
		pthread_mutex_unlock(&g_lock);
		if (!f) {
			int rest = -1;
			if (timeout >= 0) {
				double d = deadline - now_ms();
				rest = d > 0 ? (int) (d + 0.5) : 0;
			}
			pthread_mutex_lock(&r->link->rlock);
			n = recv_frame(r->link, rest, &f);
			pthread_mutex_unlock(&r->link->rlock);
			if (n == -2) {
				if (!r->in_table) {
					rc = fail(CM_DEALLOCATED_NORMAL, "registration %d was unregistered", handle);
					break;
				}
				continue;
			}
			if (n == 0)
				break;
			if (n < 0) {
				pthread_mutex_lock(&g_lock);
				r->closed = 1;
				pthread_mutex_unlock(&g_lock);
				rc = fail(CM_DEALLOCATED_NORMAL, "registration %d: connection to gateway closed", handle);
				break;
			}
		}
		if (f->kind == 'I' && f->len >= ID_LN) {
			conv_t *c = calloc(1, sizeof *c);
			c->refs = 1;
			c->in_table = 1;
			c->allocated = 1;
			strcpy(c->prot, "R");
			if (f->len > ID_LN && (f->body[ID_LN] & 1) && g_trc_accept_remote && g_trc_level == 0)
				c->trace = 1;
			if (f->len > ID_LN + 1 && f->body[ID_LN + 1])
				c->snc_partnername = strndup((const char *) f->body + ID_LN + 1, f->len - ID_LN - 1);
			c->snc_mode = r->snc_on;
			c->snc_myname = r->snc_myname ? strdup(r->snc_myname) : NULL;
			pthread_mutex_lock(&g_lock);
			memcpy(c->id, f->body, ID_LN);
			if (c->id[0] == 0 || conv_find_locked(c->id) != NULL)
				new_id_locked(c->id);
			c->link = r->link;
			r->link->refs++;
			c->reg = r;
			r->refs++;
			r->conv = c;
			r->last_io = now_ms();
			c->next = g_convs;
			g_convs = c;
			g_nconv++;
			pthread_mutex_unlock(&g_lock);
			set_id(env, conv_id, c->id);
			trc(1, conv_traces(c), "SAP_CMACCPTP3 handle %d conversation %.8s (gateway id %.8s)", handle, c->id, f->body);
			frame_free(f);
			conv_put(c);
			rc = 0;
			break;
		}
		if (f->kind == 'e') {
			rc = error_frame(f);
			frame_free(f);
			break;
		}
		if (f->kind == 'P' && g_ping_reply)
			send_frame(r->link, 'p', NULL, 0, NULL, 0);
		if (f->kind == 'p') {
			pthread_mutex_lock(&g_lock);
			r->ping_out = 0;
			pthread_mutex_unlock(&g_lock);
		}
		frame_free(f);
	}
	reg_put(r);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeChangeCpicTraceFile)(JNIEnv *env, jclass cls, jstring filename)
{
	char *f = jstr(env, filename);
	pthread_mutex_lock(&g_trc_lock);
	trc_close_locked();
	snprintf(g_trc_file, sizeof g_trc_file, "%s", nz(f));
	pthread_mutex_unlock(&g_trc_lock);
	free(f);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeChangeCpicTraceLevel)(JNIEnv *env, jclass cls, jint level)
{
	if (level < 0)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "trace level %d is negative", level);
	pthread_mutex_lock(&g_trc_lock);
	g_trc_level = level;
	if (level == 0)
		trc_close_locked();
	pthread_mutex_unlock(&g_trc_lock);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSetAcceptRemoteTrace)(JNIEnv *env, jclass cls, jint accept)
{
	g_trc_accept_remote = accept ? 1 : 0;
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSetCpicTrace)(JNIEnv *env, jclass cls, jint level, jstring filename)
{
	int rc = CPIC(nativeChangeCpicTraceFile)(env, cls, filename);
	if (rc == 0)
		rc = CPIC(nativeChangeCpicTraceLevel)(env, cls, level);
	if (rc == 0)
		trc(1, 0, "CPIC trace level %d, library version %d.%d", level, VERSION_MAJOR, VERSION_MINOR);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeGetCpicTrace)(JNIEnv *env, jclass cls)
{
	return g_trc_level;
}

JNIEXPORT jint JNICALL CPIC(nativeSetCpicTraceFileSize)(JNIEnv *env, jclass cls, jint size)
{
	if (size < 1)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "trace file size %d is below 1", size);
	pthread_mutex_lock(&g_trc_lock);
	g_trc_max_mb = size;
	pthread_mutex_unlock(&g_trc_lock);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeGetDNSCacheTTL)(JNIEnv *env, jclass cls)
{
	return g_dns_ttl;
}

JNIEXPORT jint JNICALL CPIC(nativeSetDNSCacheTTL)(JNIEnv *env, jclass cls, jint ttl)
{
	if (ttl < 0)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "DNS cache TTL %d is negative", ttl);
	g_dns_ttl = ttl;
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeGetDNSNegativeCacheTTL)(JNIEnv *env, jclass cls)
{
	return g_dns_neg_ttl;
}

JNIEXPORT jint JNICALL CPIC(nativeSetDNSNegativeCacheTTL)(JNIEnv *env, jclass cls, jint ttl)
{
	if (ttl < 0)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "DNS negative cache TTL %d is negative", ttl);
	g_dns_neg_ttl = ttl;
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeCMDEAL)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
	conv_t *c = conv_get(env, conv_id);
	int rc = 0;
	if (!c)
		return CM_DEALLOCATED_NORMAL;
	if (c->has_pend)
		rc = flush_pending(c, F_END | F_DEALLOC);
	else if (c->allocated && send_frame(c->link, 'X', NULL, 0, NULL, 0) != 0)
		rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "CMDEAL conv %.8s: send failed", c->id);
	trc(1, conv_traces(c), "CMDEAL conv %.8s rc %d", c->id, rc);
	conv_remove(c);
	conv_put(c);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSncMode)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
	conv_t *c = conv_get(env, conv_id);
	int m;
	if (!c)
		return 0;
	m = c->snc_mode;
	conv_put(c);
	return m;
}

JNIEXPORT jstring JNICALL CPIC(nativeSncPartnerName)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
	conv_t *c = conv_get(env, conv_id);
	jstring s = NULL;
	if (!c)
		return NULL;
	if (c->snc_partnername && c->snc_partnername[0])
		s = (*env)->NewStringUTF(env, c->snc_partnername);
	conv_put(c);
	return s;
}

JNIEXPORT jint JNICALL CPIC(nativeSncPartnerAclKey)(JNIEnv *env, jclass cls, jbyteArray conv_id, jbyteArray buffer)
{
	conv_t *c = conv_get(env, conv_id);
	int n = 0;
	if (!c)
		return 0;
	if (c->snc_partnername && buffer) {
		int cap = (*env)->GetArrayLength(env, buffer);
		n = (int) strlen(c->snc_partnername);
		if (n > cap)
			n = cap;
		(*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) c->snc_partnername);
	}
	conv_put(c);
	return n;
}

JNIEXPORT jint JNICALL CPIC(nativeCpicGetVersion)(JNIEnv *env, jclass cls, jintArray version)
{
	set_int(env, version, 0, VERSION_MAJOR);
	set_int(env, version, 1, VERSION_MINOR);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMNOREGTP)(JNIEnv *env, jclass cls, jstring tpname, jstring gwhost, jstring gwserv,
		jintArray counts)
{
	char *tp = jstr(env, tpname), *host = jstr(env, gwhost), *serv = jstr(env, gwserv);
	int fd, why = 0, rc = 0, r, i;
	link_t *l;
	frame_t *f = NULL;
	fd = tcp_connect(host, serv, &why);
	if (fd < 0) {
		rc = CM_PRODUCT_SPECIFIC_ERROR;
		goto out;
	}
	l = link_new(fd);
	if (send_frame(l, 'Q', nz(tp), strlen(nz(tp)), NULL, 0) != 0)
		rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "registration count of '%s': sending to the gateway failed", nz(tp));
	while (rc == 0) {
		pthread_mutex_lock(&l->rlock);
		r = recv_frame(l, g_connect_timeout_ms > 0 ? g_connect_timeout_ms : 60000, &f);
		pthread_mutex_unlock(&l->rlock);
		if (r <= 0) {
			rc = fail(CM_PRODUCT_SPECIFIC_ERROR, "registration count of '%s': %s", nz(tp),
					r == 0 ? "no answer from the gateway" : "gateway closed the connection");
			break;
		}
		if (f->kind == 'q') {
			for (i = 0; i < 4; i++)
				set_int(env, counts, i, f->len >= (uint32_t) (4 * i + 4) ? be32(f->body + 4 * i) : 0);
			frame_free(f);
			break;
		}
		if (f->kind == 'e') {
			rc = error_frame(f);
			frame_free(f);
			break;
		}
		frame_free(f);
	}
	link_put(l);
	trc(1, 0, "SAP_CMNOREGTP '%s' rc %d", nz(tp), rc);
out:
	free(tp);
	free(host);
	free(serv);
	return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMMAXCONV)(JNIEnv *env, jclass cls, jint n)
{
	int rc = 0;
	pthread_mutex_lock(&g_lock);
	if (n < 1)
		rc = 1;
	else if (g_nconv > 0)
		rc = 2;
	else
		g_max_conv = n;
	pthread_mutex_unlock(&g_lock);
	if (rc == 1)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "maximum number of conversations %d is below 1", n);
	if (rc == 2)
		return fail(CM_PROGRAM_STATE_CHECK, "Illegal program state; no CPIC connection may be allocated when calling this function");
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMSETPING2)(JNIEnv *env, jclass cls, jint activate, jint reply, jint reply_timeout_s,
		jint period_s, jint write_timeout_ms)
{
	if (reply_timeout_s < 0 || period_s < 0 || write_timeout_ms < 0 || (activate && period_s == 0))
		return fail(CM_PROGRAM_PARAMETER_CHECK, "invalid ping settings: period %d s, reply timeout %d s, write timeout %d ms",
				period_s, reply_timeout_s, write_timeout_ms);
	pthread_mutex_lock(&g_lock);
	g_ping_activate = activate ? 1 : 0;
	g_ping_reply = reply ? 1 : 0;
	g_ping_reply_timeout_s = reply_timeout_s;
	g_ping_period_s = period_s;
	g_ping_write_timeout_ms = write_timeout_ms;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMSETPING)(JNIEnv *env, jclass cls, jint activate, jint reply, jint reply_timeout_s,
		jint period_s)
{
	return CPIC(nativeSAP_1CMSETPING2)(env, cls, activate, reply, reply_timeout_s, period_s, g_ping_write_timeout_ms);
}

JNIEXPORT jobjectArray JNICALL CPIC(nativeLaunchSapGui)(JNIEnv *env, jclass cls, jstring cmd, jstring gui_id, jstring sid,
		jint nr)
{
	/* No GUI is started: [0] (the connect string) stays null, [1] tells why. */
	jclass scls = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a;
	char *c = jstr(env, cmd);
	char msg[1200];
	if (scls == NULL)
		return NULL;
	a = (*env)->NewObjectArray(env, 2, scls, NULL);
	if (a == NULL)
		return NULL;
	snprintf(msg, sizeof msg, "no GUI started: this runtime's native layer does not launch host programs (command '%s')", nz(c));
	free(c);
	(*env)->SetObjectArrayElement(env, a, 1, (*env)->NewStringUTF(env, msg));
	trc(1, 0, "%s", msg);
	return a;
}

JNIEXPORT jint JNICALL CPIC(nativeCreateUUID)(JNIEnv *env, jclass cls, jbyteArray uuid)
{
	unsigned char b[16];
	size_t got = 0;
	while (got < sizeof b) {
		ssize_t n = getrandom(b + got, sizeof b - got, 0);
		if (n < 0) {
			if (errno == EINTR)
				continue;
			return fail(1, "no random bytes: %s", strerror(errno));
		}
		got += (size_t) n;
	}
	b[6] = (unsigned char) ((b[6] & 0x0F) | 0x40); /* version 4 (random) */
	b[8] = (unsigned char) ((b[8] & 0x3F) | 0x80); /* variant 1 */
	if (uuid == NULL || (*env)->GetArrayLength(env, uuid) < 16)
		return fail(CM_PROGRAM_PARAMETER_CHECK, "UUID buffer shorter than 16 bytes");
	(*env)->SetByteArrayRegion(env, uuid, 0, 16, (const jbyte *) b);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMCANCEL)(JNIEnv *env, jclass cls, jbyteArray conv_id, jint mode)
{
	char id[ID_LN];
	conv_t *c;
	static const char text[] = "conversation cancelled by the partner";
	get_id(env, conv_id, id);
	pthread_mutex_lock(&g_lock);
	c = conv_find_locked(id);
	if (c)
		c->refs++;
	pthread_mutex_unlock(&g_lock);
	if (!c)
		return CM_DEALLOCATED_NORMAL;
	c->cancelled = 1;
	if (c->allocated)
		send_frame(c->link, 'X', text, sizeof text - 1, NULL, 0);
	if (c->link) {
		if (c->reg == NULL)
			shutdown(c->link->fd, SHUT_RDWR);
		link_wake(c->link);
	}
	trc(1, conv_traces(c), "SAP_CMCANCEL conv %.8s", c->id);
	conv_remove(c);
	conv_put(c);
	return 0;
}

JNIEXPORT jint JNICALL CPIC(CMNAMETOACLKEY)(JNIEnv *env, jclass cls, jstring lib, jstring name, jbyteArray key, jint keylen,
		jintArray outlen, jint rc_in)
{
	/* Without a security product the key of a name is the name's bytes. */
	char *n = jstr(env, name);
	int len, cap;
	if (n == NULL || n[0] == 0) {
		free(n);
		return fail(CM_PROGRAM_PARAMETER_CHECK, "no SNC name given");
	}
	len = (int) strlen(n);
	cap = key ? (*env)->GetArrayLength(env, key) : 0;
	if (keylen < cap)
		cap = keylen;
	if (len > cap) {
		free(n);
		return fail(CM_PROGRAM_PARAMETER_CHECK, "SNC name longer than the key buffer (%d bytes)", cap);
	}
	(*env)->SetByteArrayRegion(env, key, 0, len, (const jbyte *) n);
	set_int(env, outlen, 0, len);
	free(n);
	return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* LG natives: message server lookups                                                         */
/* ------------------------------------------------------------------------------------------ */

#define LG(name) Java_com_sap_conn_rfc_driver_LG_##name

typedef struct {
	char **lines;
	int n;
} lines_t;

static void lines_free(lines_t *ls)
{
	int i;
	for (i = 0; i < ls->n; i++)
		free(ls->lines[i]);
	free(ls->lines);
	ls->lines = NULL;
	ls->n = 0;
}

/*
 * Sends one request line and reads the answer: one line starting "OK"/"ERR", or lines up to
 * "END". Returns 0 or an LG return code.
 */
static int ms_request(const char *mshost, const char *msserv, const char *req, lines_t *out)
{
	int why = 0, fd, rc = 0;
	char buf[8192];
	size_t have = 0;
	double deadline = now_ms() + 30000;
	out->lines = NULL;
	out->n = 0;
	fd = tcp_connect(mshost, msserv, &why);
	if (fd < 0)
		return why == 1 ? -102 : -101;
	if (write_all(fd, req, strlen(req)) != 0 || write_all(fd, "\n", 1) != 0) {
		close(fd);
		return -101;
	}
	for (;;) {
		char *nl;
		while ((nl = memchr(buf, '\n', have)) != NULL) {
			size_t len = (size_t) (nl - buf);
			char *line;
			if (len > 0 && buf[len - 1] == '\r')
				len--;
			line = strndup(buf, len);
			memmove(buf, nl + 1, have - (size_t) (nl + 1 - buf));
			have -= (size_t) (nl + 1 - buf);
			out->lines = realloc(out->lines, sizeof(char *) * (size_t) (out->n + 1));
			out->lines[out->n++] = line;
			if (strcmp(line, "END") == 0 || strncmp(line, "OK", 2) == 0 || strncmp(line, "ERR", 3) == 0)
				goto done;
		}
		if (have == sizeof buf) {
			rc = -13;
			goto done;
		}
		{
			struct pollfd pfd = { fd, POLLIN, 0 };
			double d = deadline - now_ms();
			ssize_t n;
			if (d <= 0 || poll(&pfd, 1, (int) d) <= 0) {
				rc = -4;
				goto done;
			}
			n = recv(fd, buf + have, sizeof buf - have, 0);
			if (n <= 0) {
				rc = -13;
				goto done;
			}
			have += (size_t) n;
		}
	}
done:
	close(fd);
	if (rc == 0 && out->n > 0 && strncmp(out->lines[out->n - 1], "ERR", 3) == 0) {
		rc = atoi(out->lines[out->n - 1] + 3);
		if (rc == 0)
			rc = -13;
	}
	if (rc != 0)
		lines_free(out);
	trc(1, 0, "message server %s:%s '%s' rc %d", nz(mshost), nz(msserv), req, rc);
	return rc;
}

static int jbytes_put(JNIEnv *env, jbyteArray a, const char *s)
{
	int cap, n;
	if (a == NULL)
		return 0;
	cap = (*env)->GetArrayLength(env, a);
	n = (int) strlen(s);
	if (n > cap - 1)
		n = cap - 1;
	if (n < 0)
		return 0;
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	if (n < cap) {
		jbyte z = 0;
		(*env)->SetByteArrayRegion(env, a, n, 1, &z);
	}
	return n;
}

static int get_ms(JNIEnv *env, jstring group, jstring mshost, jstring msserv, jbyteArray snc, jbyteArray host, jintArray port)
{
	char *g = jstr(env, group), *h = jstr(env, mshost), *s = jstr(env, msserv);
	char req[600];
	lines_t ls;
	int rc;
	snprintf(req, sizeof req, "GETMS %s", g && g[0] ? g : "PUBLIC");
	rc = ms_request(h, s, req, &ls);
	if (rc == 0) {
		char hostbuf[512] = "", sncbuf[1024] = "";
		int p = 0, nn = 0;
		int k = sscanf(ls.lines[ls.n - 1], "OK %511s %d %d %1023[^\n]", hostbuf, &p, &nn, sncbuf);
		if (k < 2 || p <= 0)
			rc = -13;
		else {
			jbytes_put(env, host, hostbuf);
			set_int(env, port, 0, p);
			if (snc)
				jbytes_put(env, snc, k >= 4 ? sncbuf : "");
		}
		lines_free(&ls);
	}
	free(g);
	free(h);
	free(s);
	return rc;
}

JNIEXPORT jint JNICALL LG(nativeGet_1MS_1Host)(JNIEnv *env, jclass cls, jstring group, jstring mshost, jstring msserv,
		jbyteArray host, jintArray port)
{
	return get_ms(env, group, mshost, msserv, NULL, host, port);
}

JNIEXPORT jint JNICALL LG(nativeGet_1MS_1SNC_1Host)(JNIEnv *env, jclass cls, jstring group, jstring mshost, jstring msserv,
		jstring client, jbyteArray snc, jbyteArray host, jintArray port)
{
	return get_ms(env, group, mshost, msserv, snc, host, port);
}

/* One {key, value} row as String[2]. */
static jobjectArray make_row(JNIEnv *env, jclass scls, const char *k, size_t kn, const char *v, size_t vn)
{
	jobjectArray row = (*env)->NewObjectArray(env, 2, scls, NULL);
	char *ks = strndup(k, kn), *vs = strndup(v, vn);
	jstring jk = (*env)->NewStringUTF(env, ks), jv = (*env)->NewStringUTF(env, vs);
	(*env)->SetObjectArrayElement(env, row, 0, jk);
	(*env)->SetObjectArrayElement(env, row, 1, jv);
	(*env)->DeleteLocalRef(env, jk);
	(*env)->DeleteLocalRef(env, jv);
	free(ks);
	free(vs);
	return row;
}

/* The rows of one "AS"/"LG" line (text after the tag) as String[n][2]. */
static jobjectArray make_entry(JNIEnv *env, const char *text, const char *plain_key)
{
	jclass scls = (*env)->FindClass(env, "java/lang/String");
	jclass rcls = (*env)->FindClass(env, "[Ljava/lang/String;");
	jobjectArray entry;
	int n = 0, i = 0;
	const char *p;
	if (strchr(text, '=') == NULL) {
		entry = (*env)->NewObjectArray(env, 1, rcls, NULL);
		(*env)->SetObjectArrayElement(env, entry, 0, make_row(env, scls, plain_key, strlen(plain_key), text, strlen(text)));
		return entry;
	}
	for (p = text; *p; p++)
		if (*p == '\t')
			n++;
	n++;
	entry = (*env)->NewObjectArray(env, n, rcls, NULL);
	p = text;
	while (*p && i < n) {
		size_t len = strcspn(p, "\t");
		const char *eq = memchr(p, '=', len);
		if (eq)
			(*env)->SetObjectArrayElement(env, entry, i, make_row(env, scls, p, (size_t) (eq - p), eq + 1, len - (size_t) (eq - p) - 1));
		else
			(*env)->SetObjectArrayElement(env, entry, i, make_row(env, scls, p, len, "", 0));
		i++;
		p += len;
		if (*p == '\t')
			p++;
	}
	if (i < n) {
		/* empty trailing fields: shrink to the rows made */
		jobjectArray e2 = (*env)->NewObjectArray(env, i, rcls, NULL);
		int j;
		for (j = 0; j < i; j++)
			(*env)->SetObjectArrayElement(env, e2, j, (*env)->GetObjectArrayElement(env, entry, j));
		entry = e2;
	}
	return entry;
}

/* The entries of the lines starting with tag ("AS " or "LG ") as String[m][][]. */
static jobjectArray make_entries(JNIEnv *env, const lines_t *ls, const char *tag, const char *plain_key)
{
	jclass ecls = (*env)->FindClass(env, "[[Ljava/lang/String;");
	jobjectArray all;
	int i, m = 0, k = 0;
	size_t tl = strlen(tag);
	for (i = 0; i < ls->n; i++)
		if (strncmp(ls->lines[i], tag, tl) == 0)
			m++;
	all = (*env)->NewObjectArray(env, m, ecls, NULL);
	for (i = 0; i < ls->n; i++)
		if (strncmp(ls->lines[i], tag, tl) == 0) {
			jobjectArray e = make_entry(env, ls->lines[i] + tl, plain_key);
			(*env)->SetObjectArrayElement(env, all, k++, e);
			(*env)->DeleteLocalRef(env, e);
		}
	return all;
}

JNIEXPORT jint JNICALL LG(nativeLgApplSrvInfo_1Host)(JNIEnv *env, jclass cls, jstring mshost, jstring msserv,
		jobjectArray out)
{
	char *h = jstr(env, mshost), *s = jstr(env, msserv);
	lines_t ls;
	int rc = ms_request(h, s, "APPLSRV", &ls);
	if (rc == 0) {
		if (out != NULL && (*env)->GetArrayLength(env, out) >= 2) {
			(*env)->SetObjectArrayElement(env, out, 0, make_entries(env, &ls, "LG ", "group"));
			(*env)->SetObjectArrayElement(env, out, 1, make_entries(env, &ls, "AS ", "asname"));
		}
		lines_free(&ls);
	}
	free(h);
	free(s);
	return rc;
}

/* Called as (mshost, msserv, group, out) by DefaultMessageServer and LGChecker. */
JNIEXPORT jint JNICALL LG(nativeGetAsForLG)(JNIEnv *env, jclass cls, jstring mshost, jstring msserv, jstring group,
		jobjectArray out)
{
	char *h = jstr(env, mshost), *s = jstr(env, msserv), *g = jstr(env, group);
	char req[600];
	lines_t ls;
	int rc;
	snprintf(req, sizeof req, "ASFORLG %s", g && g[0] ? g : "PUBLIC");
	rc = ms_request(h, s, req, &ls);
	if (rc == 0) {
		if (out != NULL && (*env)->GetArrayLength(env, out) >= 1)
			(*env)->SetObjectArrayElement(env, out, 0, make_entries(env, &ls, "AS ", "asname"));
		lines_free(&ls);
	}
	free(h);
	free(s);
	free(g);
	return rc;
}

/* Called as (mshost, msserv, out). */
JNIEXPORT jint JNICALL LG(nativeGetSID)(JNIEnv *env, jclass cls, jstring mshost, jstring msserv, jobjectArray sid)
{
	char *h = jstr(env, mshost), *s = jstr(env, msserv);
	lines_t ls;
	int rc = ms_request(h, s, "SID", &ls);
	if (rc == 0) {
		const char *v = ls.lines[ls.n - 1] + 2;
		while (*v == ' ')
			v++;
		if (sid != NULL && (*env)->GetArrayLength(env, sid) >= 1)
			(*env)->SetObjectArrayElement(env, sid, 0, (*env)->NewStringUTF(env, v));
		lines_free(&ls);
	}
	free(h);
	free(s);
	return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* Compress natives: table compression with zlib                                              */
/* ------------------------------------------------------------------------------------------ */

/*
 * Stream format: an 8-byte header (u32 big-endian uncompressed length, then 'Z', 'L', 1, 2),
 * then one zlib stream of exactly that many bytes. Return codes in result[2]: 0 ok,
 * 1 end of stream, 2 output buffer full, 3 input used up; negative on error (-1 bad handle,
 * -2 no memory, -3 bad parameter, -4 bad header, -5 corrupt data, -6 more input than announced,
 * -7 input ended early).
 */

#define CS_END_OF_STREAM 1
#define CS_END_OUTBUFFER 2
#define CS_END_INBUFFER 3
#define CS_HEAD_SIZE 8

#define CSR(name) Java_com_sap_conn_rfc_engine_Compress_##name

typedef struct {
	int used;
	int mode; /* 0 none, 1 compress, 2 decompress */
	int finishing;
	int ended;
	uint32_t total;
	uint32_t seen;
	z_stream z;
} cs_t;

static cs_t **g_cs; /* each handle's state has its own memory, so it never moves */
static int g_ncs;
static pthread_mutex_t g_cs_lock = PTHREAD_MUTEX_INITIALIZER;

static cs_t *cs_at(int h)
{
	cs_t *c = NULL;
	pthread_mutex_lock(&g_cs_lock);
	if (h >= 0 && h < g_ncs && g_cs[h] && g_cs[h]->used)
		c = g_cs[h];
	pthread_mutex_unlock(&g_cs_lock);
	return c;
}

static void cs_reset(cs_t *c)
{
	if (c->mode == 1)
		deflateEnd(&c->z);
	else if (c->mode == 2)
		inflateEnd(&c->z);
	c->mode = 0;
	c->finishing = 0;
	c->ended = 0;
	c->total = 0;
	c->seen = 0;
	memset(&c->z, 0, sizeof c->z);
}

JNIEXPORT jint JNICALL CSR(CsRGetHandle)(JNIEnv *env, jclass cls)
{
	int i;
	pthread_mutex_lock(&g_cs_lock);
	for (i = 0; i < g_ncs; i++)
		if (!g_cs[i] || !g_cs[i]->used)
			break;
	if (i == g_ncs) {
		cs_t **n = realloc(g_cs, sizeof *g_cs * (size_t) (g_ncs + 16));
		if (n == NULL) {
			pthread_mutex_unlock(&g_cs_lock);
			return -2;
		}
		memset(n + g_ncs, 0, sizeof *g_cs * 16);
		g_cs = n;
		g_ncs += 16;
	}
	if (!g_cs[i])
		g_cs[i] = calloc(1, sizeof **g_cs);
	if (!g_cs[i]) {
		pthread_mutex_unlock(&g_cs_lock);
		return -2;
	}
	memset(g_cs[i], 0, sizeof **g_cs);
	g_cs[i]->used = 1;
	pthread_mutex_unlock(&g_cs_lock);
	return i;
}

JNIEXPORT void JNICALL CSR(CsRCloseHandle)(JNIEnv *env, jclass cls, jint h)
{
	pthread_mutex_lock(&g_cs_lock);
	if (h >= 0 && h < g_ncs && g_cs[h] && g_cs[h]->used) {
		cs_reset(g_cs[h]);
		g_cs[h]->used = 0;
	}
	pthread_mutex_unlock(&g_cs_lock);
}

JNIEXPORT jint JNICALL CSR(CsRInitCompress)(JNIEnv *env, jclass cls, jint h, jbyteArray out, jint total, jint control)
{
	cs_t *c = cs_at(h);
	unsigned char hdr[CS_HEAD_SIZE];
	if (c == NULL)
		return -1;
	if (total < 0 || out == NULL || (*env)->GetArrayLength(env, out) < CS_HEAD_SIZE)
		return -3;
	cs_reset(c);
	if (deflateInit(&c->z, Z_DEFAULT_COMPRESSION) != Z_OK)
		return -2;
	c->mode = 1;
	c->total = (uint32_t) total;
	hdr[0] = (unsigned char) (c->total >> 24);
	hdr[1] = (unsigned char) (c->total >> 16);
	hdr[2] = (unsigned char) (c->total >> 8);
	hdr[3] = (unsigned char) c->total;
	hdr[4] = 'Z';
	hdr[5] = 'L';
	hdr[6] = 1;
	hdr[7] = 2;
	(*env)->SetByteArrayRegion(env, out, 0, CS_HEAD_SIZE, (const jbyte *) hdr);
	return 0;
}

static void set_result(JNIEnv *env, jintArray res, int consumed, int produced, int rc)
{
	jint v[3];
	v[0] = consumed;
	v[1] = produced;
	v[2] = rc;
	if (res != NULL && (*env)->GetArrayLength(env, res) >= 3)
		(*env)->SetIntArrayRegion(env, res, 0, 3, v);
}

/* Compresses in_buffer[in_off .. in_off+in_len) into out_buffer[out_off .. out_off+out_len). */
JNIEXPORT jint JNICALL CSR(CsRCompress)(JNIEnv *env, jclass cls, jint h, jint total, jbyteArray in_buffer, jint in_off,
		jint in_len, jbyteArray out_buffer, jint out_off, jint out_len, jint control, jintArray res)
{
	cs_t *c = cs_at(h);
	jbyte *in = NULL, *out = NULL;
	int consumed, produced, rc = 0, zr;
	if (c == NULL || c->mode != 1) {
		set_result(env, res, 0, 0, -1);
		return -1;
	}
	if (in_len < 0)
		in_len = 0;
	if (in_off < 0 || out_off < 0 || out_len < 0 || (in_len > 0 && (in_buffer == NULL || in_off + in_len > (*env)->GetArrayLength(env, in_buffer)))
			|| out_buffer == NULL || out_off + out_len > (*env)->GetArrayLength(env, out_buffer)) {
		set_result(env, res, 0, 0, -3);
		return -3;
	}
	if (c->ended) {
		set_result(env, res, 0, 0, in_len > 0 ? -6 : CS_END_OF_STREAM);
		return in_len > 0 ? -6 : CS_END_OF_STREAM;
	}
	if ((uint64_t) c->seen + (uint64_t) in_len > c->total) {
		set_result(env, res, 0, 0, -6);
		return -6;
	}
	if (in_len > 0)
		in = (*env)->GetByteArrayElements(env, in_buffer, NULL);
	out = (*env)->GetByteArrayElements(env, out_buffer, NULL);
	c->z.next_in = (Bytef *) (in ? in + in_off : NULL);
	c->z.avail_in = (uInt) in_len;
	c->z.next_out = (Bytef *) (out + out_off);
	c->z.avail_out = (uInt) out_len;
	if (c->seen + (uint32_t) in_len == c->total)
		c->finishing = 1;
	zr = out_len > 0 ? deflate(&c->z, c->finishing ? Z_FINISH : Z_NO_FLUSH) : Z_BUF_ERROR;
	consumed = in_len - (int) c->z.avail_in;
	produced = out_len - (int) c->z.avail_out;
	c->seen += (uint32_t) consumed;
	if (zr == Z_STREAM_END) {
		c->ended = 1;
		rc = CS_END_OF_STREAM;
	}
	else if (zr == Z_OK || zr == Z_BUF_ERROR) {
		if (c->z.avail_out == 0 || (c->finishing && c->z.avail_in > 0) || c->z.avail_in > 0)
			rc = CS_END_OUTBUFFER;
		else
			rc = c->finishing ? CS_END_OUTBUFFER : CS_END_INBUFFER;
	}
	else
		rc = -5;
	if (in)
		(*env)->ReleaseByteArrayElements(env, in_buffer, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out_buffer, out, 0);
	set_result(env, res, consumed, produced, rc);
	return rc;
}

JNIEXPORT jint JNICALL CSR(CsRInitDecompress)(JNIEnv *env, jclass cls, jint h, jbyteArray in_buffer)
{
	cs_t *c = cs_at(h);
	unsigned char hdr[CS_HEAD_SIZE];
	if (c == NULL)
		return -1;
	if (in_buffer == NULL || (*env)->GetArrayLength(env, in_buffer) < CS_HEAD_SIZE)
		return -3;
	(*env)->GetByteArrayRegion(env, in_buffer, 0, CS_HEAD_SIZE, (jbyte *) hdr);
	if (hdr[4] != 'Z' || hdr[5] != 'L')
		return -4;
	cs_reset(c);
	if (inflateInit(&c->z) != Z_OK)
		return -2;
	c->mode = 2;
	c->total = ((uint32_t) hdr[0] << 24) | ((uint32_t) hdr[1] << 16) | ((uint32_t) hdr[2] << 8) | hdr[3];
	return 0;
}

/* Decompresses in_buffer[in_off .. in_off+in_len) into out_buffer[out_off .. out_off+out_len). */
JNIEXPORT jint JNICALL CSR(CsRDecompress)(JNIEnv *env, jclass cls, jint h, jbyteArray in_buffer, jint in_off, jint in_len,
		jbyteArray out_buffer, jint out_len, jint out_off, jintArray res)
{
	cs_t *c = cs_at(h);
	jbyte *in = NULL, *out = NULL;
	int consumed, produced, rc, zr;
	if (c == NULL || c->mode != 2) {
		set_result(env, res, 0, 0, -1);
		return -1;
	}
	if (c->ended) {
		set_result(env, res, 0, 0, CS_END_OF_STREAM);
		return CS_END_OF_STREAM;
	}
	if (in_len < 0) {
		set_result(env, res, 0, 0, -7);
		return -7;
	}
	if (in_off < 0 || out_off < 0 || out_len < 0 || (in_len > 0 && (in_buffer == NULL || in_off + in_len > (*env)->GetArrayLength(env, in_buffer)))
			|| out_buffer == NULL || out_off + out_len > (*env)->GetArrayLength(env, out_buffer)) {
		set_result(env, res, 0, 0, -3);
		return -3;
	}
	if (in_len > 0)
		in = (*env)->GetByteArrayElements(env, in_buffer, NULL);
	out = (*env)->GetByteArrayElements(env, out_buffer, NULL);
	c->z.next_in = (Bytef *) (in ? in + in_off : NULL);
	c->z.avail_in = (uInt) in_len;
	c->z.next_out = (Bytef *) (out + out_off);
	c->z.avail_out = (uInt) out_len;
	zr = inflate(&c->z, Z_NO_FLUSH);
	consumed = in_len - (int) c->z.avail_in;
	produced = out_len - (int) c->z.avail_out;
	c->seen += (uint32_t) produced;
	if (zr == Z_STREAM_END) {
		c->ended = 1;
		rc = c->seen == c->total ? CS_END_OF_STREAM : -5;
	}
	else if (zr == Z_OK || zr == Z_BUF_ERROR) {
		if (c->z.avail_out == 0)
			rc = CS_END_OUTBUFFER;
		else
			rc = CS_END_INBUFFER;
	}
	else
		rc = -5;
	if (in)
		(*env)->ReleaseByteArrayElements(env, in_buffer, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out_buffer, out, 0);
	set_result(env, res, consumed, produced, rc);
	return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* cbRFC LZ4 natives                                                                          */
/* ------------------------------------------------------------------------------------------ */

/*
 * The Java side fills one of two 1 MiB halves in turn and hands the compressed block over in a
 * third buffer. Java arrays may move, so the halves are mirrored in C memory that stays put:
 * LZ4's streaming functions use the previous block in place as dictionary for the next.
 */

#define LZ4_HALF 0x100000

typedef struct {
	jobject half[2]; /* global references to the Java arrays */
	jobject comp;
	char *chalf[2];
	char *ccomp;
	int idx;
	LZ4_stream_t *cstream;
	LZ4_streamDecode_t *dstream;
} lz4ctx_t;

JNIEXPORT jint JNICALL Java_com_sap_conn_rfc_engine_cbrfc_util_CbRfcUtilCompression_getCompBufferSize(JNIEnv *env, jclass cls)
{
	return LZ4_compressBound(LZ4_HALF);
}

static lz4ctx_t *lz4_new(JNIEnv *env, jbyteArray b1, jbyteArray b2, jbyteArray comp, int compress)
{
	lz4ctx_t *x = calloc(1, sizeof *x);
	x->half[0] = (*env)->NewGlobalRef(env, b1);
	x->half[1] = (*env)->NewGlobalRef(env, b2);
	x->comp = (*env)->NewGlobalRef(env, comp);
	x->chalf[0] = malloc(LZ4_HALF);
	x->chalf[1] = malloc(LZ4_HALF);
	x->ccomp = malloc((size_t) LZ4_compressBound(LZ4_HALF));
	if (compress)
		x->cstream = LZ4_createStream();
	else
		x->dstream = LZ4_createStreamDecode();
	return x;
}

static void lz4_delete(JNIEnv *env, jobject ptr)
{
	lz4ctx_t *x = ptr ? (lz4ctx_t *) (*env)->GetDirectBufferAddress(env, ptr) : NULL;
	if (x == NULL)
		return;
	(*env)->DeleteGlobalRef(env, x->half[0]);
	(*env)->DeleteGlobalRef(env, x->half[1]);
	(*env)->DeleteGlobalRef(env, x->comp);
	free(x->chalf[0]);
	free(x->chalf[1]);
	free(x->ccomp);
	if (x->cstream)
		LZ4_freeStream(x->cstream);
	if (x->dstream)
		LZ4_freeStreamDecode(x->dstream);
	free(x);
}

#define LZC(name) Java_com_sap_conn_rfc_engine_cbrfc_compress_CbRfcLZ4Compression_##name
#define LZD(name) Java_com_sap_conn_rfc_engine_cbrfc_decompress_CbRfcLZ4Decompression_##name

JNIEXPORT jobject JNICALL LZC(createCompressor)(JNIEnv *env, jobject self, jbyteArray b1, jbyteArray b2, jbyteArray comp)
{
	lz4ctx_t *x = lz4_new(env, b1, b2, comp, 1);
	return (*env)->NewDirectByteBuffer(env, x, (jlong) sizeof *x);
}

JNIEXPORT void JNICALL LZC(deleteCompressor)(JNIEnv *env, jobject self, jobject ptr)
{
	lz4_delete(env, ptr);
}

/* Compresses the first length bytes of the active half into the third buffer; -1 on failure. */
JNIEXPORT jint JNICALL LZC(LZ4_1compress_1fast_1continue)(JNIEnv *env, jobject self, jobject ptr, jint length)
{
	lz4ctx_t *x = ptr ? (lz4ctx_t *) (*env)->GetDirectBufferAddress(env, ptr) : NULL;
	int n, cap;
	if (x == NULL || length < 0 || length > LZ4_HALF)
		return -1;
	(*env)->GetByteArrayRegion(env, (jbyteArray) x->half[x->idx], 0, length, (jbyte *) x->chalf[x->idx]);
	cap = (*env)->GetArrayLength(env, (jbyteArray) x->comp);
	n = LZ4_compress_fast_continue(x->cstream, x->chalf[x->idx], x->ccomp, length, cap, 1);
	if (n <= 0 && length > 0)
		return -1;
	(*env)->SetByteArrayRegion(env, (jbyteArray) x->comp, 0, n, (const jbyte *) x->ccomp);
	x->idx ^= 1;
	return n;
}

JNIEXPORT jobject JNICALL LZD(createDecompressor)(JNIEnv *env, jobject self, jbyteArray b1, jbyteArray b2, jbyteArray comp)
{
	lz4ctx_t *x = lz4_new(env, b1, b2, comp, 0);
	return (*env)->NewDirectByteBuffer(env, x, (jlong) sizeof *x);
}

JNIEXPORT void JNICALL LZD(deleteDecompressor)(JNIEnv *env, jobject self, jobject ptr)
{
	lz4_delete(env, ptr);
}

/* Decodes compLength bytes of the third buffer into the next half; the decoded length or < 0. */
JNIEXPORT jint JNICALL LZD(LZ4_1decompress_1safe_1usingDict)(JNIEnv *env, jobject self, jobject ptr, jint orig_length,
		jint comp_length)
{
	lz4ctx_t *x = ptr ? (lz4ctx_t *) (*env)->GetDirectBufferAddress(env, ptr) : NULL;
	int n;
	if (x == NULL || comp_length < 0 || comp_length > (*env)->GetArrayLength(env, (jbyteArray) x->comp) || orig_length < 0
			|| orig_length > LZ4_HALF)
		return -1;
	(*env)->GetByteArrayRegion(env, (jbyteArray) x->comp, 0, comp_length, (jbyte *) x->ccomp);
	n = LZ4_decompress_safe_continue(x->dstream, x->ccomp, x->chalf[x->idx], comp_length, LZ4_HALF);
	if (n < 0)
		return n;
	(*env)->SetByteArrayRegion(env, (jbyteArray) x->half[x->idx], 0, n, (const jbyte *) x->chalf[x->idx]);
	x->idx ^= 1;
	return n;
}

/* ------------------------------------------------------------------------------------------ */
/* library start                                                                              */
/* ------------------------------------------------------------------------------------------ */

/* Default CPIC trace file name "jrfc<pid>_<seconds since 1970 at load>.trc". */
__attribute__((constructor)) static void lib_start(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	snprintf(g_trace_name, sizeof g_trace_name, "jrfc%d_%ld.trc", (int) getpid(), (long) ts.tv_sec);
	g_id_seed = ((unsigned) getpid() * 7919u + (unsigned) ts.tv_nsec) % 100000000u;
}
