/* Stand-in for the native iroh_ffi library: internal declarations of endpoints, connections and streams over loopback TCP (internal). */
#ifndef NET_H
#define NET_H
#include "ffi.h"
#pragma GCC visibility push(hidden)

/* frames after the handshake: u8 type, u64 stream id, u64 value, u32 length, payload */
enum { F_OPEN = 1, F_DATA, F_FIN, F_RESET, F_STOP, F_DONE, F_DGRAM, F_PING, F_PONG, F_CLOSE };
enum { SIDE_CLIENT = 1, SIDE_SERVER = 2 };
enum { ST_OPENED, ST_ACCEPTED, ST_TX, ST_RX, ST_DGTX, ST_DGRX, ST_N };
#define MAX_DGRAM 1200

/* a registered watcher (WatchHandle); callbacks run on threads, in order */
struct watch { obj o; int vt; uint64_t cb; int active; pthread_mutex_t m; pthread_cond_t c;
               uint64_t tick, served; struct watch *next; };

struct endpoint {
  obj o; pthread_mutex_t m; pthread_cond_t c;
  int lfd, nlive, discovery, started; _Atomic int closed; pthread_t thr;
  char addr[64], disc[512];
  struct secret_key *key;
  uint8_t **alpns; size_t *alpn_lens, n_alpns;
  struct proto *protos; size_t n_protos;  /* .creator holds the ProtocolHandler here */
  int relay_kind; struct relay_map *relays;
  char **ext; size_t n_ext;
  struct conn *conns; struct pend *inq;
  struct watch *watches;
  _Atomic uint64_t st[ST_N];
};

/* Incoming, Accepting and Connecting: a handshake in progress */
struct pend { obj o; struct endpoint *ep; int fd; uint8_t pk[32]; uint8_t *alpn; size_t alen;
              char raddr[64]; struct pend *next; };

struct stream {
  struct stream *next; uint64_t id; int bi, local, accepted;
  uint8_t *buf; size_t off, len, cap; int fin, rst, stopped, done; uint64_t rcode, nread; /* receiving */
  int sfin, srst, pstop, pdone; uint64_t scode; int32_t prio;                           /* sending */
};
struct dgram { struct dgram *next; size_t len; uint8_t d[]; };
struct conn {
  obj o; struct endpoint *ep; int fd, side, ended; _Atomic int closed;
  pthread_mutex_t m, wm; pthread_cond_t c;
  uint8_t *alpn; size_t alen; uint8_t rpk[32]; char raddr[64], laddr[64], *reason;
  uint64_t nsid[2], stable, rtt_us, max_bi, max_uni, rwin; int has_rtt;
  struct stream *streams; struct dgram *dq, **dqt;
  _Atomic uint64_t tx, txb, rx, rxb;
  struct watch *watches; struct conn *next;
};
struct sstream { obj o; struct conn *c; struct stream *s; };   /* SendStream / RecvStream */
struct bistream { obj o; struct sstream *snd, *rcv; };

/* an async call: work(f, job) runs on a future's thread; then o and o2 are released */
typedef struct job { void (*w)(future *, struct job *); obj *o, *o2; int op; uint64_t a; RustBuffer b; } job;
uint64_t job_spawn(void (*w)(future *, job *), uint64_t h, int type, int op, uint64_t a, RustBuffer b, obj *o2);
#define SPAWN(w, h, type, op) job_spawn(w, h, type, op, 0, (RustBuffer){0}, NULL)
#define FN(name) uniffi_iroh_ffi_fn_method_##name
#define GET(var, T, type, h, ret) struct T *var = (struct T *)h_get(h, type); \
  if (!var) { status_set_unexpected(s, "bad handle"); return ret; }
#define FERR(f, kind, ...) do { ierr e_; err_set(&e_, kind, __VA_ARGS__); fut_err(f, &e_); } while (0)
#define SERR(s, kind, ...) do { ierr e_; err_set(&e_, kind, __VA_ARGS__); status_set_err(s, &e_); } while (0)

int io_all(int fd, void *p, size_t n, int wr);                    /* whole buffer; 0 = ok */
uint64_t now_us(void);
void sa_str(const struct sockaddr_storage *ss, char *out);       /* "ip:port" / "[ip]:port" */
struct watch *watch_new(struct watch **list, int vt, uint64_t cb);  /* caller holds the list's lock */
void watch_fire(struct watch *w, void *p, RustBuffer b);          /* p: endpoint_addr or char** urls */
void watch_list_free(struct watch *w);
struct conn *conn_new(struct endpoint *e, int fd, int side, uint8_t *alpn, size_t alen,
                      const uint8_t *pk, const char *raddr);      /* takes alpn; NULL if e is closed */
void conn_close(struct conn *c, uint64_t code, const char *reason, size_t n);
#pragma GCC visibility pop
#endif
