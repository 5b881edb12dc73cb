/* Stand-in for the native iroh_ffi library: endpoints, a loopback TCP listener, the handshake, discovery, watchers, services. */
#include "net.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sodium.h>

#define NOBUF ((RustBuffer){0})
#define VERSION "0.0.0-stub"

/* ---- helpers ---- */
int io_all(int fd, void *p, size_t n, int wr) {
  for (char *q = p; n;) {
    ssize_t k = wr ? send(fd, q, n, MSG_NOSIGNAL) : recv(fd, q, n, 0);
    if (k < 0 && errno == EINTR) continue;
    if (k <= 0) return -1;
    q += k; n -= k;
  }
  return 0;
}
uint64_t now_us(void) {
  struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
  return (uint64_t)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}
void sa_str(const struct sockaddr_storage *ss, char *out) {
  char ip[INET6_ADDRSTRLEN] = "?"; const struct sockaddr_in6 *a6 = (const void *)ss;
  const struct sockaddr_in *a4 = (const void *)ss; int v6 = ss->ss_family == AF_INET6;
  inet_ntop(ss->ss_family, v6 ? (const void *)&a6->sin6_addr : &a4->sin_addr, ip, sizeof ip);
  sprintf(out, v6 ? "[%s]:%u" : "%s:%u", ip, ntohs(v6 ? a6->sin6_port : a4->sin_port));
}
static void set_timeout(int fd, int sec) {
  struct timeval tv = { sec, 0 };
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}
static void tramp(future *f, void *a) {
  job *j = a;
  if (j->o) j->w(f, j); else { rb_free(j->b); fut_unexpected(f, "bad handle"); }
  obj_unref(j->o); obj_unref(j->o2); free(j);
}
uint64_t job_spawn(void (*w)(future *, job *), uint64_t h, int type, int op, uint64_t a, RustBuffer b, obj *o2) {
  job *j = malloc(sizeof *j);
  *j = (job){ w, h_get(h, type), o2, op, a, b };
  return future_spawn(tramp, j);
}

/* ---- watchers: each firing runs on its own thread, in the order fired ---- */
static void watch_destroy(obj *o) {
  struct watch *w = (struct watch *)o;
  cb_release(w->vt, w->cb);
  pthread_mutex_destroy(&w->m); pthread_cond_destroy(&w->c); free(w);
}
struct watch *watch_new(struct watch **list, int vt, uint64_t cb) {
  struct watch *w = calloc(1, sizeof *w);
  obj_init(&w->o, T_WATCHHANDLE, watch_destroy);
  pthread_mutex_init(&w->m, NULL); pthread_cond_init(&w->c, NULL);
  w->vt = vt; w->cb = cb; w->active = 1; w->next = *list; *list = w;
  obj_ref(&w->o);  /* the list's reference; the caller's goes to Kotlin */
  return w;
}
void watch_list_free(struct watch *w) {
  for (struct watch *n; w; w = n) { n = w->next; obj_unref(&w->o); }
}
struct firing { struct watch *w; void *p; RustBuffer b; uint64_t tick; };
static void *fire_thr(void *a) {
  struct firing *x = a; struct watch *w = x->w; char **u = x->p; size_t n = 0;
  pthread_mutex_lock(&w->m);
  while (w->served != x->tick) pthread_cond_wait(&w->c, &w->m);
  int act = w->active;
  pthread_mutex_unlock(&w->m);
  if (w->vt == VT_HOME) while (u[n]) n++;
  if (!act) rb_free(x->b);
  else if (w->vt == VT_ADDR) cb_addr_change(w->cb, x->p);
  else if (w->vt == VT_HOME) cb_home_relay(w->cb, (const char **)u, n);
  else if (w->vt == VT_NET) cb_network_change(w->cb);
  else if (w->vt == VT_PATHCHANGE) cb_path_change(w->cb, x->b);
  else cb_path_event(w->cb, x->b);
  if (w->vt == VT_ADDR) obj_unref(x->p);
  if (w->vt == VT_HOME) { for (size_t i = 0; i < n; i++) free(u[i]); free(u); }
  pthread_mutex_lock(&w->m); w->served++; pthread_cond_broadcast(&w->c); pthread_mutex_unlock(&w->m);
  obj_unref(&w->o); free(x);
  return NULL;
}
void watch_fire(struct watch *w, void *p, RustBuffer b) {  /* p: EndpointAddr (VT_ADDR) or urls (VT_HOME) */
  struct firing *x = malloc(sizeof *x); pthread_t t;
  x->w = (struct watch *)obj_ref(&w->o); x->p = p; x->b = b;
  pthread_mutex_lock(&w->m); x->tick = w->tick++; pthread_mutex_unlock(&w->m);
  if (pthread_create(&t, NULL, fire_thr, x)) fire_thr(x); else pthread_detach(t);
}
OBJ_EXPORTS(watchhandle, T_WATCHHANDLE)
void FN(watchhandle_stop)(uint64_t h, RustCallStatus *s) {
  GET(w, watch, T_WATCHHANDLE, h, );
  pthread_mutex_lock(&w->m); w->active = 0; pthread_mutex_unlock(&w->m);
  obj_unref(&w->o);
}

/* ---- discovery folder: a file <id hex> holding "ip:port" ---- */
static void disc_path(char *out, size_t sz, const uint8_t *pk) {
  const char *d = getenv("IROH_STUB_DISCOVERY_DIR"), *t = getenv("TMPDIR"); char dir[400], hex[65];
  if (d && *d) snprintf(dir, sizeof dir, "%s", d);
  else snprintf(dir, sizeof dir, "%s/iroh-stub-discovery", t && *t ? t : "/tmp");
  mkdir(dir, 0777);
  hex_enc(pk, 32, hex);
  snprintf(out, sz, "%s/%s", dir, hex);
}
static int disc_lookup(const uint8_t *pk, char *out) {
  char p[512]; disc_path(p, sizeof p, pk);
  FILE *f = fopen(p, "r");
  int ok = f && fgets(out, 64, f);
  if (f) fclose(f);
  if (ok) out[strcspn(out, "\r\n")] = 0;
  return ok && *out ? 0 : -1;
}

/* ---- endpoint state ---- */
static char **home_urls(struct endpoint *e) {  /* NULL-terminated: the home relay, if any */
  size_t n = 0; char **u = e->relay_kind != RM_DISABLED ? relay_map_urls(e->relays, &n) : NULL;
  char **r = calloc(2, sizeof *r);
  if (n) r[0] = u[0];
  for (size_t i = 1; i < n; i++) free(u[i]);
  free(u);
  return r;
}
static struct endpoint_addr *ep_addr(struct endpoint *e) {  /* under e->m */
  char **v = malloc((e->n_ext + 1) * sizeof *v), **h = home_urls(e);
  v[0] = e->addr;
  memcpy(v + 1, e->ext, e->n_ext * sizeof *v);
  struct endpoint_addr *a = endpoint_addr_new(endpoint_id_new(e->key->pk), h[0], v, e->n_ext + 1);
  free(h[0]); free(h); free(v);
  return a;
}
static void fire_ep(struct endpoint *e, int home) {  /* under e->m: relays or addresses changed */
  for (struct watch *w = e->watches; w; w = w->next)
    if ((w->vt == VT_HOME) == home) watch_fire(w, home ? (void *)home_urls(e) : w->vt == VT_ADDR ? ep_addr(e) : NULL, NOBUF);
}
static int served(struct endpoint *e, const uint8_t *a, size_t n, uint64_t *handler) {  /* under e->m */
  for (size_t i = 0; i < e->n_protos; i++)
    if (e->protos[i].len == n && !memcmp(e->protos[i].alpn, a, n)) { *handler = e->protos[i].creator; return 1; }
  for (size_t i = 0; i < e->n_alpns; i++) if (e->alpn_lens[i] == n && !memcmp(e->alpns[i], a, n)) return 1;
  return 0;
}
static void free_alpns(struct endpoint *e) {
  for (size_t i = 0; i < e->n_alpns; i++) free(e->alpns[i]);
  free(e->alpns); free(e->alpn_lens);
}
static void ep_destroy(obj *o) {
  struct endpoint *e = (struct endpoint *)o;
  if (e->lfd >= 0) close(e->lfd);
  for (size_t i = 0; i < e->n_protos; i++) { free(e->protos[i].alpn); cb_release(VT_HANDLER, e->protos[i].creator); }
  for (size_t i = 0; i < e->n_ext; i++) free(e->ext[i]);
  free_alpns(e); free(e->protos); free(e->ext);
  obj_unref((obj *)e->key); obj_unref((obj *)e->relays); watch_list_free(e->watches);
  pthread_mutex_destroy(&e->m); pthread_cond_destroy(&e->c); free(e);
}

/* ---- Incoming / Accepting / Connecting: a handshake waiting for its last byte ---- */
static void pend_destroy(obj *o) {
  struct pend *p = (struct pend *)o;
  if (p->fd >= 0) close(p->fd);
  free(p->alpn); obj_unref(&p->ep->o); free(p);
}
static struct pend *pend_new(struct endpoint *e, int type, int fd, const uint8_t *pk, const uint8_t *alpn,
                             size_t n, const char *ra) {
  struct pend *p = calloc(1, sizeof *p);
  obj_init(&p->o, type, pend_destroy);
  p->ep = (struct endpoint *)obj_ref(&e->o); p->fd = fd; memcpy(p->pk, pk, 32);
  p->alpn = malloc(n + 1); memcpy(p->alpn, alpn, n); p->alen = n;
  snprintf(p->raddr, sizeof p->raddr, "%s", ra);
  return p;
}
static int pend_take(struct pend *p) {
  pthread_mutex_lock(&p->ep->m); int fd = p->fd; p->fd = -1; pthread_mutex_unlock(&p->ep->m);
  return fd;
}
static void queue_in(struct endpoint *e, struct pend *p) {  /* under e->m; takes the reference */
  struct pend **pp = &e->inq;
  while (*pp) pp = &(*pp)->next;
  *pp = p; p->next = NULL;
  pthread_cond_broadcast(&e->c);
}
/* the status byte: the listener says yes (Accepting) or the dialer hears the answer (Connecting) */
static struct conn *pend_finish(struct pend *p, ierr *er) {
  int fd = pend_take(p), srv = p->o.type == T_ACCEPTING; uint8_t st = 0;
  if (fd < 0) { err_set(er, K_CLOSED, "handshake already finished"); return NULL; }
  if (io_all(fd, &st, 1, srv)) st = 9;
  if (st) {
    close(fd);
    if (st == 1) err_set(er, K_ALPN_REJECTED, "peer does not serve ALPN %.*s", (int)p->alen, (char *)p->alpn);
    else err_set(er, K_CONNECT, st == 3 ? "connection refused by peer" : st == 2 ? "peer rejected the handshake"
                                        : "connection closed during the handshake");
    return NULL;
  }
  uint8_t *a = malloc(p->alen + 1); memcpy(a, p->alpn, p->alen);
  struct conn *c = conn_new(p->ep, fd, srv ? SIDE_SERVER : SIDE_CLIENT, a, p->alen, p->pk, p->raddr);
  if (!c) err_set(er, K_CLOSED, "endpoint closed");
  return c;
}

struct pacc { uint64_t handler; struct conn *c; };
static void *proto_thr(void *a) {
  struct pacc *x = a;
  cb_protocol_accept(x->handler, h_of(&x->c->o));
  cb_release(VT_HANDLER, x->handler); free(x);
  return NULL;
}
/* listener side: nonce + own id out; dialer's id, ALPN and signature in; answer or queue */
static void hs_in(struct endpoint *e, int fd, const char *ra) {
  uint8_t hello[64], hd[34], sig[64], *m = NULL, st = 0; uint64_t handler = 0; struct conn *c = NULL;
  set_timeout(fd, 5);
  randombytes_buf(hello, 32); memcpy(hello + 32, e->key->pk, 32);
  if (io_all(fd, hello, 64, 1) || io_all(fd, hd, 34, 0)) goto drop;
  size_t n = hd[32] << 8 | hd[33];
  m = malloc(64 + n); memcpy(m, hello, 64);
  if (io_all(fd, m + 64, n, 0) || io_all(fd, sig, 64, 0)) goto drop;
  st = 2;
  if (crypto_sign_verify_detached(sig, m, 64 + n, hd)) goto drop;
  memmove(m, m + 64, n);
  pthread_mutex_lock(&e->m);
  st = e->closed ? 3 : served(e, m, n, &handler) ? 0 : 1;
  if (!st && handler) handler = cb_clone(VT_HANDLER, handler);
  else if (!st) { queue_in(e, pend_new(e, T_INCOMING, fd, hd, m, n, ra)); fd = -1; }
  pthread_mutex_unlock(&e->m);
  if (st || fd < 0) goto drop;
  set_timeout(fd, 0);
  if (!io_all(fd, &st, 1, 1)) { c = conn_new(e, fd, SIDE_SERVER, m, n, hd, ra); m = NULL; fd = -1; }
  if (!c) { cb_release(VT_HANDLER, handler); goto drop; }
  struct pacc *x = malloc(sizeof *x); pthread_t t;
  *x = (struct pacc){ handler, c };
  if (pthread_create(&t, NULL, proto_thr, x)) proto_thr(x); else pthread_detach(t);
drop:
  if (st && fd >= 0) io_all(fd, &st, 1, 1);
  if (fd >= 0) close(fd);
  free(m);
}
static void *acceptor(void *a) {
  struct endpoint *e = a;
  for (;;) {
    struct sockaddr_storage ss; socklen_t sl = sizeof ss; char ra[64];
    int fd = accept(e->lfd, (struct sockaddr *)&ss, &sl);
    if (fd >= 0) { sa_str(&ss, ra); hs_in(e, fd, ra); continue; }
    if (e->closed) break;
    if (errno != EINTR && errno != ECONNABORTED) usleep(10000);
  }
  return NULL;
}
static int loopback(const struct sockaddr_storage *ss) {
  const struct sockaddr_in6 *a6 = (const void *)ss; uint32_t ip = ntohl(((const struct sockaddr_in *)ss)->sin_addr.s_addr);
  if (ss->ss_family == AF_INET6) return IN6_IS_ADDR_LOOPBACK(&a6->sin6_addr) || IN6_IS_ADDR_UNSPECIFIED(&a6->sin6_addr);
  return ip >> 24 == 127 || ip == 0;
}
/* dialer side: find an address, connect, check the listener's id, prove ours */
static struct pend *dial(struct endpoint *e, struct endpoint_addr *a, RustBuffer ab, ierr *er) {
  size_t n, na = a->n_addrs; uint8_t *alpn = rb_take_bytes(ab, &n), hello[64], hd[34], *m = NULL;
  char disc[64], ra[64], hex[65], **addrs = a->addrs, *one = disc; int fd = -1;
  struct pend *p = NULL;
  if (!alpn || n > 0xffff) { err_set(er, K_INVALID_ARGUMENT, "bad ALPN"); goto out; }
  if (e->closed) { err_set(er, K_CLOSED, "endpoint closed"); goto out; }
  if (!na) {
    hex_enc(a->id->pk, 32, hex);
    if (!e->discovery || disc_lookup(a->id->pk, disc)) { err_set(er, K_NOT_FOUND, "no address known for endpoint %.10s", hex); goto out; }
    addrs = &one; na = 1;
  }
  for (size_t i = 0; i < na && fd < 0; i++) {
    struct sockaddr_storage ss; socklen_t sl;
    if (addr_parse(addrs[i], &ss, &sl) || !loopback(&ss)) continue;
    fd = socket(ss.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *)&ss, sl)) { close(fd); fd = -1; }
    if (fd >= 0) sa_str(&ss, ra);
  }
  if (fd < 0) { err_set(er, K_CONNECT, "could not connect to %s", addrs[0]); goto out; }
  set_timeout(fd, 5);
  if (io_all(fd, hello, 64, 0)) { err_set(er, K_CONNECT, "no handshake from %s", ra); goto out; }
  if (memcmp(hello + 32, a->id->pk, 32)) { err_set(er, K_CONNECT, "%s is not the endpoint dialed", ra); goto out; }
  m = malloc(64 + n + 64);  /* signed: nonce || listener id || alpn; the signature follows */
  memcpy(m, hello, 64); memcpy(m + 64, alpn, n);
  crypto_sign_detached(m + 64 + n, NULL, m, 64 + n, e->key->sk);
  memcpy(hd, e->key->pk, 32); hd[32] = n >> 8; hd[33] = n;
  if (io_all(fd, hd, 34, 1) || io_all(fd, m + 64, n + 64, 1)) { err_set(er, K_CONNECT, "handshake with %s failed", ra); goto out; }
  set_timeout(fd, 0);
  p = pend_new(e, T_CONNECTING, fd, a->id->pk, alpn, n, ra); fd = -1;
out:
  if (fd >= 0) close(fd);
  free(alpn); free(m);
  return p;
}

/* ---- bind and close ---- */
static void ep_close(struct endpoint *e) {
  pthread_mutex_lock(&e->m);
  int was = e->closed;
  e->closed = 1; pthread_cond_broadcast(&e->c);
  pthread_mutex_unlock(&e->m);
  if (was) return;
  for (size_t i = 0; i < e->n_protos; i++) {
    uint64_t h = e->protos[i].creator; e->protos[i].creator = 0;
    if (h) { cb_protocol_shutdown(h); cb_release(VT_HANDLER, h); }
  }
  if (e->lfd >= 0) shutdown(e->lfd, SHUT_RDWR);
  if (e->started) pthread_join(e->thr, NULL);
  pthread_mutex_lock(&e->m);
  for (struct conn *c = e->conns; c; c = c->next) { conn_close(c, 0, "endpoint closed", 15); shutdown(c->fd, SHUT_RDWR); }
  while (e->nlive) pthread_cond_wait(&e->c, &e->m);
  struct pend *q = e->inq; e->inq = NULL;
  pthread_mutex_unlock(&e->m);
  for (struct pend *n; q; q = n) {
    int fd = pend_take(q); uint8_t st = 3;
    if (fd >= 0) { io_all(fd, &st, 1, 1); close(fd); }
    n = q->next; obj_unref(&q->o);
  }
  if (e->disc[0]) unlink(e->disc);
  if (e->started) obj_unref(&e->o);  /* the accept thread's reference */
}
void net_bind(future *f, struct endpoint_config *cfg) {
  struct endpoint *e = calloc(1, sizeof *e); ierr er = {0}; int one = 1;
  struct sockaddr_storage ss = {0}; socklen_t sl = sizeof(struct sockaddr_in);
  struct sockaddr_in *a4 = (struct sockaddr_in *)&ss;
  obj_init(&e->o, T_ENDPOINT, ep_destroy);
  pthread_mutex_init(&e->m, NULL); pthread_cond_init(&e->c, NULL);
  e->key = cfg->has_seed ? secret_key_from_seed(cfg->seed) : secret_key_generate();
  e->alpns = cfg->alpns; e->alpn_lens = cfg->alpn_lens; e->n_alpns = cfg->n_alpns;
  cfg->alpns = NULL; cfg->alpn_lens = NULL; cfg->n_alpns = 0;
  e->relay_kind = cfg->relay_kind; e->relays = cfg->relays ? relay_map_copy(cfg->relays) : relay_map_new();
  e->discovery = cfg->discovery;
  a4->sin_family = AF_INET; a4->sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  if (cfg->bind_addr && addr_parse(cfg->bind_addr, &ss, &sl)) err_set(&er, K_INVALID_ARGUMENT, "bad bind address %s", cfg->bind_addr);
  else if ((e->lfd = socket(ss.ss_family, SOCK_STREAM | SOCK_CLOEXEC, 0)) < 0
      || setsockopt(e->lfd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) || bind(e->lfd, (struct sockaddr *)&ss, sl)
      || listen(e->lfd, 64) || getsockname(e->lfd, (struct sockaddr *)&ss, &(socklen_t){ sizeof ss }))
    err_set(&er, K_IO, "cannot bind %s: %s", cfg->bind_addr ? cfg->bind_addr : "127.0.0.1:0", strerror(errno));
  else sa_str(&ss, e->addr);
  e->protos = calloc(cfg->n_protocols + 1, sizeof *e->protos);
  for (size_t i = 0; i < cfg->n_protocols && !er.kind; i++) {  /* .creator of e->protos holds the handler */
    struct proto *p = &e->protos[e->n_protos++];
    *p = cfg->protocols[i]; cfg->protocols[i].alpn = NULL; p->creator = 0;
    if (cb_protocol_create(cfg->protocols[i].creator, h_of(obj_ref(&e->o)), &p->creator))
      err_set(&er, K_INTERNAL, "protocol creator failed");
  }
  endpoint_config_free(cfg);
  if (!er.kind && e->discovery) {
    char tmp[520]; disc_path(e->disc, sizeof e->disc, e->key->pk);
    snprintf(tmp, sizeof tmp, "%s.tmp", e->disc);
    FILE *fp = fopen(tmp, "w");
    if (!fp || fprintf(fp, "%s\n", e->addr) < 0 || fclose(fp) || rename(tmp, e->disc)) e->disc[0] = 0;
  }
  if (!er.kind && !pthread_create(&e->thr, NULL, acceptor, obj_ref(&e->o))) e->started = 1;
  else if (!er.kind) { obj_unref(&e->o); err_set(&er, K_INTERNAL, "cannot start a thread"); }
  if (!er.kind) { fut_u64(f, h_of(&e->o)); return; }
  ep_close(e); obj_unref(&e->o);
  fut_err(f, &er);
}

/* ---- Endpoint methods ---- */
OBJ_EXPORTS(endpoint, T_ENDPOINT)
enum { E_CLOSE, E_ACCEPT, E_CONNECT, E_PENDING, E_ADD, E_REMOVE, E_INSERT_RELAY, E_REMOVE_RELAY, E_ONLINE, E_REMOTE };
static void ep_op(future *f, job *j) {
  struct endpoint *e = (struct endpoint *)j->o; ierr er = {0}; wbuf w = {0}; int op = j->op, r = 1; size_t i;
  if (op == E_CLOSE) ep_close(e);
  if (op == E_ACCEPT) {
    pthread_mutex_lock(&e->m);
    while (!e->inq && !e->closed) pthread_cond_wait(&e->c, &e->m);
    struct pend *p = e->closed ? NULL : e->inq;
    if (p) e->inq = p->next;
    pthread_mutex_unlock(&e->m);
    w_i8(&w, p != NULL); if (p) w_i64(&w, h_of(&p->o));
  }
  if (op == E_CONNECT || op == E_PENDING) {
    struct pend *p = j->o2 ? dial(e, (struct endpoint_addr *)j->o2, j->b, &er) : NULL;
    struct conn *c = p && op == E_CONNECT ? pend_finish(p, &er) : NULL;
    if (!j->o2) { rb_free(j->b); err_set(&er, K_INVALID_ARGUMENT, "bad address handle"); }
    if (!er.kind) { fut_u64(f, h_of(c ? &c->o : &p->o)); if (c) obj_unref(&p->o); return; }
    if (p) obj_unref(&p->o);
  }
  if (op == E_ADD || op == E_REMOVE) {
    char *a = rb_take_str(j->b);
    if (addr_parse(a, NULL, NULL)) err_set(&er, K_INVALID_ARGUMENT, "bad socket address %s", a);
    pthread_mutex_lock(&e->m);
    for (i = 0; i < e->n_ext && strcmp(e->ext[i], a); i++) ;
    r = !er.kind && i < e->n_ext;
    if (op == E_REMOVE && r) { free(e->ext[i]); e->ext[i] = e->ext[--e->n_ext]; }
    if (op == E_ADD && !r && !er.kind) { e->ext = realloc(e->ext, (e->n_ext + 1) * sizeof *e->ext); e->ext[e->n_ext++] = a; a = NULL; }
    if (!er.kind && r == (op == E_REMOVE)) fire_ep(e, 0);
    pthread_mutex_unlock(&e->m);
    free(a);
  }
  if (op == E_INSERT_RELAY) {
    struct relay_cfg rc; rbuf rd = rbuf_of(j->b);
    if (relay_cfg_read(&rd, &rc) || !relay_url_ok(rc.url)) err_set(&er, K_INVALID_ARGUMENT, "bad relay config");
    else relay_map_insert(e->relays, &rc);
    relay_cfg_free(&rc); rb_free(j->b);
  }
  if (op == E_REMOVE_RELAY) { char *u = rb_take_str(j->b); r = relay_map_remove(e->relays, u); free(u); }
  if ((op == E_INSERT_RELAY || op == E_REMOVE_RELAY) && r && !er.kind) {
    pthread_mutex_lock(&e->m); fire_ep(e, 1); pthread_mutex_unlock(&e->m);
  }
  if (op == E_REMOTE) {  /* what the discovery folder knows */
    struct endpoint_id *id = (struct endpoint_id *)j->o2; char a[64], *v = a;
    int ok = id && e->discovery && !disc_lookup(id->pk, a);
    w_i8(&w, ok);
    if (ok) w_i64(&w, h_of(&endpoint_addr_new((struct endpoint_id *)obj_ref(&id->o), NULL, &v, 1)->o));
  }
  if (er.kind) { fut_err(f, &er); rb_free(wbuf_finish(&w)); }
  else if (op == E_ACCEPT || op == E_REMOTE) fut_buf(f, wbuf_finish(&w));
  else if (op == E_REMOVE || op == E_REMOVE_RELAY) fut_i8(f, r);
  else fut_void(f);
}
#define EOP(name, op) uint64_t FN(endpoint_##name)(uint64_t h) { return SPAWN(ep_op, h, T_ENDPOINT, op); }
#define EOPB(name, op) uint64_t FN(endpoint_##name)(uint64_t h, RustBuffer b) { return job_spawn(ep_op, h, T_ENDPOINT, op, 0, b, NULL); }
EOP(close, E_CLOSE) EOP(accept_next, E_ACCEPT) EOP(online, E_ONLINE)
EOPB(add_external_addr, E_ADD) EOPB(remove_external_addr, E_REMOVE)
EOPB(insert_relay, E_INSERT_RELAY) EOPB(remove_relay, E_REMOVE_RELAY)
uint64_t FN(endpoint_connect)(uint64_t h, uint64_t addr, RustBuffer alpn) {
  return job_spawn(ep_op, h, T_ENDPOINT, E_CONNECT, 0, alpn, h_get(addr, T_ENDPOINTADDR));
}
uint64_t FN(endpoint_connect_pending)(uint64_t h, uint64_t addr, RustBuffer alpn) {
  return job_spawn(ep_op, h, T_ENDPOINT, E_PENDING, 0, alpn, h_get(addr, T_ENDPOINTADDR));
}
uint64_t FN(endpoint_remote_addr)(uint64_t h, uint64_t id) {
  return job_spawn(ep_op, h, T_ENDPOINT, E_REMOTE, 0, NOBUF, h_get(id, T_ENDPOINTID));
}
enum { EG_ADDR, EG_ID, EG_KEY, EG_CLOSED };
static uint64_t ep_get(uint64_t h, RustCallStatus *s, int what) {
  GET(e, endpoint, T_ENDPOINT, h, 0);
  pthread_mutex_lock(&e->m);
  uint64_t r = what == EG_ADDR ? h_of(&ep_addr(e)->o) : what == EG_ID ? h_of(&endpoint_id_new(e->key->pk)->o)
             : what == EG_KEY ? h_of(obj_ref(&e->key->o)) : (uint64_t)e->closed;
  pthread_mutex_unlock(&e->m);
  obj_unref(&e->o); return r;
}
uint64_t FN(endpoint_addr)(uint64_t h, RustCallStatus *s) { return ep_get(h, s, EG_ADDR); }
uint64_t FN(endpoint_id)(uint64_t h, RustCallStatus *s) { return ep_get(h, s, EG_ID); }
uint64_t FN(endpoint_secret_key)(uint64_t h, RustCallStatus *s) { return ep_get(h, s, EG_KEY); }
int8_t FN(endpoint_is_closed)(uint64_t h, RustCallStatus *s) { return (int8_t)ep_get(h, s, EG_CLOSED); }
RustBuffer FN(endpoint_bound_sockets)(uint64_t h, RustCallStatus *s) {
  GET(e, endpoint, T_ENDPOINT, h, NOBUF);
  wbuf w = {0}; w_i32(&w, 1); w_str(&w, e->addr);
  obj_unref(&e->o); return wbuf_finish(&w);
}
void FN(endpoint_set_alpns)(uint64_t h, RustBuffer b, RustCallStatus *s) {
  GET(e, endpoint, T_ENDPOINT, h, );
  rbuf r = rbuf_of(b); size_t n = r_i32(&r);
  if (r.bad || n > 1024) r.bad = 1, n = 0;
  uint8_t **v = calloc(n + 1, sizeof *v); size_t *l = calloc(n + 1, sizeof *l);
  for (size_t i = 0; i < n && !r.bad; i++) v[i] = r_bytes(&r, &l[i]);
  rb_free(b);
  pthread_mutex_lock(&e->m);
  if (!r.bad) { free_alpns(e); e->alpns = v; e->alpn_lens = l; e->n_alpns = n; }
  pthread_mutex_unlock(&e->m);
  if (r.bad) {
    SERR(s, K_INVALID_ARGUMENT, "bad ALPN list");
    for (size_t i = 0; i < n; i++) free(v[i]);
    free(v); free(l);
  }
  obj_unref(&e->o);
}
RustBuffer FN(endpoint_stats)(uint64_t h, RustCallStatus *s) {
  static const char *names[ST_N][2] = {
    { "connections_opened", "connections this endpoint dialed" },
    { "connections_accepted", "connections this endpoint accepted" },
    { "bytes_sent", "bytes written to connections" }, { "bytes_received", "bytes read from connections" },
    { "datagrams_sent", "datagrams sent" }, { "datagrams_received", "datagrams received" } };
  GET(e, endpoint, T_ENDPOINT, h, NOBUF);
  wbuf w = {0}; w_i32(&w, ST_N);
  for (int i = 0; i < ST_N; i++) { w_str(&w, names[i][0]); w_i32(&w, (uint32_t)e->st[i]); w_str(&w, names[i][1]); }
  obj_unref(&e->o); return wbuf_finish(&w);
}
static uint64_t watch_ep(uint64_t h, uint64_t cb, int vt, RustCallStatus *s) {
  struct endpoint *e = (struct endpoint *)h_get(h, T_ENDPOINT);
  if (!e) { cb_release(vt, cb); status_set_unexpected(s, "bad handle"); return 0; }
  pthread_mutex_lock(&e->m);
  struct watch *w = watch_new(&e->watches, vt, cb);
  if (vt == VT_HOME) watch_fire(w, home_urls(e), NOBUF);
  pthread_mutex_unlock(&e->m);
  obj_unref(&e->o);
  return h_of(&w->o);
}
uint64_t FN(endpoint_watch_addr)(uint64_t h, uint64_t cb, RustCallStatus *s) { return watch_ep(h, cb, VT_ADDR, s); }
uint64_t FN(endpoint_watch_home_relay)(uint64_t h, uint64_t cb, RustCallStatus *s) { return watch_ep(h, cb, VT_HOME, s); }
uint64_t FN(endpoint_watch_network_change)(uint64_t h, uint64_t cb, RustCallStatus *s) { return watch_ep(h, cb, VT_NET, s); }

/* ---- Incoming, Accepting, Connecting ---- */
OBJ_EXPORTS(incoming, T_INCOMING)
OBJ_EXPORTS(accepting, T_ACCEPTING)
OBJ_EXPORTS(connecting, T_CONNECTING)
enum { I_ACCEPT, I_IGNORE, I_REFUSE, I_RETRY, I_LOCAL, I_REMOTE, I_VALID, I_ALPN, I_CONNECT };
static void pend_op(future *f, job *j) {
  struct pend *p = (struct pend *)j->o; struct endpoint *e = p->ep; wbuf w = {0}; ierr er = {0};
  int fd = j->op <= I_REFUSE ? pend_take(p) : -1; uint8_t st = 3; struct conn *c;
  switch (j->op) {
  case I_ACCEPT:
    w_i8(&w, fd >= 0);
    if (fd >= 0) w_i64(&w, h_of(&pend_new(e, T_ACCEPTING, fd, p->pk, p->alpn, p->alen, p->raddr)->o));
    break;
  case I_IGNORE: case I_REFUSE:
    if (fd >= 0 && j->op == I_REFUSE) io_all(fd, &st, 1, 1);
    if (fd >= 0) close(fd);
    fut_void(f); return;
  case I_RETRY:  /* accept it later: back to the end of the queue */
    pthread_mutex_lock(&e->m);
    if (p->fd < 0 || e->closed) err_set(&er, K_CLOSED, "incoming connection already handled");
    else queue_in(e, (struct pend *)obj_ref(&p->o));
    pthread_mutex_unlock(&e->m);
    if (er.kind) fut_err(f, &er); else fut_void(f);
    return;
  case I_LOCAL: w_i32(&w, 1); w_opt_str(&w, e->addr); break;
  case I_REMOTE: w_i32(&w, 1); w_str(&w, p->raddr); break;
  case I_VALID: fut_i8(f, 1); return;  /* the dialer's signature was verified before queueing */
  case I_ALPN: fut_buf(f, rb_bytes(p->alpn, p->alen)); return;
  case I_CONNECT:
    if ((c = pend_finish(p, &er))) fut_u64(f, h_of(&c->o)); else fut_err(f, &er);
    return;
  }
  fut_buf(f, wbuf_finish(&w));
}
#define PEND_FN(ty, name, T, op) uint64_t FN(ty##_##name)(uint64_t h) { return SPAWN(pend_op, h, T, op); }
PEND_FN(incoming, accept, T_INCOMING, I_ACCEPT) PEND_FN(incoming, ignore, T_INCOMING, I_IGNORE)
PEND_FN(incoming, refuse, T_INCOMING, I_REFUSE) PEND_FN(incoming, retry, T_INCOMING, I_RETRY)
PEND_FN(incoming, local_addr, T_INCOMING, I_LOCAL) PEND_FN(incoming, remote_addr, T_INCOMING, I_REMOTE)
PEND_FN(incoming, remote_addr_validated, T_INCOMING, I_VALID)
PEND_FN(accepting, alpn, T_ACCEPTING, I_ALPN) PEND_FN(accepting, connect, T_ACCEPTING, I_CONNECT)
PEND_FN(connecting, alpn, T_CONNECTING, I_ALPN) PEND_FN(connecting, connect, T_CONNECTING, I_CONNECT)
uint64_t FN(connecting_remote_id)(uint64_t h, RustCallStatus *s) {
  GET(p, pend, T_CONNECTING, h, 0);
  uint64_t r = h_of(&endpoint_id_new(p->pk)->o); obj_unref(&p->o); return r;
}

/* ---- ServicesClient: keeps its name; works while the endpoint is open ---- */
struct svc { obj o; struct endpoint *e; char *name; };
static void svc_destroy(obj *o) { struct svc *c = (struct svc *)o; obj_unref(&c->e->o); free(c->name); free(c); }
OBJ_EXPORTS(servicesclient, T_SERVICESCLIENT)
static char *r_opt_str(rbuf *r) { return r_i8(r) ? r_str(r) : NULL; }
static void svc_create(future *f, job *j) {  /* ServicesOptions: only the name is kept */
  struct endpoint *e = (struct endpoint *)j->o; rbuf r = rbuf_of(j->b); char *name;
  free(r_opt_str(&r));
  if (r_i8(&r)) r_i8(&r);
  free(r_opt_str(&r)); name = r_opt_str(&r);
  if (r_i8(&r)) r_i64(&r);
  rb_free(j->b);
  if (r.bad || e->closed) { free(name); FERR(f, r.bad ? K_INVALID_ARGUMENT : K_CLOSED, r.bad ? "bad services options" : "endpoint closed"); return; }
  struct svc *c = calloc(1, sizeof *c);
  obj_init(&c->o, T_SERVICESCLIENT, svc_destroy);
  c->e = (struct endpoint *)obj_ref(&e->o); c->name = name;
  fut_u64(f, h_of(&c->o));
}
uint64_t uniffi_iroh_ffi_fn_constructor_servicesclient_create(uint64_t ep, RustBuffer opts) {
  return job_spawn(svc_create, ep, T_ENDPOINT, 0, 0, opts, NULL);
}
enum { V_NAME, V_SET_NAME, V_PING, V_DIAG };
static void svc_op(future *f, job *j) {
  struct svc *c = (struct svc *)j->o; struct endpoint *e = c->e; wbuf w = {0}; char hex[65];
  char *nm = j->op == V_SET_NAME ? rb_take_str(j->b) : NULL;
  pthread_mutex_lock(&e->m);
  if (j->op == V_NAME) w_opt_str(&w, c->name);
  if (j->op == V_SET_NAME) { free(c->name); c->name = nm; }
  if (j->op == V_DIAG) {  /* DiagnosticsSummary */
    hex_enc(e->key->pk, 32, hex);
    w_str(&w, hex); w_i32(&w, e->n_ext + 1); w_str(&w, e->addr);
    for (size_t i = 0; i < e->n_ext; i++) w_str(&w, e->ext[i]);
    w_str(&w, VERSION); w_str(&w, VERSION "-services"); w_i8(&w, 0); w_i8(&w, 0); w_i8(&w, 0); w_i8(&w, 0);
  }
  int closed = e->closed;
  pthread_mutex_unlock(&e->m);
  RustBuffer b = wbuf_finish(&w);
  if (closed && j->op >= V_PING) { rb_free(b); FERR(f, K_CLOSED, "endpoint closed"); }
  else if (j->op == V_SET_NAME || j->op == V_PING) { rb_free(b); fut_void(f); }
  else fut_buf(f, b);
}
#define SVC_FN(name, op) uint64_t FN(servicesclient_##name)(uint64_t h) { return SPAWN(svc_op, h, T_SERVICESCLIENT, op); }
SVC_FN(name, V_NAME) SVC_FN(ping, V_PING) SVC_FN(push_metrics, V_PING)
uint64_t FN(servicesclient_set_name)(uint64_t h, RustBuffer n) { return job_spawn(svc_op, h, T_SERVICESCLIENT, V_SET_NAME, 0, n, NULL); }
uint64_t FN(servicesclient_submit_network_diagnostics)(uint64_t h, int8_t send) {
  (void)send; return SPAWN(svc_op, h, T_SERVICESCLIENT, V_DIAG);
}
