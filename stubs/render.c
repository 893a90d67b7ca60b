/*
 * Stand-in for the "render" JNI library: NativeRenderer's five natives.
 *
 * It stands for a text renderer (font loading, measuring and drawing of Arabic text), which cannot
 * be had here. This stand-in does no shaping and draws no glyphs: every character is a plain box of
 * fixed width, proportional to the point size, and the text runs right to left (the last character
 * is leftmost). The combining marks ArabicTextView lists in SIGNS take no width: their box sits on
 * the letter before them, above its body, with an advance of 0. The vertical metrics come from the
 * loaded font's 'head' and 'hhea' tables when it has them.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

typedef struct {
    int units_per_em, ascender, descender, line_gap;
} Font;

typedef struct {
    int adv, ascent, descent, line_height, mark_height;
} Metrics;

static const jchar SIGNS[] = {0x0652, 0x0651, 0x0670, 0x0653, 0x064e, 0x064b, 0x064f, 0x064c, 0x0650, 0x064d};

static int is_sign(jchar c)
{
    size_t i;
    for (i = 0; i < sizeof(SIGNS) / sizeof(SIGNS[0]); i++)
        if (SIGNS[i] == c)
            return 1;
    return 0;
}

static int be16(const unsigned char *p) { return (short) ((p[0] << 8) | p[1]); }
static unsigned be32(const unsigned char *p) { return ((unsigned) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }

/* Finds a table of a TrueType/OpenType font; NULL when absent or cut short. */
static const unsigned char *find_table(const unsigned char *f, size_t len, const char *tag, size_t need)
{
    unsigned i, n;
    if (len < 12)
        return NULL;
    n = (unsigned) be16(f + 4) & 0xffff;
    for (i = 0; i < n && 12 + 16 * (size_t) (i + 1) <= len; i++) {
        const unsigned char *rec = f + 12 + 16 * i;
        size_t off = be32(rec + 8);
        if (memcmp(rec, tag, 4) == 0 && off + need <= len)
            return f + off;
    }
    return NULL;
}

static Metrics metrics(jlong ctx, jint pt)
{
    /* Without a font (handle 0) or its tables: ascent 0.8 em, descent 0.2 em, no line gap. */
    Font def = {1000, 800, -200, 0};
    Font *font = ctx ? (Font *) (intptr_t) ctx : &def;
    Metrics m;
    if (pt < 1)
        pt = 1;
    m.adv = pt * 3 / 5 > 1 ? pt * 3 / 5 : 1;
    m.ascent = pt * font->ascender / font->units_per_em;
    m.descent = -pt * font->descender / font->units_per_em;
    if (m.ascent < 1)
        m.ascent = 1;
    if (m.descent < 1)
        m.descent = 1;
    m.line_height = m.ascent + m.descent + pt * font->line_gap / font->units_per_em;
    m.mark_height = m.ascent / 4 > 1 ? m.ascent / 4 : 1;
    return m;
}

/* Width of the text: one advance per character that is not a mark, at least one when not empty. */
static int text_width(const jchar *s, jsize n, const Metrics *m)
{
    jsize i;
    int count = 0;
    for (i = 0; i < n; i++)
        if (!is_sign(s[i]))
            count++;
    if (count == 0 && n > 0)
        count = 1;
    return count * m->adv;
}

/*
 * Box of character i (logical order) in a text of the given width: letter number k from the start
 * lies k advances left of the right edge; a mark takes the box of the letter before it.
 */
static void char_box(const jchar *s, jsize i, int width, const Metrics *m, int *left, int *right)
{
    jsize j;
    int k = 0, base = -1;
    for (j = 0; j <= i; j++)
        if (!is_sign(s[j])) {
            base = k;
            k++;
        }
    if (base < 0)
        base = 0;
    *right = width - base * m->adv;
    *left = *right - m->adv;
}

JNIEXPORT jlong JNICALL Java_com_jalnebex_app_qasidah_text_NativeRenderer_loadFont(JNIEnv *env, jobject obj, jbyteArray bytes)
{
    jsize len = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    unsigned char *data = malloc(len > 0 ? len : 1);
    const unsigned char *head, *hhea;
    Font *font = calloc(1, sizeof(Font));
    if (!data || !font) {
        free(data);
        free(font);
        return 0;
    }
    if (len > 0)
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) data);
    head = find_table(data, len, "head", 54);
    hhea = find_table(data, len, "hhea", 36);
    font->units_per_em = head ? be16(head + 18) & 0xffff : 0;
    if (font->units_per_em > 0 && hhea && be16(hhea + 4) > 0) {
        font->ascender = be16(hhea + 4);
        font->descender = be16(hhea + 6);
        font->line_gap = be16(hhea + 8) > 0 ? be16(hhea + 8) : 0;
    } else {
        font->units_per_em = 1000;
        font->ascender = 800;
        font->descender = -200;
    }
    free(data);
    return (jlong) (intptr_t) font;
}

JNIEXPORT jintArray JNICALL Java_com_jalnebex_app_qasidah_text_NativeRenderer_deleteFont(JNIEnv *env, jobject obj, jlong ctx)
{
    free((Font *) (intptr_t) ctx);
    return NULL;
}

/* {width, height, top of the text above its baseline, line height, font ascent} */
JNIEXPORT jintArray JNICALL Java_com_jalnebex_app_qasidah_text_NativeRenderer_getTextExtent(JNIEnv *env, jobject obj, jlong ctx, jstring text, jint pt)
{
    Metrics m = metrics(ctx, pt);
    jsize n = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    jint ext[5];
    jintArray result;
    ext[0] = text_width(s, n, &m);
    ext[1] = n > 0 ? m.ascent + m.descent : 0;
    ext[2] = n > 0 ? m.ascent : 0;
    ext[3] = m.line_height;
    ext[4] = m.ascent;
    (*env)->ReleaseStringChars(env, text, s);
    result = (*env)->NewIntArray(env, 5);
    if (result)
        (*env)->SetIntArrayRegion(env, result, 0, 5, ext);
    return result;
}

/* resetTextBBox(), then setTextBBox(n, left, right, top, bottom, xadvance) left to right on screen. */
JNIEXPORT void JNICALL Java_com_jalnebex_app_qasidah_text_NativeRenderer_getTextBBox(JNIEnv *env, jobject obj, jlong ctx, jstring text, jint pt)
{
    Metrics m = metrics(ctx, pt);
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID reset = (*env)->GetMethodID(env, cls, "resetTextBBox", "()V");
    jmethodID set = (*env)->GetMethodID(env, cls, "setTextBBox", "(IIIIII)V");
    jsize i, n = (*env)->GetStringLength(env, text);
    const jchar *s;
    int width, left, right;
    if (!reset || !set)
        return;
    (*env)->CallVoidMethod(env, obj, reset);
    s = (*env)->GetStringChars(env, text, NULL);
    width = text_width(s, n, &m);
    for (i = n - 1; i >= 0 && !(*env)->ExceptionCheck(env); i--) {
        char_box(s, i, width, &m, &left, &right);
        (*env)->CallVoidMethod(env, obj, set, (jint) i, left, right, 0, m.ascent + m.descent,
                               is_sign(s[i]) ? 0 : m.adv);
    }
    (*env)->ReleaseStringChars(env, text, s);
}

/* Paints each character's box as one solid block of full alpha, with a 1-pixel gap around it. */
JNIEXPORT void JNICALL Java_com_jalnebex_app_qasidah_text_NativeRenderer_renderText(JNIEnv *env, jobject obj, jlong ctx, jstring text, jint pt, jobject bitmap)
{
    Metrics m = metrics(ctx, pt);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID eraseColor = (*env)->GetMethodID(env, cls, "eraseColor", "(I)V");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    jsize i, n = (*env)->GetStringLength(env, text);
    const jchar *s;
    jint *block;
    jintArray pixels;
    int bw, bh, width, left, right, top, bottom, x, y, w, h;
    if (!getWidth || !getHeight || !eraseColor || !setPixels)
        return;
    bw = (*env)->CallIntMethod(env, bitmap, getWidth);
    bh = (*env)->CallIntMethod(env, bitmap, getHeight);
    (*env)->CallVoidMethod(env, bitmap, eraseColor, (jint) 0);
    if (bw <= 0 || bh <= 0 || n == 0 || (*env)->ExceptionCheck(env))
        return;
    block = malloc(sizeof(jint) * (size_t) bw * bh);
    pixels = (*env)->NewIntArray(env, bw * bh);
    if (!block || !pixels) {
        free(block);
        return;
    }
    for (x = 0; x < bw * bh; x++)
        block[x] = (jint) 0xff000000;
    (*env)->SetIntArrayRegion(env, pixels, 0, bw * bh, block);
    free(block);
    s = (*env)->GetStringChars(env, text, NULL);
    width = text_width(s, n, &m);
    for (i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        char_box(s, i, width, &m, &left, &right);
        if (s[i] == ' ')
            continue;
        /* a letter fills its box below the mark band; a mark fills the band */
        top = is_sign(s[i]) ? 0 : m.mark_height + 1;
        bottom = is_sign(s[i]) ? m.mark_height : m.ascent + m.descent;
        x = left + 1 > 0 ? left + 1 : 0;
        y = top;
        w = (right - 1 < bw ? right - 1 : bw) - x;
        h = (bottom < bh ? bottom : bh) - y;
        if (w > 0 && h > 0)
            (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, w, x, y, w, h);
    }
    (*env)->ReleaseStringChars(env, text, s);
}
