/*
 * libdecoder: the JNI side of com.obvito.libwebeye.ImageDecoder.
 *
 * FFmpeg decodes H.264 access units, one decoder per monitor slot (tnum);
 * swscale converts each picture to the Bitmap's own size as ARGB ints, which
 * are written through Bitmap.setPixels. calculateFrameSize reads the picture
 * size of a key frame with FFmpeg's H.264 parser.
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libavutil/pixdesc.h>
#include <libswscale/swscale.h>

#define SLOTS 17 /* ImageDecoder passes monitor numbers 1 to 16 */

typedef struct {
	pthread_mutex_t lock;
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;        /* the latest picture */
	AVFrame *tmp;
	struct SwsContext *sws;
	uint8_t *argb;         /* converted picture, w * h ints */
	jintArray pixels;      /* global ref, handed to setPixels */
	int capacity;          /* ints in argb and pixels */
} Slot;

static Slot slots[SLOTS];
static _Thread_local int frame_width = -1, frame_height = -1;

#define JNI(name) Java_com_obvito_libwebeye_ImageDecoder_##name

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	int i;

	for (i = 0; i < SLOTS; i++)
		pthread_mutex_init(&slots[i].lock, NULL);
	return JNI_VERSION_1_6;
}

static Slot *lock_slot(jint tnum)
{
	if (tnum < 0 || tnum >= SLOTS)
		return NULL;
	pthread_mutex_lock(&slots[tnum].lock);
	return &slots[tnum];
}

static void unlock_slot(Slot *s)
{
	pthread_mutex_unlock(&s->lock);
}

static void close_slot(JNIEnv *env, Slot *s)
{
	avcodec_free_context(&s->ctx);
	av_packet_free(&s->pkt);
	av_frame_free(&s->frame);
	av_frame_free(&s->tmp);
	sws_freeContext(s->sws);
	s->sws = NULL;
	av_freep(&s->argb);
	if (s->pixels)
		(*env)->DeleteGlobalRef(env, s->pixels);
	s->pixels = NULL;
	s->capacity = 0;
}

/* Sends src[from, from + size) to the decoder.
 * Returns 1 with a new picture in s->frame, 0 without one, < 0 on error. */
static int decode(JNIEnv *env, Slot *s, jbyteArray src, jint from, jint size)
{
	int ret, got = 0;

	if (!s->ctx)
		return AVERROR(EINVAL);
	if (!src || from < 0 || size <= 0 || from > (*env)->GetArrayLength(env, src) - size)
		return AVERROR(EINVAL);
	if ((ret = av_new_packet(s->pkt, size)) < 0)
		return ret;
	(*env)->GetByteArrayRegion(env, src, from, size, (jbyte *)s->pkt->data);
	ret = avcodec_send_packet(s->ctx, s->pkt);
	av_packet_unref(s->pkt);
	if (ret < 0)
		return ret;
	while ((ret = avcodec_receive_frame(s->ctx, s->tmp)) >= 0) {
		av_frame_unref(s->frame);
		av_frame_move_ref(s->frame, s->tmp);
		got = 1;
	}
	return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? got : ret;
}

/* Line blend: each line becomes the mean of itself and the line below.
 * Works on a private copy when the decoder still references the picture. */
static void deinterlace(AVFrame *f)
{
	const AVPixFmtDescriptor *d = av_pix_fmt_desc_get(f->format);
	int p, x, y;

	if (!d || !(d->flags & AV_PIX_FMT_FLAG_PLANAR) || (d->flags & AV_PIX_FMT_FLAG_RGB)
			|| d->comp[0].depth != 8 || av_frame_make_writable(f) < 0)
		return;
	for (p = 0; p < 3 && f->data[p]; p++) {
		int w = p ? AV_CEIL_RSHIFT(f->width, d->log2_chroma_w) : f->width;
		int h = p ? AV_CEIL_RSHIFT(f->height, d->log2_chroma_h) : f->height;

		for (y = 0; y + 1 < h; y++) {
			uint8_t *a = f->data[p] + y * f->linesize[p], *b = a + f->linesize[p];

			for (x = 0; x < w; x++)
				a[x] = (a[x] + b[x] + 1) >> 1;
		}
	}
}

/* Scales s->frame to the Bitmap's size and writes it with Bitmap.setPixels.
 * The Bitmap class comes from the object: it may live in another class loader. */
static int draw(JNIEnv *env, Slot *s, jobject bmp, int interlaced)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID get_w = (*env)->GetMethodID(env, cls, "getWidth", "()I");
	jmethodID get_h = get_w ? (*env)->GetMethodID(env, cls, "getHeight", "()I") : NULL;
	jmethodID set_px = get_h ? (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V") : NULL;
	AVFrame *f = s->frame;
	uint8_t *dst[4] = { NULL };
	int stride[4] = { 0 };
	int w, h;

	(*env)->DeleteLocalRef(env, cls);
	if (!set_px)
		return -1;
	w = (*env)->CallIntMethod(env, bmp, get_w);
	h = (*env)->CallIntMethod(env, bmp, get_h);
	if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
		return -1;
	if (interlaced)
		deinterlace(f);
	/* AV_PIX_FMT_RGB32 is BGRA in memory on little-endian: the int 0xAARRGGBB */
	s->sws = sws_getCachedContext(s->sws, f->width, f->height, f->format,
			w, h, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
	if (!s->sws)
		return -1;
	if (w * h > s->capacity) {
		jintArray arr = (*env)->NewIntArray(env, w * h);

		av_freep(&s->argb);
		if (s->pixels)
			(*env)->DeleteGlobalRef(env, s->pixels);
		s->pixels = arr ? (*env)->NewGlobalRef(env, arr) : NULL;
		s->argb = av_malloc((size_t)w * h * 4);
		s->capacity = s->pixels && s->argb ? w * h : 0;
		(*env)->DeleteLocalRef(env, arr);
		if (!s->capacity)
			return -1;
	}
	dst[0] = s->argb;
	stride[0] = w * 4;
	sws_scale(s->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, dst, stride);
	(*env)->SetIntArrayRegion(env, s->pixels, 0, w * h, (const jint *)s->argb);
	(*env)->CallVoidMethod(env, bmp, set_px, s->pixels, 0, w, 0, 0, w, h);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jint render(JNIEnv *env, jobject bmp, jbyteArray src, jint from, jint size,
		jint tnum, jint interlaced)
{
	Slot *s = lock_slot(tnum);
	int ret;

	if (!s)
		return AVERROR(EINVAL);
	ret = decode(env, s, src, from, size);
	if (ret == 0)
		ret = AVERROR(EAGAIN);
	else if (ret > 0)
		ret = bmp ? draw(env, s, bmp, interlaced) : -1;
	unlock_slot(s);
	return ret;
}

static jint drop(JNIEnv *env, jbyteArray src, jint from, jint size, jint tnum)
{
	Slot *s = lock_slot(tnum);
	int ret;

	if (!s)
		return AVERROR(EINVAL);
	ret = decode(env, s, src, from, size);
	unlock_slot(s);
	return ret < 0 ? ret : 0;
}

JNIEXPORT jint JNICALL JNI(initBasicPlayer)(JNIEnv *env, jclass cls)
{
	av_log_set_level(AV_LOG_ERROR);
	return 0;
}

JNIEXPORT jint JNICALL JNI(initCodec)(JNIEnv *env, jobject obj, jint width, jint height,
		jint tnum, jint d1)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	Slot *s = lock_slot(tnum);
	int ret = AVERROR(ENOMEM);

	if (!s)
		return AVERROR(EINVAL);
	close_slot(env, s);
	if (!codec) {
		ret = AVERROR_DECODER_NOT_FOUND;
	} else if ((s->ctx = avcodec_alloc_context3(codec)) && (s->pkt = av_packet_alloc())
			&& (s->frame = av_frame_alloc()) && (s->tmp = av_frame_alloc())) {
		/* one thread, low delay: each access unit gives its picture at once */
		s->ctx->thread_count = 1;
		s->ctx->thread_type = FF_THREAD_SLICE;
		s->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
		ret = avcodec_open2(s->ctx, codec, NULL);
	}
	if (ret < 0)
		close_slot(env, s);
	unlock_slot(s);
	return ret;
}

JNIEXPORT jint JNICALL JNI(renderFrame)(JNIEnv *env, jobject obj, jobject bmp,
		jbyteArray src, jint size, jint tnum, jint interlaced)
{
	return render(env, bmp, src, 0, size, tnum, interlaced);
}

JNIEXPORT jint JNICALL JNI(renderFrame2)(JNIEnv *env, jobject obj, jobject bmp,
		jbyteArray src, jint from, jint size, jint tnum, jint interlaced)
{
	return render(env, bmp, src, from, size, tnum, interlaced);
}

JNIEXPORT jint JNICALL JNI(dropFrame)(JNIEnv *env, jobject obj, jbyteArray src,
		jint size, jint tnum)
{
	return drop(env, src, 0, size, tnum);
}

JNIEXPORT jint JNICALL JNI(dropFrame2)(JNIEnv *env, jobject obj, jbyteArray src,
		jint from, jint size, jint tnum)
{
	return drop(env, src, from, size, tnum);
}

JNIEXPORT void JNICALL JNI(closeMovie)(JNIEnv *env, jobject obj, jint tnum)
{
	Slot *s = lock_slot(tnum);

	if (s) {
		close_slot(env, s);
		unlock_slot(s);
	}
}

/* Parses the SPS and slice header of a key frame; the size is -1 when not found. */
JNIEXPORT void JNICALL JNI(calculateFrameSize)(JNIEnv *env, jobject obj, jbyteArray buf)
{
	AVCodecParserContext *parser = av_parser_init(AV_CODEC_ID_H264);
	AVCodecContext *ctx = avcodec_alloc_context3(NULL);
	jsize len = buf ? (*env)->GetArrayLength(env, buf) : 0;
	uint8_t *data = av_mallocz((size_t)len + AV_INPUT_BUFFER_PADDING_SIZE), *out;
	int out_size;

	frame_width = frame_height = -1;
	if (parser && ctx && data && len > 0) {
		(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)data);
		parser->flags |= PARSER_FLAG_COMPLETE_FRAMES;
		av_parser_parse2(parser, ctx, &out, &out_size, data, len,
				AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		if (parser->width > 0 && parser->height > 0) {
			frame_width = parser->width;
			frame_height = parser->height;
		}
	}
	av_free(data);
	avcodec_free_context(&ctx);
	av_parser_close(parser);
}

JNIEXPORT jint JNICALL JNI(getFrameWidth)(JNIEnv *env, jobject obj)
{
	return frame_width;
}

JNIEXPORT jint JNICALL JNI(getFrameHeight)(JNIEnv *env, jobject obj)
{
	return frame_height;
}
