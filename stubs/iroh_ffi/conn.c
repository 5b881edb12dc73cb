/* Stand-in for the native iroh_ffi library: connections, streams and datagrams, frames over one loopback TCP socket. */
#include "net.h"
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <errno.h>
#include <poll.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <linux/sockios.h>
#include <netinet/in.h>
#include <netinet/tcp.h>

static _Atomic uint64_t g_stable;
#define NOBUF ((RustBuffer){0})
#define CLOSED_ERR(e, c) err_set(e, K_CLOSED, "connection closed: %s", (c)->reason)

static int send_frame(struct conn *c, int type, uint64_t sid, uint64_t val, const void *p, size_t n) {
  uint8_t h[21]; h[0] = type;
  for (int i = 0; i < 8; i++) { h[1 + i] = sid >> (56 - 8 * i); h[9 + i] = val >> (56 - 8 * i); }
  for (int i = 0; i < 4; i++) h[17 + i] = (uint64_t)n >> (24 - 8 * i);
  pthread_mutex_lock(&c->wm);
  int r = io_all(c->fd, h, 21, 1) || (n && io_all(c->fd, (void *)p, n, 1));
  pthread_mutex_unlock(&c->wm);
  if (!r) { c->tx++; c->txb += 21 + n; c->ep->st[ST_TX] += 21 + n; }
  return r;
}

static struct stream *stream_add(struct conn *c, uint64_t id, int bi, int local) {
  struct stream *s = calloc(1, sizeof *s), **pp = &c->streams;
  while (*pp) pp = &(*pp)->next;
  *pp = s; s->id = id; s->bi = bi; s->local = local;
  return s;
}

/* PathStatsRecord from the counters; cwnd from the kernel's TCP state */
static void w_pstats(wbuf *w, struct conn *c) {
  struct tcp_info ti; socklen_t l = sizeof ti; uint64_t cwnd = 0;
  if (!getsockopt(c->fd, IPPROTO_TCP, TCP_INFO, &ti, &l)) cwnd = (uint64_t)ti.tcpi_snd_cwnd * ti.tcpi_snd_mss;
  uint64_t v[9] = { c->rtt_us / 1000, c->tx, c->txb, c->rx, c->rxb, cwnd, 0, 0, 0 };
  for (int i = 0; i < 9; i++) w_i64(w, v[i]);
  w_i32(w, MAX_DGRAM);
}
static RustBuffer paths_buf(struct conn *c) {  /* the one path while the connection lives */
  wbuf w = {0};
  w_i32(&w, !c->ended);
  if (!c->ended) {
    w_str(&w, "0"); w_i8(&w, 1); w_str(&w, c->raddr); w_i8(&w, 1); w_i8(&w, 0);
    w_i64(&w, c->rtt_us / 1000); w_pstats(&w, c);
  }
  return wbuf_finish(&w);
}
static RustBuffer pev_buf(struct conn *c, int tag) {  /* PathEvent: 1 Opened, 2 Closed, 3 Selected */
  wbuf w = {0};
  w_i32(&w, tag); w_str(&w, "0"); w_str(&w, c->raddr); w_str(&w, c->laddr);
  if (tag == 2) w_pstats(&w, c);
  return wbuf_finish(&w);
}

/* one per connection: pings every second of silence, files frames into streams and queues */
static void *reader(void *a) {
  struct conn *c = a; uint8_t h[21];
  send_frame(c, F_PING, 0, now_us(), NULL, 0);
  for (;;) {
    struct pollfd pf = { c->fd, POLLIN, 0 };
    int r = poll(&pf, 1, 1000);
    if (r < 0 && errno == EINTR) continue;
    if (r == 0) { if (!c->closed) send_frame(c, F_PING, 0, now_us(), NULL, 0); continue; }
    if (r < 0 || io_all(c->fd, h, 21, 0)) break;
    uint64_t sid = 0, val = 0; uint32_t n = 0;
    for (int i = 0; i < 8; i++) { sid = sid << 8 | h[1 + i]; val = val << 8 | h[9 + i]; }
    for (int i = 0; i < 4; i++) n = n << 8 | h[17 + i];
    uint8_t *p = n <= (1u << 26) ? malloc(n + 1) : NULL;
    if (!p || io_all(c->fd, p, n, 0)) { free(p); break; }
    p[n] = 0; c->rx++; c->rxb += 21 + n; c->ep->st[ST_RX] += 21 + n;
    if (h[0] == F_PING) { send_frame(c, F_PONG, 0, val, NULL, 0); free(p); continue; }
    pthread_mutex_lock(&c->m);
    struct stream *s = c->streams;
    while (s && s->id != sid) s = s->next;
    if (h[0] == F_OPEN && !s) stream_add(c, sid, (int)val, 0);
    if (h[0] == F_DATA && s && !s->stopped) {
      if (s->len + n > s->cap && s->off) { memmove(s->buf, s->buf + s->off, s->len -= s->off); s->off = 0; }
      if (s->len + n > s->cap) s->buf = realloc(s->buf, s->cap = (s->len + n) * 2);
      memcpy(s->buf + s->len, p, n); s->len += n;
    }
    if (h[0] == F_FIN && s) s->fin = 1;
    if (h[0] == F_RESET && s) s->rst = 1, s->rcode = val;
    if (h[0] == F_STOP && s) s->pstop = 1, s->scode = val;
    if (h[0] == F_DONE && s) s->pdone = 1;
    if (h[0] == F_DGRAM) {
      struct dgram *d = malloc(sizeof *d + n);
      d->next = NULL; d->len = n; memcpy(d->d, p, n);
      *c->dqt = d; c->dqt = &d->next; c->ep->st[ST_DGRX]++;
    }
    if (h[0] == F_PONG) c->rtt_us = now_us() - val, c->has_rtt = 1;
    if (h[0] == F_CLOSE && !c->closed) { c->closed = 1; c->reason = xstrdup((char *)p); }
    pthread_cond_broadcast(&c->c);
    pthread_mutex_unlock(&c->m);
    free(p);
    if (h[0] == F_CLOSE) break;
  }
  pthread_mutex_lock(&c->m);
  if (!c->closed) { c->closed = 1; c->reason = xstrdup("connection lost"); }
  c->ended = 1;
  pthread_cond_broadcast(&c->c);
  for (struct watch *w = c->watches; w; w = w->next)
    watch_fire(w, NULL, w->vt == VT_PATHEVENT ? pev_buf(c, 2) : paths_buf(c));
  pthread_mutex_unlock(&c->m);
  shutdown(c->fd, SHUT_RDWR);
  struct endpoint *e = c->ep;
  pthread_mutex_lock(&e->m); e->nlive--; pthread_cond_broadcast(&e->c); pthread_mutex_unlock(&e->m);
  obj_unref(&c->o);
  return NULL;
}

static void conn_destroy(obj *o) {
  struct conn *c = (struct conn *)o; struct endpoint *e = c->ep;
  pthread_mutex_lock(&e->m);
  for (struct conn **pp = &e->conns; *pp; pp = &(*pp)->next) if (*pp == c) { *pp = c->next; break; }
  pthread_mutex_unlock(&e->m);
  close(c->fd);
  for (struct stream *s = c->streams, *n; s; s = n) { n = s->next; free(s->buf); free(s); }
  for (struct dgram *d = c->dq, *n; d; d = n) { n = d->next; free(d); }
  watch_list_free(c->watches);
  free(c->alpn); free(c->reason);
  pthread_mutex_destroy(&c->m); pthread_mutex_destroy(&c->wm); pthread_cond_destroy(&c->c);
  obj_unref(&e->o); free(c);
}

struct conn *conn_new(struct endpoint *e, int fd, int side, uint8_t *alpn, size_t alen,
                      const uint8_t *pk, const char *raddr) {
  struct conn *c = calloc(1, sizeof *c); int one = 1; pthread_t t;
  struct sockaddr_storage ss; socklen_t sl = sizeof ss;
  obj_init(&c->o, T_CONNECTION, conn_destroy);
  pthread_mutex_init(&c->m, NULL); pthread_mutex_init(&c->wm, NULL); pthread_cond_init(&c->c, NULL);
  c->fd = fd; c->side = side; c->alpn = alpn; c->alen = alen; memcpy(c->rpk, pk, 32);
  snprintf(c->raddr, sizeof c->raddr, "%s", raddr);
  if (!getsockname(fd, (struct sockaddr *)&ss, &sl)) sa_str(&ss, c->laddr);
  setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
  c->stable = ++g_stable; c->dqt = &c->dq; c->max_bi = c->max_uni = 100; c->rwin = 1 << 20;
  pthread_mutex_lock(&e->m);
  if (e->closed) { pthread_mutex_unlock(&e->m); free(alpn); close(fd); free(c); return NULL; }
  c->ep = (struct endpoint *)obj_ref(&e->o);
  c->next = e->conns; e->conns = c; e->nlive++;
  pthread_mutex_unlock(&e->m);
  e->st[side == SIDE_CLIENT ? ST_OPENED : ST_ACCEPTED]++;
  obj_ref(&c->o);  /* the reader's */
  if (pthread_create(&t, NULL, reader, c)) reader(c); else pthread_detach(t);
  return c;
}

void conn_close(struct conn *c, uint64_t code, const char *reason, size_t n) {
  pthread_mutex_lock(&c->m);
  int was = c->closed;
  if (!was) { c->closed = 1; c->reason = strndup(reason, n); pthread_cond_broadcast(&c->c); }
  pthread_mutex_unlock(&c->m);
  if (!was) { send_frame(c, F_CLOSE, 0, code, reason, n); shutdown(c->fd, SHUT_WR); }
}

/* ---- stream objects: SendStream and RecvStream share the connection's stream record ---- */
static void ss_destroy(obj *o) {
  struct sstream *x = (struct sstream *)o; struct conn *c = x->c; struct stream *s = x->s;
  pthread_mutex_lock(&c->m);
  int fin = o->type == T_SENDSTREAM && !s->sfin && !s->srst && !c->closed;  /* dropped: finish it */
  s->sfin |= fin;
  pthread_mutex_unlock(&c->m);
  if (fin) send_frame(c, F_FIN, s->id, 0, NULL, 0);
  obj_unref(&c->o); free(x);
}
static struct sstream *ss_new(struct conn *c, struct stream *s, int type) {
  struct sstream *x = calloc(1, sizeof *x);
  obj_init(&x->o, type, ss_destroy); x->c = (struct conn *)obj_ref(&c->o); x->s = s;
  return x;
}
static void bi_destroy(obj *o) {
  struct bistream *b = (struct bistream *)o;
  obj_unref(&b->snd->o); obj_unref(&b->rcv->o); free(b);
}
static uint64_t mk_stream(struct conn *c, struct stream *s) {
  if (!s->bi) return h_of(&ss_new(c, s, s->local ? T_SENDSTREAM : T_RECVSTREAM)->o);
  struct bistream *b = calloc(1, sizeof *b);
  obj_init(&b->o, T_BISTREAM, bi_destroy);
  b->snd = ss_new(c, s, T_SENDSTREAM); b->rcv = ss_new(c, s, T_RECVSTREAM);
  return h_of(&b->o);
}
OBJ_EXPORTS(sendstream, T_SENDSTREAM)
OBJ_EXPORTS(recvstream, T_RECVSTREAM)
OBJ_EXPORTS(bistream, T_BISTREAM)
OBJ_EXPORTS(connection, T_CONNECTION)
static uint64_t bi_part(uint64_t h, RustCallStatus *s, int snd) {
  GET(b, bistream, T_BISTREAM, h, 0);
  uint64_t r = h_of(obj_ref(snd ? &b->snd->o : &b->rcv->o)); obj_unref(&b->o); return r;
}
uint64_t FN(bistream_send)(uint64_t h, RustCallStatus *s) { return bi_part(h, s, 1); }
uint64_t FN(bistream_recv)(uint64_t h, RustCallStatus *s) { return bi_part(h, s, 0); }

/* ---- Connection: open (op 0) or accept (op 1) a stream; a: 1 bi, 0 uni ---- */
static void w_stream(future *f, job *j) {
  struct conn *c = (struct conn *)j->o; int bi = (int)j->a; struct stream *s = NULL; ierr e = {0};
  pthread_mutex_lock(&c->m);
  if (!j->op && !c->closed) s = stream_add(c, c->nsid[!bi]++ * 4 + (bi ? 0 : 2) + (c->side == SIDE_SERVER), bi, 1);
  while (j->op) {
    for (s = c->streams; s && (s->local || s->accepted || s->bi != bi); s = s->next) ;
    if (s || c->closed) break;
    pthread_cond_wait(&c->c, &c->m);
  }
  if (s) s->accepted = 1; else CLOSED_ERR(&e, c);
  pthread_mutex_unlock(&c->m);
  if (s && !j->op && send_frame(c, F_OPEN, s->id, bi, NULL, 0)) err_set(&e, K_CLOSED, "connection lost");
  if (e.kind) fut_err(f, &e); else fut_u64(f, mk_stream(c, s));
}
#define CSTREAM(name, op, bi) uint64_t FN(connection_##name)(uint64_t h) { return job_spawn(w_stream, h, T_CONNECTION, op, bi, NOBUF, NULL); }
CSTREAM(open_bi, 0, 1) CSTREAM(open_uni, 0, 0) CSTREAM(accept_bi, 1, 1) CSTREAM(accept_uni, 1, 0)

static RustBuffer id_str(struct stream *s) {
  char id[24]; snprintf(id, sizeof id, "%llu", (unsigned long long)s->id);
  return rb_str(id);
}

/* ---- SendStream ---- */
enum { S_WRITE, S_WRITE_ALL, S_FINISH, S_RESET, S_STOPPED, S_PRIO, S_SETPRIO, S_ID };
static void send_op(future *f, job *j) {
  struct sstream *x = (struct sstream *)j->o; struct conn *c = x->c; struct stream *s = x->s;
  size_t n = 0; uint8_t *p = NULL; ierr e = {0}; int op = j->op, type = F_DATA;
  if (op == S_WRITE || op == S_WRITE_ALL) p = rb_take_bytes(j->b, &n);
  pthread_mutex_lock(&c->m);
  if (op == S_SETPRIO) s->prio = (int32_t)j->a;
  while (op == S_STOPPED && !s->pstop && !s->pdone && !s->srst && !c->closed) pthread_cond_wait(&c->c, &c->m);
  if (op >= S_STOPPED) {  /* stopped: the peer's stop code, or none once done */
    int st = s->pstop, ok = st || s->pdone || s->srst; uint64_t code = s->scode; int32_t pr = s->prio;
    pthread_mutex_unlock(&c->m);
    if (op == S_PRIO) fut_i32(f, pr);
    else if (op == S_ID) fut_buf(f, id_str(s));
    else if (op == S_SETPRIO) fut_void(f);
    else if (!ok) { CLOSED_ERR(&e, c); fut_err(f, &e); }
    else { wbuf w = {0}; w_i8(&w, st); if (st) w_i64(&w, code); fut_buf(f, wbuf_finish(&w)); }
    return;
  }
  if (c->closed) CLOSED_ERR(&e, c);
  else if (!p && op <= S_WRITE_ALL) err_set(&e, K_INVALID_ARGUMENT, "bad buffer");
  else if (s->srst || (s->sfin && op != S_RESET)) err_set(&e, K_CLOSED, "stream already finished");
  else if (s->pstop && op != S_RESET) err_set(&e, K_CLOSED, "stream stopped by peer (code %llu)", (unsigned long long)s->scode);
  else if (op == S_FINISH) s->sfin = 1, type = F_FIN;
  else if (op == S_RESET) s->srst = 1, type = F_RESET;
  pthread_cond_broadcast(&c->c);
  pthread_mutex_unlock(&c->m);
  if (!e.kind && send_frame(c, type, s->id, j->a, p, n)) err_set(&e, K_CLOSED, "connection lost");
  free(p);
  if (e.kind) fut_err(f, &e); else if (op == S_WRITE) fut_u64(f, n); else fut_void(f);
}
uint64_t FN(sendstream_write)(uint64_t h, RustBuffer b) { return job_spawn(send_op, h, T_SENDSTREAM, S_WRITE, 0, b, NULL); }
uint64_t FN(sendstream_write_all)(uint64_t h, RustBuffer b) { return job_spawn(send_op, h, T_SENDSTREAM, S_WRITE_ALL, 0, b, NULL); }
uint64_t FN(sendstream_reset)(uint64_t h, uint64_t code) { return job_spawn(send_op, h, T_SENDSTREAM, S_RESET, code, NOBUF, NULL); }
uint64_t FN(sendstream_set_priority)(uint64_t h, int32_t p) { return job_spawn(send_op, h, T_SENDSTREAM, S_SETPRIO, (uint32_t)p, NOBUF, NULL); }
#define SS(name, op) uint64_t FN(sendstream_##name)(uint64_t h) { return SPAWN(send_op, h, T_SENDSTREAM, op); }
SS(finish, S_FINISH) SS(stopped, S_STOPPED) SS(priority, S_PRIO) SS(id, S_ID)

/* ---- RecvStream ---- */
enum { R_READ, R_EXACT, R_END, R_RESET, R_STOP, R_ID };
static void recv_op(future *f, job *j) {
  struct sstream *x = (struct sstream *)j->o; struct conn *c = x->c; struct stream *s = x->s;
  uint64_t n = j->a; ierr e = {0}; RustBuffer out = {0}; int op = j->op, done = 0, stop = 0; size_t av;
  pthread_mutex_lock(&c->m);
  for (;;) {
    av = s->len - s->off;
    if (s->fin || s->rst || c->closed || s->stopped || op >= R_STOP || (op == R_READ && av)
        || (op == R_EXACT && av >= n) || (op == R_END && av > n)) break;
    pthread_cond_wait(&c->c, &c->m);
  }
  if (op == R_ID) out = id_str(s);
  else if (op == R_RESET && (s->rst || s->fin)) {
    wbuf w = {0}; w_i8(&w, s->rst); if (s->rst) w_i64(&w, s->rcode);
    out = wbuf_finish(&w);
  } else if (s->stopped) err_set(&e, K_CLOSED, "stream stopped");
  else if (op == R_STOP) {
    if (c->closed) CLOSED_ERR(&e, c);
    else { s->stopped = stop = 1; free(s->buf); s->buf = NULL; s->off = s->len = s->cap = 0; }
  } else if (op == R_END && av > n) err_set(&e, K_IO, "stream longer than %llu bytes", (unsigned long long)n);
  else if ((op == R_READ && av) || (op == R_EXACT && av >= n) || (op == R_END && s->fin)) {
    size_t k = op == R_READ ? (av < n ? av : n) : op == R_EXACT ? n : av;
    if (op == R_READ) { wbuf w = {0}; w_i8(&w, 1); w_bytes(&w, s->buf + s->off, k); out = wbuf_finish(&w); }
    else out = rb_bytes(s->buf + s->off, k);
    s->off += k; s->nread += k;
    done = s->fin && s->off == s->len;
  } else if (s->rst) err_set(&e, K_IO, "stream reset by peer (code %llu)", (unsigned long long)s->rcode);
  else if (s->fin && op == R_READ) { wbuf w = {0}; w_i8(&w, 0); out = wbuf_finish(&w); done = 1; }
  else if (s->fin) err_set(&e, K_IO, "stream finished early");
  else CLOSED_ERR(&e, c);
  done = done && !s->done;  /* tell the sender once that everything was read */
  s->done |= done;
  pthread_mutex_unlock(&c->m);
  if (done) send_frame(c, F_DONE, s->id, 0, NULL, 0);
  if (stop && send_frame(c, F_STOP, s->id, n, NULL, 0)) err_set(&e, K_CLOSED, "connection lost");
  if (e.kind) { rb_free(out); fut_err(f, &e); } else if (op == R_STOP) fut_void(f); else fut_buf(f, out);
}
#define RS(name, op) uint64_t FN(recvstream_##name)(uint64_t h, uint64_t n) { return job_spawn(recv_op, h, T_RECVSTREAM, op, n, NOBUF, NULL); }
RS(read, R_READ) RS(read_exact, R_EXACT) RS(read_to_end, R_END) RS(stop, R_STOP)
uint64_t FN(recvstream_received_reset)(uint64_t h) { return SPAWN(recv_op, h, T_RECVSTREAM, R_RESET); }
uint64_t FN(recvstream_id)(uint64_t h) { return SPAWN(recv_op, h, T_RECVSTREAM, R_ID); }
uint64_t FN(recvstream_bytes_read)(uint64_t h, RustCallStatus *s) {
  GET(x, sstream, T_RECVSTREAM, h, 0);
  pthread_mutex_lock(&x->c->m); uint64_t n = x->s->nread; pthread_mutex_unlock(&x->c->m);
  obj_unref(&x->o); return n;
}

/* ---- datagrams ---- */
static int dgram_send(struct conn *c, RustBuffer b, ierr *e) {
  size_t n; uint8_t *p = rb_take_bytes(b, &n);
  if (!p) err_set(e, K_INVALID_ARGUMENT, "bad buffer");
  else if (n > MAX_DGRAM) err_set(e, K_INVALID_ARGUMENT, "datagram of %zu bytes exceeds %d", n, MAX_DGRAM);
  else if (c->closed) CLOSED_ERR(e, c);
  else if (send_frame(c, F_DGRAM, 0, 0, p, n)) err_set(e, K_CLOSED, "connection lost");
  else c->ep->st[ST_DGTX]++;
  free(p);
  return e->kind;
}
void FN(connection_send_datagram)(uint64_t h, RustBuffer b, RustCallStatus *s) {
  GET(c, conn, T_CONNECTION, h, );
  ierr e = {0};
  if (dgram_send(c, b, &e)) status_set_err(s, &e);
  obj_unref(&c->o);
}
static void w_dgram(future *f, job *j) {  /* op 0: send and wait, 1: read */
  struct conn *c = (struct conn *)j->o; ierr e = {0};
  if (!j->op) { if (dgram_send(c, j->b, &e)) fut_err(f, &e); else fut_void(f); return; }
  pthread_mutex_lock(&c->m);
  while (!c->dq && !c->closed) pthread_cond_wait(&c->c, &c->m);
  struct dgram *d = c->dq;
  if (d && !(c->dq = d->next)) c->dqt = &c->dq;
  pthread_mutex_unlock(&c->m);
  if (!d) { CLOSED_ERR(&e, c); fut_err(f, &e); return; }
  fut_buf(f, rb_bytes(d->d, d->len)); free(d);
}
uint64_t FN(connection_send_datagram_wait)(uint64_t h, RustBuffer b) { return job_spawn(w_dgram, h, T_CONNECTION, 0, 0, b, NULL); }
uint64_t FN(connection_read_datagram)(uint64_t h) { return SPAWN(w_dgram, h, T_CONNECTION, 1); }
uint64_t FN(connection_datagram_send_buffer_space)(uint64_t h, RustCallStatus *s) {
  GET(c, conn, T_CONNECTION, h, 0);
  int q = 0, cap = 1 << 20;
  if (ioctl(c->fd, SIOCOUTQ, &q) || c->closed) q = cap;  /* bytes still queued in the socket */
  obj_unref(&c->o);
  return q < cap ? cap - q : 0;
}

/* ---- close and state ---- */
void FN(connection_close)(uint64_t h, int64_t code, RustBuffer reason, RustCallStatus *s) {
  GET(c, conn, T_CONNECTION, h, );
  size_t n; uint8_t *p = rb_take_bytes(reason, &n);
  if (!p) SERR(s, K_INVALID_ARGUMENT, "bad reason"); else conn_close(c, (uint64_t)code, (char *)p, n);
  free(p); obj_unref(&c->o);
}
static void w_closed(future *f, job *j) {
  struct conn *c = (struct conn *)j->o;
  pthread_mutex_lock(&c->m);
  while (!c->closed) pthread_cond_wait(&c->c, &c->m);
  pthread_mutex_unlock(&c->m);
  fut_buf(f, rb_str(c->reason));
}
uint64_t FN(connection_closed)(uint64_t h) { return SPAWN(w_closed, h, T_CONNECTION, 0); }
uint64_t FN(connection_remote_id)(uint64_t h, RustCallStatus *s) {
  GET(c, conn, T_CONNECTION, h, 0);
  uint64_t r = h_of(&endpoint_id_new(c->rpk)->o); obj_unref(&c->o); return r;
}
uint64_t FN(connection_stable_id)(uint64_t h, RustCallStatus *s) {
  GET(c, conn, T_CONNECTION, h, 0);
  uint64_t r = c->stable; obj_unref(&c->o); return r;
}
enum { G_ALPN, G_REASON, G_MAXDG, G_RTT, G_SIDE, G_STATS, G_PATHS };
static RustBuffer cget(uint64_t h, RustCallStatus *s, int what) {
  GET(c, conn, T_CONNECTION, h, NOBUF);
  wbuf w = {0}; RustBuffer r;
  pthread_mutex_lock(&c->m);
  if (what == G_ALPN) w_bytes(&w, c->alpn, c->alen);
  if (what == G_REASON) w_opt_str(&w, c->closed ? c->reason : NULL);
  if (what == G_MAXDG) w_i8(&w, 1), w_i64(&w, MAX_DGRAM);
  if (what == G_RTT) { w_i8(&w, c->has_rtt); if (c->has_rtt) w_i64(&w, c->rtt_us / 1000); }
  if (what == G_SIDE) w_i32(&w, c->side);
  if (what == G_STATS) { uint64_t v[6] = { c->tx, c->txb, c->rx, c->rxb, 0, 0 }; for (int i = 0; i < 6; i++) w_i64(&w, v[i]); }
  r = what == G_PATHS ? paths_buf(c) : wbuf_finish(&w);
  pthread_mutex_unlock(&c->m);
  obj_unref(&c->o); return r;
}
#define CGET(name, what) RustBuffer FN(connection_##name)(uint64_t h, RustCallStatus *s) { return cget(h, s, what); }
CGET(alpn, G_ALPN) CGET(close_reason, G_REASON) CGET(max_datagram_size, G_MAXDG) CGET(rtt, G_RTT)
CGET(side, G_SIDE) CGET(stats, G_STATS) CGET(paths, G_PATHS)
static void set_limit(uint64_t h, uint64_t v, int which, RustCallStatus *s) {
  GET(c, conn, T_CONNECTION, h, );
  if (v > (1ull << 60) || (which == 2 && !v)) SERR(s, K_INVALID_ARGUMENT, "invalid value %llu", (unsigned long long)v);
  else if (c->closed) SERR(s, K_CLOSED, "connection closed: %s", c->reason);
  else *(which == 0 ? &c->max_bi : which == 1 ? &c->max_uni : &c->rwin) = v;
  obj_unref(&c->o);
}
void FN(connection_set_max_concurrent_bi_streams)(uint64_t h, uint64_t v, RustCallStatus *s) { set_limit(h, v, 0, s); }
void FN(connection_set_max_concurrent_uni_streams)(uint64_t h, uint64_t v, RustCallStatus *s) { set_limit(h, v, 1, s); }
void FN(connection_set_receive_window)(uint64_t h, uint64_t v, RustCallStatus *s) { set_limit(h, v, 2, s); }

/* ---- path watchers ---- */
static uint64_t watch_conn(uint64_t h, uint64_t cb, int vt, RustCallStatus *s) {
  struct conn *c = (struct conn *)h_get(h, T_CONNECTION);
  if (!c) { cb_release(vt, cb); status_set_unexpected(s, "bad handle"); return 0; }
  pthread_mutex_lock(&c->m);
  struct watch *w = watch_new(&c->watches, vt, cb);
  if (vt == VT_PATHCHANGE) watch_fire(w, NULL, paths_buf(c));
  else if (!c->ended) { watch_fire(w, NULL, pev_buf(c, 1)); watch_fire(w, NULL, pev_buf(c, 3)); }
  pthread_mutex_unlock(&c->m);
  obj_unref(&c->o);
  return h_of(&w->o);
}
uint64_t FN(connection_watch_paths)(uint64_t h, uint64_t cb, RustCallStatus *s) { return watch_conn(h, cb, VT_PATHCHANGE, s); }
uint64_t FN(connection_watch_path_events)(uint64_t h, uint64_t cb, RustCallStatus *s) { return watch_conn(h, cb, VT_PATHEVENT, s); }
