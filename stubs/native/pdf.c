/*
 * Stand-in for the native PDF renderer library "pdf" (libpdf.so) that PDFCore loads with
 * System.loadLibrary("pdf"). The real renderer is not available here.
 *
 * What it does: it opens the real PDF file, reads its page tree (catalog -> /Pages -> /Kids,
 * including pages kept in compressed object streams) and answers the page count and each page's
 * size from the page objects (/MediaBox, inherited from the /Pages parents, turned by /Rotate).
 * Rendering paints a plain page: white with a visible dark frame at the page edges, into the
 * android.graphics.Bitmap handed over, through the bitmap's own Java methods (setPixels), since
 * libjnigraphics is not available. A file that is not a PDF, or has no pages, fails to open:
 * openFile answers 0 pages, which PDFCore.load() treats as failure.
 *
 * The open document is kept per PDFCore instance in its long field "i".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

/* ------------------------------------------------------------------ document */

/* no libm: the build links nothing but this file */
static double dabs(double v) {
    return v < 0 ? -v : v;
}

static long round_l(double v) {
    return v < 0 ? (long) (v - 0.5) : (long) (v + 0.5);
}

typedef struct {
    int npages;
    double *width;
    double *height;
    int selected;
    int mem_mb;
} pdf_doc;

/* objects of the file: number -> start of the object's body */
typedef struct {
    const char *start;
    const char *end;
} pdf_obj;

typedef struct {
    const char *data;
    size_t len;
    pdf_obj *objs;
    int nobjs;
    char **bufs;      /* inflated object streams, freed at the end */
    int nbufs;
    double *w, *h;    /* collected pages */
    int npages, cap;
    long visits;      /* page tree nodes visited; bounds cyclic trees */
} pdf_parser;

static int is_ws(char c) {
    return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
}

static int is_delim(char c) {
    return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
}

static const char *skip_ws(const char *p, const char *end) {
    while (p < end) {
        if (is_ws(*p)) {
            p++;
        } else if (*p == '%') {
            while (p < end && *p != '\n' && *p != '\r') p++;
        } else {
            break;
        }
    }
    return p;
}

static int is_int_at(const char *p, const char *end) {
    if (p < end && (*p == '+' || *p == '-')) p++;
    return p < end && *p >= '0' && *p <= '9';
}

static const char *skip_token(const char *p, const char *end) {
    while (p < end && !is_ws(*p) && !is_delim(*p)) p++;
    return p;
}

static const char *skip_value(const char *p, const char *end, int depth);

/* p at "(": skips a literal string with nesting and escapes */
static const char *skip_string(const char *p, const char *end) {
    int level = 0;
    while (p < end) {
        if (*p == '\\') {
            p += 2;
            continue;
        }
        if (*p == '(') level++;
        if (*p == ')') {
            level--;
            if (level == 0) return p + 1;
        }
        p++;
    }
    return end;
}

/* Skips one object; "int int R" counts as one (a reference). */
static const char *skip_value(const char *p, const char *end, int depth) {
    p = skip_ws(p, end);
    if (p >= end || depth > 64) return end;
    if (p + 1 < end && p[0] == '<' && p[1] == '<') {
        p += 2;
        for (;;) {
            p = skip_ws(p, end);
            if (p >= end) return end;
            if (p + 1 < end && p[0] == '>' && p[1] == '>') return p + 2;
            p = skip_value(p, end, depth + 1);
        }
    }
    if (*p == '<') {
        while (p < end && *p != '>') p++;
        return p < end ? p + 1 : end;
    }
    if (*p == '[') {
        p++;
        for (;;) {
            p = skip_ws(p, end);
            if (p >= end) return end;
            if (*p == ']') return p + 1;
            p = skip_value(p, end, depth + 1);
        }
    }
    if (*p == '(') return skip_string(p, end);
    if (*p == '/') return skip_token(p + 1, end);
    if (is_int_at(p, end)) {
        const char *q = skip_token(p + 1, end);
        /* reference? */
        const char *r = skip_ws(q, end);
        if (r < end && *r >= '0' && *r <= '9') {
            const char *s = skip_token(r, end);
            s = skip_ws(s, end);
            if (s < end && *s == 'R' && (s + 1 >= end || is_ws(s[1]) || is_delim(s[1]))) return s + 1;
        }
        return q;
    }
    if (*p == ')' || *p == '>' || *p == ']' || *p == '}' || *p == '{') return p + 1;
    return skip_token(p + 1, end);
}

/* Value of /key at the top level of the dictionary at p ("<<"), or NULL. */
static const char *dict_get(const char *p, const char *end, const char *key) {
    size_t klen = strlen(key);
    p = skip_ws(p, end);
    if (p + 1 >= end || p[0] != '<' || p[1] != '<') return NULL;
    p += 2;
    for (;;) {
        p = skip_ws(p, end);
        if (p >= end) return NULL;
        if (p + 1 < end && p[0] == '>' && p[1] == '>') return NULL;
        if (*p != '/') {
            p = skip_value(p, end, 1);
            continue;
        }
        const char *name = p + 1;
        const char *ne = skip_token(name, end);
        const char *val = skip_ws(ne, end);
        if ((size_t) (ne - name) == klen && strncmp(name, key, klen) == 0) return val;
        p = skip_value(val, end, 1);
    }
}

static int parse_ref(const char *p, const char *end, int *num) {
    char *e;
    p = skip_ws(p, end);
    if (!is_int_at(p, end)) return 0;
    long n = strtol(p, &e, 10);
    const char *q = skip_ws(e, end);
    if (!is_int_at(q, end)) return 0;
    strtol(q, &e, 10);
    q = skip_ws(e, end);
    if (q >= end || *q != 'R') return 0;
    *num = (int) n;
    return 1;
}

static const char *obj_get(pdf_parser *ps, int num, const char **oend) {
    if (num < 0 || num >= ps->nobjs || ps->objs[num].start == NULL) return NULL;
    if (oend) *oend = ps->objs[num].end;
    return ps->objs[num].start;
}

/* Follows a reference if the value is one. */
static const char *resolve(pdf_parser *ps, const char *v, const char **vend) {
    int num;
    if (v == NULL) return NULL;
    if (parse_ref(v, *vend, &num)) {
        const char *o = obj_get(ps, num, vend);
        return o ? skip_ws(o, *vend) : NULL;
    }
    return skip_ws(v, *vend);
}

static int name_is(const char *v, const char *end, const char *name) {
    size_t n = strlen(name);
    if (v == NULL || v >= end || *v != '/') return 0;
    v++;
    if ((size_t) (end - v) < n || strncmp(v, name, n) != 0) return 0;
    return v + n >= end || is_ws(v[n]) || is_delim(v[n]);
}

static int parse_number(const char *p, const char *end, double *out) {
    char buf[64];
    size_t n = 0;
    p = skip_ws(p, end);
    while (p < end && n < sizeof(buf) - 1 && (strchr("+-.0123456789", *p) != NULL)) buf[n++] = *p++;
    if (n == 0) return 0;
    buf[n] = 0;
    *out = strtod(buf, NULL);
    return 1;
}

/* [llx lly urx ury] -> width, height */
static int parse_box(pdf_parser *ps, const char *v, const char *end, double *w, double *h) {
    double b[4];
    int i;
    v = resolve(ps, v, &end);
    if (v == NULL || *v != '[') return 0;
    v++;
    for (i = 0; i < 4; i++) {
        const char *e2 = end;
        const char *item = skip_ws(v, end);
        const char *num = resolve(ps, item, &e2);
        if (num == NULL || !parse_number(num, e2, &b[i])) return 0;
        v = skip_value(item, end, 1);
    }
    *w = dabs(b[2] - b[0]);
    *h = dabs(b[3] - b[1]);
    return *w > 0 && *h > 0;
}

/* ------------------------------------------------------------------ inflate (RFC 1951) */

typedef struct {
    const unsigned char *in;
    size_t inlen, inpos;
    unsigned int bitbuf;
    int bitcnt;
    unsigned char *out;
    size_t outlen, outcap;
    int error;
} inflater;

typedef struct {
    short count[16];
    short symbol[320];
} huffman;

static int inf_bits(inflater *s, int need) {
    long val = s->bitbuf;
    while (s->bitcnt < need) {
        if (s->inpos >= s->inlen) {
            s->error = 1;
            return 0;
        }
        val |= (long) s->in[s->inpos++] << s->bitcnt;
        s->bitcnt += 8;
    }
    s->bitbuf = (unsigned int) (val >> need);
    s->bitcnt -= need;
    return (int) (val & ((1L << need) - 1));
}

static void inf_put(inflater *s, unsigned char c) {
    if (s->outlen >= s->outcap) {
        size_t cap = s->outcap ? s->outcap * 2 : 65536;
        unsigned char *n = realloc(s->out, cap);
        if (n == NULL) {
            s->error = 1;
            return;
        }
        s->out = n;
        s->outcap = cap;
    }
    s->out[s->outlen++] = c;
}

static void huff_build(huffman *h, const short *lengths, int n) {
    short offs[16];
    int len, sym;
    memset(h->count, 0, sizeof(h->count));
    for (sym = 0; sym < n; sym++) h->count[lengths[sym]]++;
    h->count[0] = 0;
    offs[1] = 0;
    for (len = 1; len < 15; len++) offs[len + 1] = offs[len] + h->count[len];
    for (sym = 0; sym < n; sym++)
        if (lengths[sym] != 0) h->symbol[offs[lengths[sym]]++] = (short) sym;
}

/* canonical code: read bit by bit, compare against the first code of each length */
static int huff_decode(inflater *s, const huffman *h) {
    int code = 0, first = 0, index = 0, len;
    for (len = 1; len < 16; len++) {
        code |= inf_bits(s, 1);
        if (s->error) return -1;
        int count = h->count[len];
        if (code - count < first) return h->symbol[index + (code - first)];
        index += count;
        first += count;
        first <<= 1;
        code <<= 1;
    }
    s->error = 1;
    return -1;
}

static const short LBASE[29] = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
static const short LEXT[29] = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
static const short DBASE[30] = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
static const short DEXT[30] = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};

static void inf_codes(inflater *s, const huffman *lit, const huffman *dist) {
    for (;;) {
        int sym = huff_decode(s, lit);
        if (s->error || sym < 0) return;
        if (sym < 256) {
            inf_put(s, (unsigned char) sym);
        } else if (sym == 256) {
            return;
        } else {
            sym -= 257;
            if (sym >= 29) {
                s->error = 1;
                return;
            }
            int len = LBASE[sym] + inf_bits(s, LEXT[sym]);
            int ds = huff_decode(s, dist);
            if (s->error || ds < 0 || ds >= 30) {
                s->error = 1;
                return;
            }
            size_t d = (size_t) (DBASE[ds] + inf_bits(s, DEXT[ds]));
            if (s->error || d > s->outlen) {
                s->error = 1;
                return;
            }
            while (len-- > 0) inf_put(s, s->out[s->outlen - d]);
        }
    }
}

static void inf_fixed(inflater *s) {
    short lengths[288];
    huffman lit, dist;
    int i;
    for (i = 0; i < 144; i++) lengths[i] = 8;
    for (; i < 256; i++) lengths[i] = 9;
    for (; i < 280; i++) lengths[i] = 7;
    for (; i < 288; i++) lengths[i] = 8;
    huff_build(&lit, lengths, 288);
    for (i = 0; i < 30; i++) lengths[i] = 5;
    huff_build(&dist, lengths, 30);
    inf_codes(s, &lit, &dist);
}

static void inf_dynamic(inflater *s) {
    static const short order[19] = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    short lengths[320];
    huffman lencode, lit, dist;
    int nlen = inf_bits(s, 5) + 257;
    int ndist = inf_bits(s, 5) + 1;
    int ncode = inf_bits(s, 4) + 4;
    int i;
    if (s->error || nlen > 286 || ndist > 30) {
        s->error = 1;
        return;
    }
    for (i = 0; i < 19; i++) lengths[order[i]] = (short) (i < ncode ? inf_bits(s, 3) : 0);
    huff_build(&lencode, lengths, 19);
    i = 0;
    while (i < nlen + ndist && !s->error) {
        int sym = huff_decode(s, &lencode);
        if (sym < 0) return;
        if (sym < 16) {
            lengths[i++] = (short) sym;
        } else {
            short prev = 0;
            int rep;
            if (sym == 16) {
                if (i == 0) {
                    s->error = 1;
                    return;
                }
                prev = lengths[i - 1];
                rep = 3 + inf_bits(s, 2);
            } else if (sym == 17) {
                rep = 3 + inf_bits(s, 3);
            } else {
                rep = 11 + inf_bits(s, 7);
            }
            if (i + rep > nlen + ndist) {
                s->error = 1;
                return;
            }
            while (rep-- > 0) lengths[i++] = prev;
        }
    }
    if (s->error) return;
    huff_build(&lit, lengths, nlen);
    huff_build(&dist, lengths + nlen, ndist);
    inf_codes(s, &lit, &dist);
}

/* zlib stream (2 byte header) -> malloc'ed buffer, NULL on error */
static unsigned char *inflate_zlib(const unsigned char *in, size_t inlen, size_t *outlen) {
    inflater s;
    int last;
    memset(&s, 0, sizeof(s));
    if (inlen < 2) return NULL;
    s.in = in + 2;
    s.inlen = inlen - 2;
    do {
        last = inf_bits(&s, 1);
        int type = inf_bits(&s, 2);
        if (s.error) break;
        if (type == 0) {
            s.bitbuf = 0;
            s.bitcnt = 0;
            if (s.inpos + 4 > s.inlen) {
                s.error = 1;
                break;
            }
            unsigned len = s.in[s.inpos] | (s.in[s.inpos + 1] << 8);
            s.inpos += 4;
            if (s.inpos + len > s.inlen) {
                s.error = 1;
                break;
            }
            while (len-- > 0) inf_put(&s, s.in[s.inpos++]);
        } else if (type == 1) {
            inf_fixed(&s);
        } else if (type == 2) {
            inf_dynamic(&s);
        } else {
            s.error = 1;
        }
    } while (!last && !s.error);
    if (s.error && s.outlen == 0) {
        free(s.out);
        return NULL;
    }
    inf_put(&s, 0);
    *outlen = s.outlen - 1;
    return s.out;
}

/* ------------------------------------------------------------------ objects */

static void set_obj(pdf_parser *ps, int num, const char *start, const char *end) {
    if (num < 0 || num > 10000000) return;
    if (num >= ps->nobjs) {
        int n = num + 1024;
        pdf_obj *o = realloc(ps->objs, sizeof(pdf_obj) * n);
        if (o == NULL) return;
        memset(o + ps->nobjs, 0, sizeof(pdf_obj) * (n - ps->nobjs));
        ps->objs = o;
        ps->nobjs = n;
    }
    ps->objs[num].start = start;
    ps->objs[num].end = end;
}

/* Finds "N G obj" in file order; a later definition of the same number wins (updates). */
static void scan_objects(pdf_parser *ps) {
    const char *d = ps->data, *end = ps->data + ps->len;
    const char *p = d;
    while ((p = memchr(p, 'o', end - p)) != NULL) {
        if (p + 3 <= end && strncmp(p, "obj", 3) == 0 && (p + 3 == end || is_ws(p[3]) || is_delim(p[3])) && p > d && is_ws(p[-1])) {
            /* walk back over "gen" and "num" */
            const char *q = p - 1;
            while (q > d && is_ws(*q)) q--;
            const char *ge = q + 1;
            while (q > d && *q >= '0' && *q <= '9') q--;
            if (q + 1 < ge && q > d && is_ws(*q)) {
                while (q > d && is_ws(*q)) q--;
                const char *ne = q + 1;
                while (q >= d && *q >= '0' && *q <= '9') q--;
                if (q + 1 < ne && (q < d || is_ws(*q) || is_delim(*q))) {
                    int num = atoi(q + 1);
                    const char *body = p + 3;
                    const char *oe = body;
                    const char *f = NULL;
                    /* the body ends at "endobj" */
                    while (oe < end && (f = memchr(oe, 'e', end - oe)) != NULL) {
                        if (f + 6 <= end && strncmp(f, "endobj", 6) == 0) break;
                        oe = f + 1;
                        f = NULL;
                    }
                    set_obj(ps, num, body, f ? f : end);
                }
            }
        }
        p++;
    }
}

/* Raw or inflated stream data of the object whose dictionary starts at dict. */
static char *stream_data(pdf_parser *ps, const char *dict, const char *oend, size_t *outlen) {
    const char *s = skip_value(dict, oend, 0);
    s = skip_ws(s, oend);
    if (s + 6 > oend || strncmp(s, "stream", 6) != 0) return NULL;
    s += 6;
    if (s < oend && *s == '\r') s++;
    if (s < oend && *s == '\n') s++;
    const char *e = NULL, *q = s;
    const char *lv = dict_get(dict, oend, "Length");
    double len = -1;
    if (lv) {
        const char *le = oend;
        const char *lr = resolve(ps, lv, &le);
        if (lr == NULL || !parse_number(lr, le, &len)) len = -1;
    }
    if (len >= 0 && s + (size_t) len <= ps->data + ps->len) {
        e = s + (size_t) len;
    } else {
        while (q < oend) {
            const char *f = memchr(q, 'e', oend - q);
            if (f == NULL) break;
            if (f + 9 <= oend && strncmp(f, "endstream", 9) == 0) {
                e = f;
                break;
            }
            q = f + 1;
        }
        if (e == NULL) return NULL;
    }
    const char *filter = dict_get(dict, oend, "Filter");
    if (filter && *filter == '[') filter = skip_ws(filter + 1, oend);
    if (filter == NULL) {
        char *out = malloc((size_t) (e - s) + 1);
        if (out == NULL) return NULL;
        memcpy(out, s, (size_t) (e - s));
        out[e - s] = 0;
        *outlen = (size_t) (e - s);
        return out;
    }
    if (name_is(filter, oend, "FlateDecode")) {
        return (char *) inflate_zlib((const unsigned char *) s, (size_t) (e - s), outlen);
    }
    return NULL;
}

/* Registers the objects kept inside compressed object streams (/Type /ObjStm). */
static void scan_object_streams(pdf_parser *ps) {
    int n = ps->nobjs, i;
    for (i = 0; i < n; i++) {
        const char *o = ps->objs[i].start, *oend = ps->objs[i].end;
        if (o == NULL || o < ps->data || o >= ps->data + ps->len) continue;
        o = skip_ws(o, oend);
        const char *t = dict_get(o, oend, "Type");
        if (!name_is(t, oend, "ObjStm")) continue;
        double cnt = 0, first = 0;
        const char *nv = dict_get(o, oend, "N");
        const char *fv = dict_get(o, oend, "First");
        if (nv == NULL || fv == NULL || !parse_number(nv, oend, &cnt) || !parse_number(fv, oend, &first)) continue;
        size_t dlen = 0;
        char *data = stream_data(ps, o, oend, &dlen);
        if (data == NULL) continue;
        char **b = realloc(ps->bufs, sizeof(char *) * (ps->nbufs + 1));
        if (b == NULL) {
            free(data);
            continue;
        }
        ps->bufs = b;
        ps->bufs[ps->nbufs++] = data;
        const char *dend = data + dlen;
        const char *h = data;
        int k;
        int *nums = malloc(sizeof(int) * ((size_t) cnt + 1));
        long *offs = malloc(sizeof(long) * ((size_t) cnt + 1));
        if (nums == NULL || offs == NULL) {
            free(nums);
            free(offs);
            continue;
        }
        for (k = 0; k < (int) cnt; k++) {
            double a, b2;
            if (!parse_number(h, dend, &a)) break;
            h = skip_value(h, dend, 0);
            if (!parse_number(h, dend, &b2)) break;
            h = skip_value(h, dend, 0);
            nums[k] = (int) a;
            offs[k] = (long) b2;
        }
        int got = k;
        for (k = 0; k < got; k++) {
            const char *st = data + (size_t) first + offs[k];
            const char *en = (k + 1 < got) ? data + (size_t) first + offs[k + 1] : dend;
            if (st >= dend || en > dend || st > en) continue;
            /* an object defined directly in the file keeps priority */
            if (nums[k] < ps->nobjs && ps->objs[nums[k]].start != NULL) continue;
            set_obj(ps, nums[k], st, en);
        }
        free(nums);
        free(offs);
    }
}

static void add_page(pdf_parser *ps, double w, double h) {
    if (ps->npages >= ps->cap) {
        int cap = ps->cap ? ps->cap * 2 : 64;
        double *nw = realloc(ps->w, sizeof(double) * cap);
        if (nw == NULL) return;
        ps->w = nw;
        double *nh = realloc(ps->h, sizeof(double) * cap);
        if (nh == NULL) return;
        ps->h = nh;
        ps->cap = cap;
    }
    ps->w[ps->npages] = w;
    ps->h[ps->npages] = h;
    ps->npages++;
}

/* Walks a page tree node; box and rotation are inherited from the parents. path holds the object
 * numbers of the node's ancestors, so a kid pointing back up (a broken, cyclic tree) is skipped. */
static void walk_pages(pdf_parser *ps, const char *node, const char *nend, double iw, double ih, int irot, int depth, int *path) {
    if (node == NULL || depth > 64 || ps->npages > 1000000 || ++ps->visits > 2000000) return;
    node = skip_ws(node, nend);
    double w = iw, h = ih;
    double rot = irot;
    const char *mb = dict_get(node, nend, "MediaBox");
    if (mb) parse_box(ps, mb, nend, &w, &h);
    const char *rv = dict_get(node, nend, "Rotate");
    if (rv) {
        const char *re = nend;
        const char *r = resolve(ps, rv, &re);
        if (r) parse_number(r, re, &rot);
    }
    const char *type = dict_get(node, nend, "Type");
    const char *kids = dict_get(node, nend, "Kids");
    if (kids != NULL && !name_is(type, nend, "Page")) {
        const char *ke = nend;
        kids = resolve(ps, kids, &ke);
        if (kids == NULL || *kids != '[') return;
        const char *k = kids + 1;
        for (;;) {
            k = skip_ws(k, ke);
            if (k >= ke || *k == ']') break;
            int num;
            if (parse_ref(k, ke, &num)) {
                int a, cyclic = 0;
                for (a = 0; a <= depth; a++) {
                    if (path[a] == num) cyclic = 1;
                }
                const char *ce = NULL;
                const char *child = cyclic ? NULL : obj_get(ps, num, &ce);
                if (child && depth + 1 < 65) {
                    path[depth + 1] = num;
                    walk_pages(ps, child, ce, w, h, (int) rot, depth + 1, path);
                }
            }
            k = skip_value(k, ke, 1);
        }
        return;
    }
    if (name_is(type, nend, "Page") || kids == NULL) {
        int r = ((int) rot % 360 + 360) % 360;
        if (w <= 0 || h <= 0) {
            /* no box anywhere: the PDF default, US Letter */
            w = 612;
            h = 792;
        }
        if (r == 90 || r == 270) add_page(ps, h, w);
        else add_page(ps, w, h);
    }
}

/* Fallback when the catalog cannot be followed: every /Type /Page object in number order. */
static void collect_loose_pages(pdf_parser *ps) {
    int i;
    for (i = 0; i < ps->nobjs; i++) {
        const char *o = ps->objs[i].start, *oend = ps->objs[i].end;
        if (o == NULL) continue;
        o = skip_ws(o, oend);
        if (oend - o < 2 || o[0] != '<' || o[1] != '<') continue;
        if (!name_is(dict_get(o, oend, "Type"), oend, "Page")) continue;
        double w = 0, h = 0;
        const char *cur = o, *cend = oend;
        int depth = 0;
        /* own box, else the nearest parent's */
        while (cur && depth < 64) {
            const char *mb = dict_get(cur, cend, "MediaBox");
            if (mb && parse_box(ps, mb, cend, &w, &h)) break;
            int pn;
            const char *pv = dict_get(cur, cend, "Parent");
            if (pv == NULL || !parse_ref(pv, cend, &pn)) break;
            cur = obj_get(ps, pn, &cend);
            if (cur) cur = skip_ws(cur, cend);
            depth++;
        }
        int path[65];
        path[0] = i;
        walk_pages(ps, o, oend, w, h, 0, 0, path);
    }
}

static const char *find_root(pdf_parser *ps, const char **rend) {
    const char *d = ps->data, *p = ps->data + ps->len;
    /* the last /Root wins (incremental updates append a newer trailer) */
    while (p > d + 5) {
        p--;
        if (*p == '/' && strncmp(p, "/Root", 5) == 0) {
            int num;
            if (parse_ref(p + 5, ps->data + ps->len, &num)) {
                const char *r = obj_get(ps, num, rend);
                if (r) return skip_ws(r, *rend);
            }
        }
    }
    /* no trailer: look for the catalog object itself */
    int i;
    for (i = 0; i < ps->nobjs; i++) {
        const char *o = ps->objs[i].start, *oend = ps->objs[i].end;
        if (o == NULL) continue;
        o = skip_ws(o, oend);
        if (name_is(dict_get(o, oend, "Type"), oend, "Catalog")) {
            *rend = oend;
            return o;
        }
    }
    return NULL;
}

/* Reads the file; returns the page count (0 when it is no PDF or has no pages, -1 when it
 * cannot be read). */
static int parse_pdf(const char *path, pdf_doc *doc) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    if (fseek(f, 0, SEEK_END) != 0) {
        fclose(f);
        return -1;
    }
    long size = ftell(f);
    if (size <= 0) {
        fclose(f);
        return 0;
    }
    fseek(f, 0, SEEK_SET);
    char *data = malloc((size_t) size + 1);
    if (data == NULL) {
        fclose(f);
        return -1;
    }
    size_t rd = fread(data, 1, (size_t) size, f);
    fclose(f);
    data[rd] = 0;

    /* a PDF starts with "%PDF-" within its first 1024 bytes */
    size_t lim = rd < 1024 ? rd : 1024;
    int isPdf = 0;
    size_t i;
    for (i = 0; i + 5 <= lim; i++) {
        if (memcmp(data + i, "%PDF-", 5) == 0) {
            isPdf = 1;
            break;
        }
    }
    if (!isPdf) {
        free(data);
        return 0;
    }

    pdf_parser ps;
    memset(&ps, 0, sizeof(ps));
    ps.data = data;
    ps.len = rd;
    scan_objects(&ps);
    scan_object_streams(&ps);

    const char *rend = NULL;
    const char *root = find_root(&ps, &rend);
    if (root) {
        const char *pv = dict_get(root, rend, "Pages");
        int num;
        if (pv && parse_ref(pv, rend, &num)) {
            const char *pe = NULL;
            const char *pages = obj_get(&ps, num, &pe);
            int path[65];
            path[0] = num;
            if (pages) walk_pages(&ps, pages, pe, 0, 0, 0, 0, path);
        }
    }
    if (ps.npages == 0) collect_loose_pages(&ps);

    doc->npages = ps.npages;
    doc->width = ps.w;
    doc->height = ps.h;
    for (i = 0; i < (size_t) ps.nbufs; i++) free(ps.bufs[i]);
    free(ps.bufs);
    free(ps.objs);
    free(data);
    return ps.npages;
}

/* ------------------------------------------------------------------ JNI */

static jfieldID handle_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "i", "J");
}

static pdf_doc *get_doc(JNIEnv *env, jobject thiz) {
    jfieldID fid = handle_field(env, thiz);
    if (fid == NULL) return NULL;
    return (pdf_doc *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
}

static void free_doc(pdf_doc *doc) {
    if (doc == NULL) return;
    free(doc->width);
    free(doc->height);
    free(doc);
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_releaseFile(JNIEnv *env, jobject thiz) {
    jfieldID fid = handle_field(env, thiz);
    if (fid == NULL) return;
    pdf_doc *doc = (pdf_doc *) (intptr_t) (*env)->GetLongField(env, thiz, fid);
    free_doc(doc);
    (*env)->SetLongField(env, thiz, fid, (jlong) 0);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_openFile(JNIEnv *env, jobject thiz, jstring filename, jint nativeMemUsedMB) {
    /* reopening closes the previous document first */
    Java_com_obnomex_pdf_engine_PDFCore_releaseFile(env, thiz);
    if (filename == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) return 0;
    pdf_doc *doc = calloc(1, sizeof(pdf_doc));
    if (doc == NULL) {
        (*env)->ReleaseStringUTFChars(env, filename, path);
        return 0;
    }
    int n = parse_pdf(path, doc);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (n <= 0) {
        free_doc(doc);
        return n < 0 ? n : 0;
    }
    doc->selected = -1;
    doc->mem_mb = nativeMemUsedMB;
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), (jlong) (intptr_t) doc);
    return n;
}

JNIEXPORT void JNICALL Java_com_obnomex_pdf_engine_PDFCore_selectPage(JNIEnv *env, jobject thiz, jint pageNo) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc != NULL && pageNo >= 0 && pageNo < doc->npages) doc->selected = pageNo;
}

/* Paints the part (x, y, patchW x patchH) of the page scaled to pageW x pageH into the bitmap:
 * white with a dark frame along the page edges. */
static jboolean paint(JNIEnv *env, pdf_doc *doc, int pageNo, jobject bitmap, jint pageW, jint pageH, jint x, jint y, jint patchW, jint patchH) {
    if (doc == NULL || bitmap == NULL || pageNo < 0 || pageNo >= doc->npages) return JNI_FALSE;
    if (pageW <= 0 || pageH <= 0 || patchW <= 0 || patchH <= 0) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getW = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (getW == NULL || getH == NULL || setPixels == NULL) return JNI_FALSE;
    int bw = (*env)->CallIntMethod(env, bitmap, getW);
    int bh = (*env)->CallIntMethod(env, bitmap, getH);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    int w = patchW < bw ? patchW : bw;
    int h = patchH < bh ? patchH : bh;
    if (w <= 0 || h <= 0) return JNI_FALSE;

    int frame = (int) round_l((pageW < pageH ? pageW : pageH) / 150.0);
    if (frame < 1) frame = 1;
    const jint WHITE = (jint) 0xFFFFFFFF;
    const jint FRAME = (jint) 0xFF404040;

    int rows = 64;
    jintArray arr = (*env)->NewIntArray(env, w * rows);
    if (arr == NULL) return JNI_FALSE;
    jint *buf = malloc(sizeof(jint) * (size_t) w * rows);
    if (buf == NULL) return JNI_FALSE;
    int r0;
    for (r0 = 0; r0 < h; r0 += rows) {
        int n = (h - r0) < rows ? (h - r0) : rows;
        int r, c;
        for (r = 0; r < n; r++) {
            int py = y + r0 + r;
            int edgeRow = (py < frame) || (py >= pageH - frame);
            jint *row = buf + (size_t) r * w;
            for (c = 0; c < w; c++) {
                int px = x + c;
                row[c] = (edgeRow || px < frame || px >= pageW - frame) ? FRAME : WHITE;
            }
        }
        (*env)->SetIntArrayRegion(env, arr, 0, w * n, buf);
        (*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, w, 0, r0, w, n);
        if ((*env)->ExceptionCheck(env)) {
            free(buf);
            return JNI_FALSE;
        }
    }
    free(buf);
    (*env)->DeleteLocalRef(env, arr);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderSelectedPage(JNIEnv *env, jobject thiz, jobject bitmap, jint viewsWidth, jint viewHeight, jint canvasX, jint canvasY, jint canvasPatchWidth, jint canvasPatchHeight) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc == NULL) return JNI_FALSE;
    return paint(env, doc, doc->selected, bitmap, viewsWidth, viewHeight, canvasX, canvasY, canvasPatchWidth, canvasPatchHeight);
}

JNIEXPORT jboolean JNICALL Java_com_obnomex_pdf_engine_PDFCore_renderPage(JNIEnv *env, jobject thiz, jint pageNo, jobject bitmap, jint pageWidth, jint pageHeight, jint xPdfToRenderFrom, jint yPdfToRenderFrom, jint patchWidth, jint patchHeight) {
    return paint(env, get_doc(env, thiz), pageNo, bitmap, pageWidth, pageHeight, xPdfToRenderFrom, yPdfToRenderFrom, patchWidth, patchHeight);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageWidth(JNIEnv *env, jobject thiz, jint pageNo) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc == NULL || pageNo < 0 || pageNo >= doc->npages) return 0;
    return (jint) round_l(doc->width[pageNo]);
}

JNIEXPORT jint JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageHeight(JNIEnv *env, jobject thiz, jint pageNo) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc == NULL || pageNo < 0 || pageNo >= doc->npages) return 0;
    return (jint) round_l(doc->height[pageNo]);
}

JNIEXPORT jdouble JNICALL Java_com_obnomex_pdf_engine_PDFCore_getPageAspect(JNIEnv *env, jobject thiz, jint pageNo) {
    pdf_doc *doc = get_doc(env, thiz);
    if (doc == NULL || pageNo < 0 || pageNo >= doc->npages || doc->height[pageNo] <= 0) return 0;
    return doc->width[pageNo] / doc->height[pageNo];
}
