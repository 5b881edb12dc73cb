/* Stand-in for the native iroh_ffi library: runtime (errors, buffers, objects, futures, foreign callbacks, logging). */
#include "ffi.h"
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- logging ---- */
int g_log_level = L_WARN;

void ilog(int level, const char *fmt, ...) {
  if (level < g_log_level) return;
  va_list ap; va_start(ap, fmt);
  fprintf(stderr, "[iroh_ffi] ");
  vfprintf(stderr, fmt, ap);
  fputc('\n', stderr);
  va_end(ap);
}

void uniffi_iroh_ffi_fn_func_set_log_level(RustBuffer level, RustCallStatus *s) {
  (void)s;
  rbuf r = rbuf_of(level);
  uint32_t v = r_i32(&r);
  if (!r.bad && v >= L_TRACE && v <= L_OFF) g_log_level = (int)v;
  rb_free(level);
}

/* ---- write buffers ---- */
static void w_need(wbuf *w, size_t n) {
  if (w->len + n <= w->cap) return;
  size_t c = w->cap ? w->cap * 2 : 64;
  while (c < w->len + n) c *= 2;
  w->p = realloc(w->p, c); w->cap = c;
}
static void w_be(wbuf *w, uint64_t v, int n) {
  w_need(w, n);
  for (int i = n - 1; i >= 0; i--) w->p[w->len++] = (uint8_t)(v >> (8 * i));
}
void w_i8(wbuf *w, uint8_t v) { w_be(w, v, 1); }
void w_i16(wbuf *w, uint16_t v) { w_be(w, v, 2); }
void w_i32(wbuf *w, uint32_t v) { w_be(w, v, 4); }
void w_i64(wbuf *w, uint64_t v) { w_be(w, v, 8); }
void w_bytes(wbuf *w, const void *p, size_t n) {
  w_i32(w, (uint32_t)n); w_need(w, n);
  if (n) memcpy(w->p + w->len, p, n);
  w->len += n;
}
void w_str(wbuf *w, const char *s) { w_bytes(w, s, strlen(s)); }
void w_opt_str(wbuf *w, const char *s) { w_i8(w, s != NULL); if (s) w_str(w, s); }
RustBuffer wbuf_finish(wbuf *w) {
  if (!w->p) w_need(w, 1);
  RustBuffer b = { w->cap, w->len, w->p };
  w->p = NULL; w->len = w->cap = 0;
  return b;
}

/* ---- read buffers ---- */
rbuf rbuf_of(RustBuffer b) { rbuf r = { b.data, b.data ? b.len : 0, 0, 0 }; return r; }
static uint64_t r_be(rbuf *r, int n) {
  if (r->bad || r->len - r->pos < (size_t)n) { r->bad = 1; return 0; }
  uint64_t v = 0;
  for (int i = 0; i < n; i++) v = (v << 8) | r->p[r->pos++];
  return v;
}
uint8_t r_i8(rbuf *r) { return (uint8_t)r_be(r, 1); }
uint16_t r_i16(rbuf *r) { return (uint16_t)r_be(r, 2); }
uint32_t r_i32(rbuf *r) { return (uint32_t)r_be(r, 4); }
uint64_t r_i64(rbuf *r) { return r_be(r, 8); }
uint8_t *r_bytes(rbuf *r, size_t *len) {
  size_t n = r_i32(r);
  if (r->bad || n > r->len - r->pos) { r->bad = 1; return NULL; }
  uint8_t *p = malloc(n + 1);
  memcpy(p, r->p + r->pos, n); p[n] = 0;
  r->pos += n;
  if (len) *len = n;
  return p;
}
char *r_str(rbuf *r) { return (char *)r_bytes(r, NULL); }

void rb_free(RustBuffer b) { free(b.data); }
RustBuffer rb_str(const char *s) {
  wbuf w = {0}; size_t n = strlen(s);
  w_need(&w, n + 1); memcpy(w.p, s, n); w.len = n;
  return wbuf_finish(&w);
}
char *rb_take_str(RustBuffer b) {
  char *s = malloc(b.len + 1);
  if (b.len) memcpy(s, b.data, b.len);
  s[b.len] = 0; rb_free(b);
  return s;
}
RustBuffer rb_bytes(const void *p, size_t n) { wbuf w = {0}; w_bytes(&w, p, n); return wbuf_finish(&w); }
uint8_t *rb_take_bytes(RustBuffer b, size_t *len) {
  rbuf r = rbuf_of(b);
  uint8_t *p = r_bytes(&r, len);
  rb_free(b);
  return p;
}
char *xstrdup(const char *s) { return s ? strdup(s) : NULL; }

/* ---- exported buffer functions ---- */
RustBuffer ffi_iroh_ffi_rustbuffer_alloc(uint64_t size, RustCallStatus *s) {
  (void)s;
  RustBuffer b = { size, size, calloc(size ? size : 1, 1) };
  return b;
}
RustBuffer ffi_iroh_ffi_rustbuffer_from_bytes(ForeignBytes fb, RustCallStatus *s) {
  (void)s;
  size_t n = fb.len > 0 ? (size_t)fb.len : 0;
  RustBuffer b = { n, n, malloc(n ? n : 1) };
  if (n) memcpy(b.data, fb.data, n);
  return b;
}
void ffi_iroh_ffi_rustbuffer_free(RustBuffer b, RustCallStatus *s) { (void)s; rb_free(b); }
RustBuffer ffi_iroh_ffi_rustbuffer_reserve(RustBuffer b, uint64_t add, RustCallStatus *s) {
  (void)s;
  if (b.len + add > b.capacity) { b.capacity = b.len + add; b.data = realloc(b.data, b.capacity ? b.capacity : 1); }
  return b;
}

/* ---- errors ---- */
void err_set(ierr *e, int kind, const char *fmt, ...) {
  va_list ap; va_start(ap, fmt);
  e->kind = kind; vsnprintf(e->msg, sizeof e->msg, fmt, ap);
  va_end(ap);
}
static RustBuffer err_buf(const ierr *e) { wbuf w = {0}; w_i32(&w, e->kind); w_str(&w, e->msg); return wbuf_finish(&w); }
void status_set_err(RustCallStatus *s, const ierr *e) {
  ilog(L_DEBUG, "error %d: %s", e->kind, e->msg);
  s->code = 1; s->error_buf = err_buf(e);
}
void status_set_unexpected(RustCallStatus *s, const char *msg) { s->code = 2; s->error_buf = rb_str(msg); }

/* ---- objects ---- */
void obj_init(obj *o, int type, void (*destroy)(obj *)) { atomic_init(&o->refs, 1); o->type = type; o->destroy = destroy; }
obj *obj_ref(obj *o) { atomic_fetch_add(&o->refs, 1); return o; }
void obj_unref(obj *o) { if (o && atomic_fetch_sub(&o->refs, 1) == 1) o->destroy(o); }
uint64_t h_of(obj *o) { return (uint64_t)(uintptr_t)o; }
obj *h_get(uint64_t h, int type) {
  if (!h || (h & 1)) return NULL;
  obj *o = (obj *)(uintptr_t)h;
  return o->type == type ? o : NULL;
}
void h_drop(uint64_t h) { if (h && !(h & 1)) obj_unref((obj *)(uintptr_t)h); }

/* ---- futures: handle = pointer; freed once the work is done and Kotlin freed it ---- */
struct future {
  pthread_mutex_t m;
  int done, freed;
  void (*cont)(uint64_t, int8_t); uint64_t cont_data;
  int8_t code; RustBuffer err;          /* code 1/2: error buffer */
  uint64_t u; RustBuffer buf; int has_buf;
  void (*work)(future *, void *); void *arg;
};

static void fut_destroy(future *f) {
  rb_free(f->err);
  if (f->has_buf) rb_free(f->buf);
  pthread_mutex_destroy(&f->m);
  free(f);
}
static void fut_finish(future *f) {
  pthread_mutex_lock(&f->m);
  f->done = 1;
  void (*c)(uint64_t, int8_t) = f->cont; uint64_t d = f->cont_data; int fr = f->freed;
  f->cont = NULL;
  pthread_mutex_unlock(&f->m);
  if (fr) fut_destroy(f);
  else if (c) c(d, 0);
}
void fut_u64(future *f, uint64_t v) { f->u = v; fut_finish(f); }
void fut_i8(future *f, int8_t v) { f->u = (uint64_t)(uint8_t)v; fut_finish(f); }
void fut_i32(future *f, int32_t v) { f->u = (uint64_t)(uint32_t)v; fut_finish(f); }
void fut_buf(future *f, RustBuffer b) { f->buf = b; f->has_buf = 1; fut_finish(f); }
void fut_void(future *f) { fut_finish(f); }
void fut_err(future *f, const ierr *e) {
  ilog(L_DEBUG, "async error %d: %s", e->kind, e->msg);
  f->code = 1; f->err = err_buf(e); fut_finish(f);
}
void fut_unexpected(future *f, const char *msg) { f->code = 2; f->err = rb_str(msg); fut_finish(f); }

static void *fut_main(void *p) { future *f = p; f->work(f, f->arg); return NULL; }
uint64_t future_spawn(void (*work)(future *, void *), void *arg) {
  future *f = calloc(1, sizeof *f);
  pthread_mutex_init(&f->m, NULL);
  f->work = work; f->arg = arg;
  uint64_t h = (uint64_t)(uintptr_t)f;
  pthread_t t; pthread_attr_t a;
  pthread_attr_init(&a); pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
  if (pthread_create(&t, &a, fut_main, f)) fut_unexpected(f, "cannot start a thread");
  pthread_attr_destroy(&a);
  return h;
}

static future *fut_of(uint64_t h) { return (future *)(uintptr_t)h; }
static void fut_poll(uint64_t h, void (*cb)(uint64_t, int8_t), uint64_t data) {
  future *f = fut_of(h);
  pthread_mutex_lock(&f->m);
  int d = f->done;
  if (!d) { f->cont = cb; f->cont_data = data; }
  pthread_mutex_unlock(&f->m);
  if (d) cb(data, 0);
}
/* returns 1 when the work succeeded, else moves the error into s */
static int fut_complete(uint64_t h, RustCallStatus *s) {
  future *f = fut_of(h);
  pthread_mutex_lock(&f->m);
  int ok = 1;
  if (!f->done) { ok = 0; status_set_unexpected(s, "future not ready"); }
  else if (f->code) { ok = 0; s->code = f->code; s->error_buf = f->err; f->err.data = NULL; f->code = 0; }
  pthread_mutex_unlock(&f->m);
  return ok;
}
static void fut_free(uint64_t h) {
  future *f = fut_of(h);
  pthread_mutex_lock(&f->m);
  f->freed = 1; int d = f->done;
  pthread_mutex_unlock(&f->m);
  if (d) fut_destroy(f);
}

#define FUT_EXPORTS(T, R, GET, ZERO) \
  void ffi_iroh_ffi_rust_future_poll_##T(uint64_t h, void (*cb)(uint64_t, int8_t), uint64_t d) { fut_poll(h, cb, d); } \
  void ffi_iroh_ffi_rust_future_free_##T(uint64_t h) { fut_free(h); } \
  R ffi_iroh_ffi_rust_future_complete_##T(uint64_t h, RustCallStatus *s) { \
    future *f = fut_of(h); if (!fut_complete(h, s)) return ZERO; GET; }
static const RustBuffer rb_zero;
FUT_EXPORTS(u64, uint64_t, return f->u, 0)
FUT_EXPORTS(i8, int8_t, return (int8_t)f->u, 0)
FUT_EXPORTS(i32, int32_t, return (int32_t)f->u, 0)
FUT_EXPORTS(rust_buffer, RustBuffer, f->has_buf = 0; return f->buf, rb_zero)
FUT_EXPORTS(void, void, (void)f, )

/* ---- foreign callbacks ---- */
struct vt_addr g_vt_addr; struct vt_home g_vt_home; struct vt_net g_vt_net;
struct vt_pathchange g_vt_pathchange; struct vt_pathevent g_vt_pathevent;
struct vt_preset g_vt_preset; struct vt_creator g_vt_creator; struct vt_handler g_vt_handler;

#define VT_INIT(name, T, g) void uniffi_iroh_ffi_fn_init_callback_vtable_##name(const struct T *v) { g = *v; }
VT_INIT(addrchangecallback, vt_addr, g_vt_addr)
VT_INIT(homerelaycallback, vt_home, g_vt_home)
VT_INIT(networkchangecallback, vt_net, g_vt_net)
VT_INIT(pathchangecallback, vt_pathchange, g_vt_pathchange)
VT_INIT(patheventcallback, vt_pathevent, g_vt_pathevent)
VT_INIT(preset, vt_preset, g_vt_preset)
VT_INIT(protocolcreator, vt_creator, g_vt_creator)
VT_INIT(protocolhandler, vt_handler, g_vt_handler)

/* every vtable starts with uniffi_free, uniffi_clone */
static struct vt_net *vt_head(int kind) {
  void *v[VT_COUNT] = { &g_vt_addr, &g_vt_home, &g_vt_net, &g_vt_pathchange, &g_vt_pathevent,
                        &g_vt_preset, &g_vt_creator, &g_vt_handler };
  return kind >= 0 && kind < VT_COUNT ? v[kind] : NULL;
}
void cb_release(int kind, uint64_t h) {
  struct vt_net *v = vt_head(kind);
  if (h && v && v->uniffi_free) v->uniffi_free(h);
}
uint64_t cb_clone(int kind, uint64_t h) {
  struct vt_net *v = vt_head(kind);
  return v && v->uniffi_clone ? v->uniffi_clone(h) : h;
}

typedef struct { pthread_mutex_t m; pthread_cond_t c; int done; int8_t code; } waiter;
static void cb_done(uint64_t data, ForeignFutureResultVoid r) {
  waiter *w = (waiter *)(uintptr_t)data;
  if (r.call_status.code) {
    ilog(L_WARN, "callback failed (code %d)", r.call_status.code);
    rb_free(r.call_status.error_buf);
  }
  pthread_mutex_lock(&w->m);
  w->code = r.call_status.code; w->done = 1;
  pthread_cond_signal(&w->c);
  pthread_mutex_unlock(&w->m);
}
#define CB_BEGIN waiter w = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, 0, 0 }; \
  DroppedCallbackStruct out = { 0, NULL }; uint64_t wd = (uint64_t)(uintptr_t)&w;
static int cb_wait(waiter *w, DroppedCallbackStruct *out) {
  /* Kotlin fills *out once its coroutine is launched; empty means the call threw before that */
  if (!out->free) { ilog(L_WARN, "callback did not start"); return -1; }
  pthread_mutex_lock(&w->m);
  while (!w->done) pthread_cond_wait(&w->c, &w->m);
  pthread_mutex_unlock(&w->m);
  out->free(out->handle);
  pthread_mutex_destroy(&w->m); pthread_cond_destroy(&w->c);
  return w->code ? -1 : 0;
}

int cb_addr_change(uint64_t cb, struct endpoint_addr *addr) {
  if (!g_vt_addr.on_change) return -1;
  CB_BEGIN g_vt_addr.on_change(cb, h_of(obj_ref(&addr->o)), cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_home_relay(uint64_t cb, const char **urls, size_t n) {
  if (!g_vt_home.on_change) return -1;
  wbuf b = {0}; w_i32(&b, (uint32_t)n);
  for (size_t i = 0; i < n; i++) w_str(&b, urls[i]);
  CB_BEGIN g_vt_home.on_change(cb, wbuf_finish(&b), cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_network_change(uint64_t cb) {
  if (!g_vt_net.on_change) return -1;
  CB_BEGIN g_vt_net.on_change(cb, cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_path_change(uint64_t cb, RustBuffer paths) {
  if (!g_vt_pathchange.on_change) { rb_free(paths); return -1; }
  CB_BEGIN g_vt_pathchange.on_change(cb, paths, cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_path_event(uint64_t cb, RustBuffer ev) {
  if (!g_vt_pathevent.on_event) { rb_free(ev); return -1; }
  CB_BEGIN g_vt_pathevent.on_event(cb, ev, cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_protocol_accept(uint64_t handler, uint64_t conn) {
  if (!g_vt_handler.accept) { h_drop(conn); return -1; }
  CB_BEGIN g_vt_handler.accept(handler, conn, cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_protocol_shutdown(uint64_t handler) {
  if (!g_vt_handler.shutdown) return -1;
  CB_BEGIN g_vt_handler.shutdown(handler, cb_done, wd, &out);
  return cb_wait(&w, &out);
}
int cb_protocol_create(uint64_t creator, uint64_t ep, uint64_t *handler_out) {
  *handler_out = 0;
  if (!g_vt_creator.create) { h_drop(ep); return -1; }
  RustCallStatus st = { 0, { 0, 0, NULL } };
  g_vt_creator.create(creator, ep, handler_out, &st);
  if (st.code) { ilog(L_WARN, "protocol creator failed (code %d)", st.code); rb_free(st.error_buf); return -1; }
  return 0;
}
