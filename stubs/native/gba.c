/*
 * gba.c - STAND-IN for the real native GBA emulation core (libgba.so).
 *
 * The real core is an engine that is not rebuilt in this project. This file implements only the
 * JNI natives that the Java code calls (com.ixravio.libs.gba.Link, com.ixravio.libs.gba.Console,
 * com.ixravio.free.gba.EmulatorActivity.gsv, com.ixravio.free.gba.MainActivity.initEmu), plainly
 * and from their inputs: it does not emulate a GBA. Written from the Java callers only.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libgba.so stubs/native/gba.c
 *
 * ---------------------------------------------------------------------------------------------
 * What the stand-in does
 * ---------------------------------------------------------------------------------------------
 * Link.loadRom(path, flag)   reads the whole file (a regular, non-empty file of at most 32 MiB),
 *                            keeps its bytes in a table keyed by its hash and returns the hash:
 *                            the MD5 of the file as 32 lowercase hex characters; NULL when the
 *                            file can't be read. Loading the same ROM again counts a reference;
 *                            Link.unloadRom(hash) drops one (the bytes are freed at zero). `flag`
 *                            is ignored. Open consoles keep working after their ROM is unloaded.
 * Link.loadBios(path)        true for a NULL path (no BIOS) or a readable file of exactly 16384
 *                            bytes, otherwise false.
 * Link.patchRom(a, b)        -1 (patching is not supported by the stand-in).
 * Link.nativeOpenConsole(hash, keys)
 *                            handle = slot index + 1 (> 0) for a loaded ROM's hash, else 0.
 *                            `keys` is the initial key state; -1 means none (0).
 * Link.nativeCloseConsole(console)
 *                            frees the slot and sets the console's `nativeConsole` field to 0.
 *                            Natives called on a closed console do nothing and return
 *                            0 / NULL / false.
 * Link.runFrame(render)      advances every open console by one frame (frame count + 1), then,
 *                            when `render` is true, draws the picture below into each console's
 *                            screen buffer (if it has one).
 * Console.reset(bootBios)    frame count back to 0 (keys, cheats and battery are kept).
 * Console.getRomCode()       byte[4]: ROM bytes 0xAC..0xAF (zeros when the ROM is shorter).
 * Console.getAudioSamples(buf, len)
 *                            writes min(len, buf.length) zero samples (silence) and returns
 *                            that count (0 for a NULL array or len <= 0).
 * Console.loadBattery(path, dir) / saveBattery()
 *                            battery memory is a 128 KiB array. loadBattery remembers the .sav
 *                            path and dir, clears the memory and, if the file `path` (or else
 *                            dir/<file name of path>) can be read, reads up to 128 KiB of it and
 *                            keeps the size read. saveBattery always writes the memory to the
 *                            remembered path (falling back to dir/<file name> when `path` can't
 *                            be opened): `size read` bytes, or 65536 bytes when nothing was read.
 *                            Every frame stores the frame count (32-bit little endian) in battery
 *                            bytes 0..3, so the file reflects the running game.
 * Console.addCheat(name, code, enabled)
 *                            code = one or more lines (separated by '\n', "\r\n" or ';'), each
 *                            "XXXXXXXX YYYYYYYY" (8+8 hex digits, GameShark / Action Replay) or
 *                            "XXXXXXXX YYYY" (8+4 hex digits, CodeBreaker); blank lines are
 *                            skipped, at least one code line is needed. Returns the new cheat's
 *                            index (0, 1, 2, ...) or -1 when the code can't be parsed (NULL,
 *                            empty, non-hex, wrong group count or lengths).
 *                            enableCheat(index, flag) (out-of-range index ignored), clearCheats().
 * Console.setOption(key, value)
 *                            keeps a small key/value list; NULL key is ignored, NULL value
 *                            removes the key.
 * Console.setTiltValue / setGyroValue / setSolarValue / enableRumble / enableSound: stored.
 * Console.getRumblePattern(long[]): JNI_FALSE.
 * EmulatorActivity.gsv(int): NULL for every index (the real strings live in the real core).
 * MainActivity.initEmu(): no-op.
 *
 * ---------------------------------------------------------------------------------------------
 * Save-state blob (Console.saveState(path) file contents == Console.saveStateToMemory() bytes)
 * ---------------------------------------------------------------------------------------------
 * Exactly 48 bytes, integers little endian:
 *   offset  0, 4 bytes : magic "GBAS" (0x47 0x42 0x41 0x53)
 *   offset  4, 4 bytes : version, uint32 = 1
 *   offset  8, 32 bytes: ROM hash, 32 lowercase hex ASCII characters (no terminator)
 *   offset 40, 4 bytes : frame count, uint32
 *   offset 44, 4 bytes : keys, uint32 (the value last given to setKeys)
 * saveState(path): 0 on success, -1 when the file can't be written.
 * loadState(path) / loadStateFromMemory(byte[]): 0 on success (frame count and keys restored);
 *   -3 unknown format (size != 48, bad magic or version, NULL array);
 *   -4 the state belongs to another ROM (hash differs);
 *   -1 I/O failure (missing / unreadable file, NULL path) or closed console.
 * saveStateToMemory(): the 48-byte blob (NULL for a closed console).
 *
 * ---------------------------------------------------------------------------------------------
 * Screen picture (drawn by runFrame(true) into the buffer given to setScreenBuffer)
 * ---------------------------------------------------------------------------------------------
 * 240x160 pixels, RGB565, pixel i = y*240 + x stored as a 16-bit value at byte offset 2*i,
 * little endian (the native order on every Android ABI and on x86-64: read it with
 * ByteOrder.LITTLE_ENDIAN / ByteOrder.nativeOrder()). With f = frame count (after the increment)
 * and k = keys:
 *   every pixel first gets a moving gradient:
 *       r = ((x + f) >> 3) & 0x1F,  g = ((y + f) >> 2) & 0x3F,  b = ((x + y) >> 4) & 0x1F,
 *       pixel = (r << 11) | (g << 5) | b
 *   key bars: for each bit n (0..15) set in k, the block x in [15n, 15n+13], y in [144, 159]
 *       is white (0xFFFF)
 *   then, last:
 *       pixel 0 = f & 0xFFFF
 *       pixel 1 = k & 0xFFFF
 *       pixel 2 = number of enabled cheats & 0xFFFF
 * Only as many pixels as fit in the buffer's capacity are written (ByteBuffer, ShortBuffer,
 * CharBuffer, IntBuffer... views are all measured in bytes). A non-direct buffer or NULL
 * clears the console's screen buffer.
 *
 * Threading: runFrame may run on an emulator thread while other natives run on the UI thread;
 * one pthread mutex guards the ROM and console tables.
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define SCREEN_W 240
#define SCREEN_H 160
#define MAX_ROMS 64
#define MAX_CONSOLES 32
#define MAX_ROM_SIZE (32u * 1024u * 1024u)
#define BIOS_SIZE 16384
#define BATTERY_MAX (128 * 1024)
#define BATTERY_DEFAULT (64 * 1024)
#define MAX_OPTIONS 64

#define STATE_SIZE 48
#define STATE_VERSION 1u
#define STATE_OFF_MAGIC 0
#define STATE_OFF_VERSION 4
#define STATE_OFF_HASH 8
#define STATE_OFF_FRAMES 40
#define STATE_OFF_KEYS 44

#define ERR_IO (-1)
#define ERR_FORMAT (-3)
#define ERR_OTHER_ROM (-4)

/* ------------------------------------------------------------------------------------------ */
/* MD5 (RFC 1321)                                                                             */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    uint32_t a, b, c, d;
    uint64_t len;
    unsigned char buf[64];
    size_t used;
} md5_ctx;

static const uint32_t md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};

static const unsigned char md5_r[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(md5_ctx *ctx, const unsigned char *p)
{
    uint32_t w[16];
    uint32_t a = ctx->a, b = ctx->b, c = ctx->c, d = ctx->d;
    int i;

    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] | ((uint32_t) p[4 * i + 1] << 8) |
               ((uint32_t) p[4 * i + 2] << 16) | ((uint32_t) p[4 * i + 3] << 24);

    for (i = 0; i < 64; i++) {
        uint32_t f, t;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) & 15;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) & 15;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) & 15;
        }
        t = d;
        d = c;
        c = b;
        f = a + f + md5_k[i] + w[g];
        b = b + ((f << md5_r[i]) | (f >> (32 - md5_r[i])));
        a = t;
    }
    ctx->a += a;
    ctx->b += b;
    ctx->c += c;
    ctx->d += d;
}

static void md5_init(md5_ctx *ctx)
{
    ctx->a = 0x67452301;
    ctx->b = 0xefcdab89;
    ctx->c = 0x98badcfe;
    ctx->d = 0x10325476;
    ctx->len = 0;
    ctx->used = 0;
}

static void md5_update(md5_ctx *ctx, const unsigned char *data, size_t n)
{
    ctx->len += n;
    if (ctx->used) {
        size_t take = 64 - ctx->used;
        if (take > n)
            take = n;
        memcpy(ctx->buf + ctx->used, data, take);
        ctx->used += take;
        data += take;
        n -= take;
        if (ctx->used < 64)
            return;
        md5_block(ctx, ctx->buf);
        ctx->used = 0;
    }
    while (n >= 64) {
        md5_block(ctx, data);
        data += 64;
        n -= 64;
    }
    if (n) {
        memcpy(ctx->buf, data, n);
        ctx->used = n;
    }
}

/* out: 32 lowercase hex characters plus a terminating NUL */
static void md5_final_hex(md5_ctx *ctx, char out[33])
{
    static const char hex[] = "0123456789abcdef";
    unsigned char pad[72];
    unsigned char digest[16];
    uint64_t bits = ctx->len * 8;
    size_t padlen = (ctx->used < 56) ? (56 - ctx->used) : (120 - ctx->used);
    uint32_t v[4];
    int i;

    memset(pad, 0, sizeof pad);
    pad[0] = 0x80;
    for (i = 0; i < 8; i++)
        pad[padlen + i] = (unsigned char) (bits >> (8 * i));
    md5_update(ctx, pad, padlen + 8);

    v[0] = ctx->a;
    v[1] = ctx->b;
    v[2] = ctx->c;
    v[3] = ctx->d;
    for (i = 0; i < 16; i++)
        digest[i] = (unsigned char) (v[i / 4] >> (8 * (i % 4)));
    for (i = 0; i < 16; i++) {
        out[2 * i] = hex[digest[i] >> 4];
        out[2 * i + 1] = hex[digest[i] & 15];
    }
    out[32] = '\0';
}

/* ------------------------------------------------------------------------------------------ */
/* Tables                                                                                     */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    int used;
    int refs;
    char hash[33];
    unsigned char *data;
    size_t size;
} rom_entry;

typedef struct {
    int enabled;
    int lines;           /* number of code lines */
    uint32_t first_addr; /* first group of the first line */
} cheat_entry;

typedef struct {
    char *key;
    char *value;
} option_entry;

typedef struct {
    int used;
    char hash[33];
    unsigned char code[4];

    uint32_t frames;
    uint32_t keys;

    jobject screen_ref;        /* global ref to the direct buffer, or NULL */
    unsigned char *screen;     /* its address */
    size_t screen_pixels;      /* pixels that fit in it (<= 240*160) */

    int sound;
    int rumble;
    int tilt_x, tilt_y, gyro, solar;

    unsigned char battery[BATTERY_MAX];
    size_t battery_size;       /* bytes read from the .sav file (0: none) */
    char *battery_path;
    char *battery_dir;

    cheat_entry *cheats;
    int cheat_count;
    int cheat_cap;

    option_entry options[MAX_OPTIONS];
    int option_count;
} console_entry;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static rom_entry g_roms[MAX_ROMS];
static console_entry *g_consoles[MAX_CONSOLES];
static jfieldID g_console_field;
static int g_bios_loaded;

static void put_le32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char) v;
    p[1] = (unsigned char) (v >> 8);
    p[2] = (unsigned char) (v >> 16);
    p[3] = (unsigned char) (v >> 24);
}

static uint32_t get_le32(const unsigned char *p)
{
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16) | ((uint32_t) p[3] << 24);
}

static char *dup_str(const char *s)
{
    char *d;
    size_t n;
    if (!s)
        return NULL;
    n = strlen(s) + 1;
    d = malloc(n);
    if (d)
        memcpy(d, s, n);
    return d;
}

/* Reads the `nativeConsole` field of a Console object. */
static jint handle_of(JNIEnv *env, jobject console)
{
    if (!console)
        return 0;
    if (!g_console_field) {
        jclass cls = (*env)->GetObjectClass(env, console);
        g_console_field = (*env)->GetFieldID(env, cls, "nativeConsole", "I");
        (*env)->DeleteLocalRef(env, cls);
        if (!g_console_field) {
            (*env)->ExceptionClear(env);
            return 0;
        }
    }
    return (*env)->GetIntField(env, console, g_console_field);
}

/* Caller holds g_lock. */
static console_entry *console_at(jint handle)
{
    if (handle <= 0 || handle > MAX_CONSOLES)
        return NULL;
    return g_consoles[handle - 1];
}

/* Locks g_lock and returns the console, or unlocks and returns NULL. */
static console_entry *lock_console(JNIEnv *env, jobject thiz)
{
    jint h = handle_of(env, thiz);
    console_entry *c;
    pthread_mutex_lock(&g_lock);
    c = console_at(h);
    if (!c)
        pthread_mutex_unlock(&g_lock);
    return c;
}

static void unlock(void)
{
    pthread_mutex_unlock(&g_lock);
}

static rom_entry *find_rom(const char *hash)
{
    int i;
    for (i = 0; i < MAX_ROMS; i++)
        if (g_roms[i].used && strcmp(g_roms[i].hash, hash) == 0)
            return &g_roms[i];
    return NULL;
}

static void free_console(JNIEnv *env, console_entry *c)
{
    int i;
    if (c->screen_ref)
        (*env)->DeleteGlobalRef(env, c->screen_ref);
    free(c->battery_path);
    free(c->battery_dir);
    free(c->cheats);
    for (i = 0; i < c->option_count; i++) {
        free(c->options[i].key);
        free(c->options[i].value);
    }
    free(c);
}

/* Reads a whole regular file (size limit max_size). Returns malloc'd bytes or NULL. */
static unsigned char *read_file(const char *path, size_t max_size, size_t *out_size)
{
    FILE *f;
    struct stat st;
    unsigned char *data;
    size_t size, got;

    f = fopen(path, "rb");
    if (!f)
        return NULL;
    if (fstat(fileno(f), &st) != 0 || !S_ISREG(st.st_mode) || st.st_size < 0 ||
        (uint64_t) st.st_size > (uint64_t) max_size) {
        fclose(f);
        return NULL;
    }
    size = (size_t) st.st_size;
    data = malloc(size ? size : 1);
    if (!data) {
        fclose(f);
        return NULL;
    }
    got = fread(data, 1, size, f);
    if (got != size || ferror(f)) {
        free(data);
        fclose(f);
        return NULL;
    }
    fclose(f);
    *out_size = size;
    return data;
}

static const char *base_name(const char *path)
{
    const char *s = strrchr(path, '/');
    return s ? s + 1 : path;
}

/* dir + "/" + file name of path; malloc'd, or NULL */
static char *fallback_path(const char *dir, const char *path)
{
    const char *name;
    char *out;
    size_t n;
    if (!dir || !path || !*dir)
        return NULL;
    name = base_name(path);
    if (!*name)
        return NULL;
    n = strlen(dir) + 1 + strlen(name) + 1;
    out = malloc(n);
    if (out)
        snprintf(out, n, "%s/%s", dir, name);
    return out;
}

/* Opens path, or else the file of the same name in dir; NULL when neither opens. */
static FILE *open_with_fallback(const char *dir, const char *path, const char *mode)
{
    FILE *f = fopen(path, mode);
    if (!f) {
        char *alt = fallback_path(dir, path);
        if (alt) {
            f = fopen(alt, mode);
            free(alt);
        }
    }
    return f;
}

/* ------------------------------------------------------------------------------------------ */
/* State blob                                                                                 */
/* ------------------------------------------------------------------------------------------ */

static void state_build(const console_entry *c, unsigned char out[STATE_SIZE])
{
    memcpy(out + STATE_OFF_MAGIC, "GBAS", 4);
    put_le32(out + STATE_OFF_VERSION, STATE_VERSION);
    memcpy(out + STATE_OFF_HASH, c->hash, 32);
    put_le32(out + STATE_OFF_FRAMES, c->frames);
    put_le32(out + STATE_OFF_KEYS, c->keys);
}

static int state_apply(console_entry *c, const unsigned char *in, size_t size)
{
    if (size != STATE_SIZE || memcmp(in + STATE_OFF_MAGIC, "GBAS", 4) != 0 ||
        get_le32(in + STATE_OFF_VERSION) != STATE_VERSION)
        return ERR_FORMAT;
    if (memcmp(in + STATE_OFF_HASH, c->hash, 32) != 0)
        return ERR_OTHER_ROM;
    c->frames = get_le32(in + STATE_OFF_FRAMES);
    c->keys = get_le32(in + STATE_OFF_KEYS);
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Picture                                                                                    */
/* ------------------------------------------------------------------------------------------ */

static void put_pixel(unsigned char *p, size_t i, unsigned v)
{
    p[2 * i] = (unsigned char) (v & 0xFF);
    p[2 * i + 1] = (unsigned char) ((v >> 8) & 0xFF);
}

static void draw_frame(const console_entry *c)
{
    unsigned char *p = c->screen;
    size_t n = c->screen_pixels;
    uint32_t f = c->frames;
    uint32_t k = c->keys;
    unsigned enabled = 0;
    size_t i;
    int bit;

    for (i = 0; i < n; i++) {
        unsigned x = (unsigned) (i % SCREEN_W);
        unsigned y = (unsigned) (i / SCREEN_W);
        unsigned r = ((x + f) >> 3) & 0x1F;
        unsigned g = ((y + f) >> 2) & 0x3F;
        unsigned b = ((x + y) >> 4) & 0x1F;
        put_pixel(p, i, (r << 11) | (g << 5) | b);
    }

    for (bit = 0; bit < 16; bit++) {
        unsigned x, y;
        if (!((k >> bit) & 1))
            continue;
        for (y = 144; y < SCREEN_H; y++)
            for (x = (unsigned) bit * 15; x < (unsigned) bit * 15 + 14; x++) {
                i = (size_t) y * SCREEN_W + x;
                if (i < n)
                    put_pixel(p, i, 0xFFFF);
            }
    }

    for (i = 0; i < (size_t) c->cheat_count; i++)
        if (c->cheats[i].enabled)
            enabled++;

    if (n > 0)
        put_pixel(p, 0, f & 0xFFFF);
    if (n > 1)
        put_pixel(p, 1, k & 0xFFFF);
    if (n > 2)
        put_pixel(p, 2, enabled & 0xFFFF);
}

/* ------------------------------------------------------------------------------------------ */
/* Cheats                                                                                     */
/* ------------------------------------------------------------------------------------------ */

static int is_hex(char ch)
{
    return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
}

static int is_blank(char ch)
{
    return ch == ' ' || ch == '\t' || ch == '\r';
}

/*
 * Parses one line [s, e). Returns 1 for a valid code line, 0 for a blank line, -1 for an error.
 * *addr gets the first group's value.
 */
static int parse_cheat_line(const char *s, const char *e, uint32_t *addr)
{
    size_t lens[3];
    int groups = 0;
    uint32_t first = 0;

    while (s < e) {
        const char *start;
        while (s < e && is_blank(*s))
            s++;
        if (s >= e)
            break;
        start = s;
        while (s < e && !is_blank(*s)) {
            if (!is_hex(*s))
                return -1;
            s++;
        }
        if (groups >= 2)
            return -1;
        lens[groups] = (size_t) (s - start);
        if (groups == 0 && lens[0] == 8) {
            const char *q;
            for (q = start; q < s; q++) {
                char ch = *q;
                unsigned d = (ch <= '9') ? (unsigned) (ch - '0')
                           : (ch <= 'F') ? (unsigned) (ch - 'A' + 10) : (unsigned) (ch - 'a' + 10);
                first = (first << 4) | d;
            }
        }
        groups++;
    }
    if (groups == 0)
        return 0;
    if (groups != 2 || lens[0] != 8 || (lens[1] != 8 && lens[1] != 4))
        return -1;
    *addr = first;
    return 1;
}

/* Returns the number of code lines, or -1. */
static int parse_cheat(const char *code, uint32_t *first_addr)
{
    const char *s = code;
    int lines = 0;
    while (*s) {
        const char *e = s;
        uint32_t addr = 0;
        int r;
        while (*e && *e != '\n' && *e != ';')
            e++;
        r = parse_cheat_line(s, e, &addr);
        if (r < 0)
            return -1;
        if (r > 0) {
            if (lines == 0)
                *first_addr = addr;
            lines++;
        }
        s = *e ? e + 1 : e;
    }
    return lines > 0 ? lines : -1;
}

/* ------------------------------------------------------------------------------------------ */
/* Library                                                                                    */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}

/* ------------------------------------------------------------------------------------------ */
/* com.ixravio.libs.gba.Link                                                                  */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jboolean JNICALL
Java_com_ixravio_libs_gba_Link_loadBios(JNIEnv *env, jobject thiz, jstring jpath)
{
    const char *path;
    unsigned char *data;
    size_t size = 0;
    jboolean ok;
    (void) thiz;

    if (!jpath) {
        pthread_mutex_lock(&g_lock);
        g_bios_loaded = 0;
        unlock();
        return JNI_TRUE;
    }
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return JNI_FALSE;
    data = read_file(path, BIOS_SIZE, &size);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    ok = (data && size == BIOS_SIZE) ? JNI_TRUE : JNI_FALSE;
    free(data);
    pthread_mutex_lock(&g_lock);
    if (ok)
        g_bios_loaded = 1;
    unlock();
    return ok;
}

JNIEXPORT jstring JNICALL
Java_com_ixravio_libs_gba_Link_loadRom(JNIEnv *env, jobject thiz, jstring jpath, jboolean flag)
{
    const char *path;
    unsigned char *data;
    size_t size = 0;
    md5_ctx md5;
    char hash[33];
    rom_entry *r;
    int i;
    (void) thiz;
    (void) flag;

    if (!jpath)
        return NULL;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return NULL;
    data = read_file(path, MAX_ROM_SIZE, &size);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!data)
        return NULL;
    if (size == 0) {
        free(data);
        return NULL;
    }

    md5_init(&md5);
    md5_update(&md5, data, size);
    md5_final_hex(&md5, hash);

    pthread_mutex_lock(&g_lock);
    r = find_rom(hash);
    if (r) {
        r->refs++;
        free(data);
    } else {
        for (i = 0; i < MAX_ROMS && g_roms[i].used; i++)
            ;
        if (i == MAX_ROMS) {
            unlock();
            free(data);
            return NULL;
        }
        r = &g_roms[i];
        r->used = 1;
        r->refs = 1;
        memcpy(r->hash, hash, 33);
        r->data = data;
        r->size = size;
    }
    unlock();
    return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Link_unloadRom(JNIEnv *env, jobject thiz, jstring jhash)
{
    const char *hash;
    rom_entry *r;
    (void) thiz;

    if (!jhash)
        return;
    hash = (*env)->GetStringUTFChars(env, jhash, NULL);
    if (!hash)
        return;
    pthread_mutex_lock(&g_lock);
    r = find_rom(hash);
    if (r && --r->refs <= 0) {
        free(r->data);
        memset(r, 0, sizeof *r);
    }
    unlock();
    (*env)->ReleaseStringUTFChars(env, jhash, hash);
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Link_nativeOpenConsole(JNIEnv *env, jobject thiz, jstring jhash, jint keys)
{
    const char *hash;
    rom_entry *r;
    console_entry *c;
    jint handle = 0;
    int i;
    (void) thiz;

    if (!jhash)
        return 0;
    hash = (*env)->GetStringUTFChars(env, jhash, NULL);
    if (!hash)
        return 0;
    pthread_mutex_lock(&g_lock);
    r = find_rom(hash);
    if (r) {
        for (i = 0; i < MAX_CONSOLES && g_consoles[i]; i++)
            ;
        if (i < MAX_CONSOLES && (c = calloc(1, sizeof *c)) != NULL) {
            c->used = 1;
            memcpy(c->hash, r->hash, 33);
            if (r->size >= 0xB0)
                memcpy(c->code, r->data + 0xAC, 4);
            c->keys = (keys == -1) ? 0u : (uint32_t) keys;
            c->sound = 1;
            g_consoles[i] = c;
            handle = i + 1;
        }
    }
    unlock();
    (*env)->ReleaseStringUTFChars(env, jhash, hash);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Link_nativeCloseConsole(JNIEnv *env, jobject thiz, jobject console)
{
    jint h;
    console_entry *c;
    (void) thiz;

    if (!console)
        return;
    h = handle_of(env, console);
    pthread_mutex_lock(&g_lock);
    c = console_at(h);
    if (c) {
        g_consoles[h - 1] = NULL;
        free_console(env, c);
    }
    unlock();
    if (c && g_console_field)
        (*env)->SetIntField(env, console, g_console_field, 0);
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Link_runFrame(JNIEnv *env, jobject thiz, jboolean render)
{
    int i;
    (void) env;
    (void) thiz;

    pthread_mutex_lock(&g_lock);
    for (i = 0; i < MAX_CONSOLES; i++) {
        console_entry *c = g_consoles[i];
        if (!c)
            continue;
        c->frames++;
        put_le32(c->battery, c->frames);
        if (render && c->screen && c->screen_pixels)
            draw_frame(c);
    }
    unlock();
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Link_patchRom(JNIEnv *env, jclass cls, jstring a, jstring b)
{
    (void) env;
    (void) cls;
    (void) a;
    (void) b;
    return -1;
}

/* ------------------------------------------------------------------------------------------ */
/* com.ixravio.libs.gba.Console                                                               */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_nativeInitIds(JNIEnv *env, jclass cls)
{
    jfieldID fid = (*env)->GetFieldID(env, cls, "nativeConsole", "I");
    if (fid)
        g_console_field = fid;
}

JNIEXPORT jstring JNICALL
Java_com_ixravio_libs_gba_Console_getRomHash(JNIEnv *env, jobject thiz)
{
    char hash[33];
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return NULL;
    memcpy(hash, c->hash, 33);
    unlock();
    return (*env)->NewStringUTF(env, hash);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ixravio_libs_gba_Console_getRomCode(JNIEnv *env, jobject thiz)
{
    unsigned char code[4];
    jbyteArray arr;
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return NULL;
    memcpy(code, c->code, 4);
    unlock();
    arr = (*env)->NewByteArray(env, 4);
    if (arr)
        (*env)->SetByteArrayRegion(env, arr, 0, 4, (const jbyte *) code);
    return arr;
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_setKeys(JNIEnv *env, jobject thiz, jint keys)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->keys = (uint32_t) keys;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_reset(JNIEnv *env, jobject thiz, jboolean boot_bios)
{
    console_entry *c = lock_console(env, thiz);
    (void) boot_bios;
    if (!c)
        return;
    c->frames = 0;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_setScreenBuffer(JNIEnv *env, jobject thiz, jobject buffer)
{
    unsigned char *addr = NULL;
    size_t pixels = 0;
    jobject ref = NULL;
    console_entry *c;

    if (buffer) {
        addr = (*env)->GetDirectBufferAddress(env, buffer);
        if (addr) {
            jlong cap = (*env)->GetDirectBufferCapacity(env, buffer);
            jlong elem = 1;
            static const struct { const char *name; jlong size; } kinds[] = {
                { "java/nio/ShortBuffer", 2 }, { "java/nio/CharBuffer", 2 },
                { "java/nio/IntBuffer", 4 }, { "java/nio/FloatBuffer", 4 },
                { "java/nio/LongBuffer", 8 }, { "java/nio/DoubleBuffer", 8 },
            };
            size_t i;
            for (i = 0; i < sizeof kinds / sizeof kinds[0]; i++) {
                jclass k = (*env)->FindClass(env, kinds[i].name);
                if (!k) {
                    (*env)->ExceptionClear(env);
                    continue;
                }
                if ((*env)->IsInstanceOf(env, buffer, k)) {
                    elem = kinds[i].size;
                    (*env)->DeleteLocalRef(env, k);
                    break;
                }
                (*env)->DeleteLocalRef(env, k);
            }
            if (cap > 0) {
                jlong px = cap * elem / 2;
                if (px > SCREEN_W * SCREEN_H)
                    px = SCREEN_W * SCREEN_H;
                pixels = (size_t) px;
            }
            if (pixels)
                ref = (*env)->NewGlobalRef(env, buffer);
            if (!ref) {
                addr = NULL;
                pixels = 0;
            }
        }
    }

    c = lock_console(env, thiz);
    if (!c) {
        if (ref)
            (*env)->DeleteGlobalRef(env, ref);
        return;
    }
    if (c->screen_ref)
        (*env)->DeleteGlobalRef(env, c->screen_ref);
    c->screen_ref = ref;
    c->screen = ref ? addr : NULL;
    c->screen_pixels = ref ? pixels : 0;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_enableSound(JNIEnv *env, jobject thiz, jboolean on)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->sound = on ? 1 : 0;
    unlock();
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Console_getAudioSamples(JNIEnv *env, jobject thiz, jshortArray buf, jint len)
{
    jint n;
    jshort *p;
    console_entry *c;

    c = lock_console(env, thiz);
    if (!c)
        return 0;
    unlock();
    if (!buf || len <= 0)
        return 0;
    n = (*env)->GetArrayLength(env, buf);
    if (len < n)
        n = len;
    if (n <= 0)
        return 0;
    p = (*env)->GetPrimitiveArrayCritical(env, buf, NULL);
    if (!p)
        return 0;
    memset(p, 0, (size_t) n * sizeof(jshort));
    (*env)->ReleasePrimitiveArrayCritical(env, buf, p, 0);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Console_saveState(JNIEnv *env, jobject thiz, jstring jpath)
{
    unsigned char blob[STATE_SIZE];
    const char *path;
    FILE *f;
    int ok;
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return ERR_IO;
    state_build(c, blob);
    unlock();

    if (!jpath)
        return ERR_IO;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return ERR_IO;
    f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f)
        return ERR_IO;
    ok = fwrite(blob, 1, STATE_SIZE, f) == STATE_SIZE;
    if (fclose(f) != 0)
        ok = 0;
    return ok ? 0 : ERR_IO;
}

JNIEXPORT jbyteArray JNICALL
Java_com_ixravio_libs_gba_Console_saveStateToMemory(JNIEnv *env, jobject thiz)
{
    unsigned char blob[STATE_SIZE];
    jbyteArray arr;
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return NULL;
    state_build(c, blob);
    unlock();
    arr = (*env)->NewByteArray(env, STATE_SIZE);
    if (arr)
        (*env)->SetByteArrayRegion(env, arr, 0, STATE_SIZE, (const jbyte *) blob);
    return arr;
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Console_loadState(JNIEnv *env, jobject thiz, jstring jpath)
{
    unsigned char blob[STATE_SIZE + 1];
    const char *path;
    FILE *f;
    size_t n;
    int err, rc;
    console_entry *c;

    if (!jpath)
        return ERR_IO;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return ERR_IO;
    f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!f)
        return ERR_IO;
    n = fread(blob, 1, sizeof blob, f);
    err = ferror(f);
    fclose(f);
    if (err)
        return ERR_IO;

    c = lock_console(env, thiz);
    if (!c)
        return ERR_IO;
    rc = state_apply(c, blob, n);
    unlock();
    return rc;
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Console_loadStateFromMemory(JNIEnv *env, jobject thiz, jbyteArray arr)
{
    unsigned char blob[STATE_SIZE];
    jsize n;
    int rc;
    console_entry *c;

    if (!arr)
        return ERR_FORMAT;
    n = (*env)->GetArrayLength(env, arr);
    if (n != STATE_SIZE)
        return ERR_FORMAT;
    (*env)->GetByteArrayRegion(env, arr, 0, STATE_SIZE, (jbyte *) blob);

    c = lock_console(env, thiz);
    if (!c)
        return ERR_IO;
    rc = state_apply(c, blob, STATE_SIZE);
    unlock();
    return rc;
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_loadBattery(JNIEnv *env, jobject thiz, jstring jpath, jstring jdir)
{
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    const char *dir = jdir ? (*env)->GetStringUTFChars(env, jdir, NULL) : NULL;
    console_entry *c;
    FILE *f = NULL;
    size_t got = 0;

    if (path)
        f = open_with_fallback(dir, path, "rb");

    c = lock_console(env, thiz);
    if (c) {
        free(c->battery_path);
        free(c->battery_dir);
        c->battery_path = dup_str(path);
        c->battery_dir = dup_str(dir);
        memset(c->battery, 0, sizeof c->battery);
        if (f) {
            got = fread(c->battery, 1, BATTERY_MAX, f);
            if (ferror(f)) {
                memset(c->battery, 0, sizeof c->battery);
                got = 0;
            }
        }
        c->battery_size = got;
        unlock();
    }
    if (f)
        fclose(f);
    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (dir)
        (*env)->ReleaseStringUTFChars(env, jdir, dir);
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_saveBattery(JNIEnv *env, jobject thiz)
{
    unsigned char *data;
    char *path, *dir;
    size_t size;
    FILE *f;
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    if (!c->battery_path) {
        unlock();
        return;
    }
    size = c->battery_size ? c->battery_size : BATTERY_DEFAULT;
    data = malloc(size);
    path = dup_str(c->battery_path);
    dir = dup_str(c->battery_dir);
    if (data)
        memcpy(data, c->battery, size);
    unlock();

    if (data && path) {
        f = open_with_fallback(dir, path, "wb");
        if (f) {
            fwrite(data, 1, size, f);
            fclose(f);
        }
    }
    free(data);
    free(path);
    free(dir);
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_setOption(JNIEnv *env, jobject thiz, jstring jkey, jstring jvalue)
{
    const char *key, *value;
    console_entry *c;
    int i;

    if (!jkey)
        return;
    key = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (!key)
        return;
    value = jvalue ? (*env)->GetStringUTFChars(env, jvalue, NULL) : NULL;

    c = lock_console(env, thiz);
    if (c) {
        for (i = 0; i < c->option_count; i++)
            if (strcmp(c->options[i].key, key) == 0)
                break;
        if (i < c->option_count) {
            free(c->options[i].value);
            if (value) {
                c->options[i].value = dup_str(value);
            } else {
                free(c->options[i].key);
                c->options[i] = c->options[--c->option_count];
            }
        } else if (value && c->option_count < MAX_OPTIONS) {
            char *k = dup_str(key), *v = dup_str(value);
            if (k && v) {
                c->options[c->option_count].key = k;
                c->options[c->option_count].value = v;
                c->option_count++;
            } else {
                free(k);
                free(v);
            }
        }
        unlock();
    }
    if (value)
        (*env)->ReleaseStringUTFChars(env, jvalue, value);
    (*env)->ReleaseStringUTFChars(env, jkey, key);
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_clearCheats(JNIEnv *env, jobject thiz)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->cheat_count = 0;
    unlock();
}

JNIEXPORT jint JNICALL
Java_com_ixravio_libs_gba_Console_addCheat(JNIEnv *env, jobject thiz, jstring jname, jstring jcode,
                                           jboolean enabled)
{
    const char *code;
    uint32_t first = 0;
    int lines;
    jint index = -1;
    console_entry *c;
    (void) jname;

    if (!jcode)
        return -1;
    code = (*env)->GetStringUTFChars(env, jcode, NULL);
    if (!code)
        return -1;
    lines = parse_cheat(code, &first);
    (*env)->ReleaseStringUTFChars(env, jcode, code);
    if (lines <= 0)
        return -1;

    c = lock_console(env, thiz);
    if (!c)
        return -1;
    if (c->cheat_count == c->cheat_cap) {
        int cap = c->cheat_cap ? c->cheat_cap * 2 : 8;
        cheat_entry *n = realloc(c->cheats, (size_t) cap * sizeof *n);
        if (!n) {
            unlock();
            return -2;
        }
        c->cheats = n;
        c->cheat_cap = cap;
    }
    index = c->cheat_count++;
    c->cheats[index].enabled = enabled ? 1 : 0;
    c->cheats[index].lines = lines;
    c->cheats[index].first_addr = first;
    unlock();
    return index;
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_enableCheat(JNIEnv *env, jobject thiz, jint index, jboolean on)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    if (index >= 0 && index < c->cheat_count)
        c->cheats[index].enabled = on ? 1 : 0;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_setTiltValue(JNIEnv *env, jobject thiz, jint x, jint y)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->tilt_x = x;
    c->tilt_y = y;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_setGyroValue(JNIEnv *env, jobject thiz, jint v)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->gyro = v;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_setSolarValue(JNIEnv *env, jobject thiz, jint v)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->solar = v;
    unlock();
}

JNIEXPORT void JNICALL
Java_com_ixravio_libs_gba_Console_enableRumble(JNIEnv *env, jobject thiz, jboolean on)
{
    console_entry *c = lock_console(env, thiz);
    if (!c)
        return;
    c->rumble = on ? 1 : 0;
    unlock();
}

JNIEXPORT jboolean JNICALL
Java_com_ixravio_libs_gba_Console_getRumblePattern(JNIEnv *env, jobject thiz, jlongArray pattern)
{
    (void) env;
    (void) thiz;
    (void) pattern;
    return JNI_FALSE;
}

/* ------------------------------------------------------------------------------------------ */
/* com.ixravio.free.gba                                                                       */
/* ------------------------------------------------------------------------------------------ */

/* The app's hidden strings live in the real native library; the stand-in never returns them. */
JNIEXPORT jstring JNICALL
Java_com_ixravio_free_gba_EmulatorActivity_gsv(JNIEnv *env, jobject thiz, jint index)
{
    (void) env;
    (void) thiz;
    (void) index;
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_ixravio_free_gba_MainActivity_initEmu(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
}
