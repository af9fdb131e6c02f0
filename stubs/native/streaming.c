/*
 * streaming.c - stand-in for libstreaming.so, the streaming/video engine of live255: the 30
 * natives of com.elromex.libbridge.StreamServiceHandler (H.264 encoding, live and file streaming
 * of recorded video and audio to a publish URL, upload tasks and their events, the m3u8 duration
 * parser, two request signatures).
 *
 * The real engine cannot be had. This stand-in:
 *  - keeps the streaming tasks for real (handles > 0, never reused), persisted per user in
 *    <documentDirectory>/streaming_tasks_<uid>.txt (".txt" keeps removeUnusedMediaFiles off it);
 *  - "transfers" without any network by reading the task's own media files in chunks; the work
 *    is done on PollStreamingEvent, which Java calls every 50 ms on its service thread;
 *  - reports through PollStreamingEvent the events StreamServiceHandler dispatches:
 *      0 done (value = result code, desc = publish URL), 1 created, 2 removed, 3 seconds,
 *      4 cumulative bytes, 5 added (desc = uuid for 1, 2, 5);
 *  - writes the video frames it is fed to the recording file (ISO-BMFF "free" boxes holding a
 *    128x96 downsampled NV21 picture per frame); MakeH264File answers null (callers allow it);
 *  - parses #EXTINF / #EXT-X-ENDLIST from m3u8 text;
 *  - signs with MD5 of the inputs (the real secret is unknown; the local server ignores it).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define CHUNK_BYTES (64 * 1024)   /* bytes "sent" per task per poll (50 ms) */

enum { KIND_BIG_VIDEO, KIND_SMALL_VIDEO, KIND_AUDIO, KIND_FILE };
enum { ST_CREATED, ST_LIVE, ST_UPLOADING, ST_IDLE, ST_FAILED };
enum { EV_DONE, EV_CREATED, EV_REMOVED, EV_SECONDS, EV_BYTES, EV_ADDED };
enum { RES_SUCCESS = 0, RES_USER_STOPPED = 1, RES_PROGRAM_FAILED = -6,
       RES_INVALID_TOKEN = -7, RES_MEDIA_FILE_FAILURE = -9 };

typedef struct {
    int handle, kind, state;
    int recorder_stopped;   /* SendRecorderStoppedSignal seen (always true for loaded tasks) */
    int announced;          /* event 5 already sent */
    char *uuid, *video, *audio, *url, *created;
    long video_sent, audio_sent;
    time_t live_start;
    int last_seconds;
} Task;

typedef struct Event {
    int type, task, value;
    char *desc, *video;
    struct Event *next;
} Event;

/* The task table, the event queue and the directory/user all live under this one lock. */
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static Task **tasks;
static int ntasks, tasks_cap;
static int next_handle = 1;
static Event *ev_head, *ev_tail;
static char *doc_dir, *user_agent, *user_id;   /* user_id NULL: no user loaded */

/* ---------- small helpers ---------- */

static char *dup_str(const char *s)
{
    return strdup(s ? s : "");
}

static char *jdup(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;

    if (s == NULL)
        return dup_str("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return dup_str("");
    r = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void set_str(char **field, char *value)
{
    free(*field);
    *field = value;
}

static long file_size(const char *path)   /* -1 if missing */
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? (long)st.st_size : -1;
}

/* Every named file of the task exists, and it names at least one. */
static int task_files_ok(const Task *t)
{
    if (!*t->video && !*t->audio)
        return 0;
    return (!*t->video || file_size(t->video) >= 0) && (!*t->audio || file_size(t->audio) >= 0);
}

static int uploaded_bytes(const Task *t)
{
    long n = t->video_sent + t->audio_sent;
    return n > 0x7fffffff ? 0x7fffffff : (int)n;
}

static int display_state(const Task *t)
{
    switch (t->state) {
    case ST_LIVE: case ST_UPLOADING: return 2;
    case ST_FAILED: return 3;
    default: return 1;
    }
}

/* ---------- events ---------- */

static void emit(int type, const Task *t, int value)
{
    Event *e;

    /* Progress is coalesced: one queued seconds/bytes event per task at most. */
    if (type == EV_SECONDS || type == EV_BYTES) {
        for (e = ev_head; e; e = e->next) {
            if (e->type == type && e->task == t->handle) {
                e->value = value;
                return;
            }
        }
    }
    e = calloc(1, sizeof *e);
    e->type = type;
    e->task = t->handle;
    e->value = value;
    e->desc = dup_str(type == EV_DONE ? t->url : (type == EV_SECONDS || type == EV_BYTES) ? "" : t->uuid);
    e->video = dup_str(t->video);
    if (ev_tail)
        ev_tail->next = e;
    else
        ev_head = e;
    ev_tail = e;
}

static void free_event(Event *e)
{
    free(e->desc);
    free(e->video);
    free(e);
}

static void clear_events(void)
{
    while (ev_head) {
        Event *e = ev_head;
        ev_head = e->next;
        free_event(e);
    }
    ev_tail = NULL;
}

/* ---------- task table ---------- */

static Task *find_task(int handle)
{
    int i;
    for (i = 0; i < ntasks; i++)
        if (tasks[i]->handle == handle)
            return tasks[i];
    return NULL;
}

static void free_task(Task *t)
{
    free(t->uuid);
    free(t->video);
    free(t->audio);
    free(t->url);
    free(t->created);
    free(t);
}

static Task *add_task(int kind, char *uuid, char *video, char *audio, char *url)
{
    Task *t = calloc(1, sizeof *t);
    char when[32];
    time_t now = time(NULL);
    struct tm tm;

    localtime_r(&now, &tm);
    strftime(when, sizeof when, "%Y-%m-%d %H:%M", &tm);
    t->handle = next_handle++;
    t->kind = kind;
    t->state = ST_CREATED;
    t->uuid = uuid;
    t->video = video;
    t->audio = audio;
    t->url = url;
    t->created = dup_str(when);
    t->last_seconds = -1;
    if (ntasks == tasks_cap) {
        tasks_cap = tasks_cap ? 2 * tasks_cap : 16;
        tasks = realloc(tasks, tasks_cap * sizeof *tasks);
    }
    tasks[ntasks++] = t;
    return t;
}

static void drop_task(Task *t)
{
    int i;
    for (i = 0; i < ntasks; i++) {
        if (tasks[i] == t) {
            memmove(tasks + i, tasks + i + 1, (ntasks - i - 1) * sizeof *tasks);
            ntasks--;
            break;
        }
    }
    free_task(t);
}

static void clear_tasks(void)
{
    while (ntasks > 0)
        free_task(tasks[--ntasks]);
}

/* ---------- persistence: <doc_dir>/streaming_tasks_<uid>.txt ---------- */

static char *tasks_path(void)
{
    char *path;
    if (!doc_dir || !*doc_dir || !user_id || !*user_id)
        return NULL;
    path = malloc(strlen(doc_dir) + strlen(user_id) + 32);
    sprintf(path, "%s/streaming_tasks_%s.txt", doc_dir, user_id);
    return path;
}

static void put_str(FILE *f, const char *s)
{
    fprintf(f, " %zu:", strlen(s));
    fwrite(s, 1, strlen(s), f);
}

static char *get_str(FILE *f)
{
    size_t n;
    char *s;
    if (fscanf(f, " %zu:", &n) != 1 || n > (1 << 20))
        return NULL;
    s = malloc(n + 1);
    if (fread(s, 1, n, f) != n) {
        free(s);
        return NULL;
    }
    s[n] = 0;
    return s;
}

/* Written through a temp file and rename after every change of the table. */
static void save_tasks(void)
{
    char *path = tasks_path(), *tmp;
    FILE *f;
    int i;

    if (!path)
        return;
    tmp = malloc(strlen(path) + 5);
    sprintf(tmp, "%s.tmp", path);
    f = fopen(tmp, "w");
    if (f) {
        fprintf(f, "live255-streaming-tasks 1\n");
        for (i = 0; i < ntasks; i++) {
            Task *t = tasks[i];
            fprintf(f, "%d %ld %ld", t->kind, t->video_sent, t->audio_sent);
            put_str(f, t->uuid);
            put_str(f, t->video);
            put_str(f, t->audio);
            put_str(f, t->url);
            put_str(f, t->created);
            fputc('\n', f);
        }
        if (fclose(f) == 0)
            rename(tmp, path);
    }
    free(tmp);
    free(path);
}

/* Loaded tasks come back idle, with new handles and their uploaded bytes kept. */
static void load_tasks(void)
{
    char *path = tasks_path();
    FILE *f = path ? fopen(path, "r") : NULL;
    int version, kind;
    long vs, as;

    if (f && fscanf(f, "live255-streaming-tasks %d", &version) == 1) {
        while (fscanf(f, " %d %ld %ld", &kind, &vs, &as) == 3) {
            char *uuid = get_str(f), *video = get_str(f), *audio = get_str(f);
            char *url = get_str(f), *created = get_str(f);
            if (!uuid || !video || !audio || !url || !created) {
                free(uuid); free(video); free(audio); free(url); free(created);
                break;
            }
            Task *t = add_task(kind, uuid, video, audio, url);
            set_str(&t->created, created);
            t->state = ST_IDLE;
            t->recorder_stopped = 1;
            t->announced = 1;
            t->video_sent = vs;
            t->audio_sent = as;
        }
    }
    if (f)
        fclose(f);
    free(path);
}

/* ---------- the engine: transfer = reading the task's own files ---------- */

static long read_chunk(const char *path, long *sent, long budget)
{
    static char buf[CHUNK_BYTES];
    FILE *f;
    size_t n;

    if (!*path || budget <= 0)
        return 0;
    f = fopen(path, "rb");
    if (!f)
        return -1;
    if (budget > (long)sizeof buf)
        budget = sizeof buf;
    n = fseek(f, *sent, SEEK_SET) == 0 ? fread(buf, 1, budget, f) : 0;
    fclose(f);
    *sent += (long)n;
    return (long)n;
}

static void fail_task(Task *t, int code)
{
    t->state = ST_FAILED;
    emit(EV_DONE, t, code);
    save_tasks();
}

/* 4 (total), 0 (success), 2, then the task leaves the list. */
static void finish_task(Task *t)
{
    emit(EV_BYTES, t, uploaded_bytes(t));
    emit(EV_DONE, t, RES_SUCCESS);
    emit(EV_REMOVED, t, 0);
    drop_task(t);
    save_tasks();
}

/* Advances one live or uploading task. Returns 1 if the task left the table. */
static int advance_task(Task *t)
{
    int before = uploaded_bytes(t);
    long n, m;

    if (!task_files_ok(t)) {
        fail_task(t, RES_MEDIA_FILE_FAILURE);
        return 0;
    }
    n = read_chunk(t->video, &t->video_sent, CHUNK_BYTES);
    m = read_chunk(t->audio, &t->audio_sent, CHUNK_BYTES - (n > 0 ? n : 0));
    if (n < 0 || m < 0) {
        fail_task(t, RES_MEDIA_FILE_FAILURE);
        return 0;
    }
    if (uploaded_bytes(t) != before)
        emit(EV_BYTES, t, uploaded_bytes(t));
    if (!t->recorder_stopped) {
        /* Still recording: the files grow, so the transfer follows them until the stop signal. */
        int seconds = (int)(time(NULL) - t->live_start);
        if (t->state == ST_LIVE && seconds != t->last_seconds) {
            t->last_seconds = seconds;
            emit(EV_SECONDS, t, seconds);
        }
        return 0;
    }
    if (t->video_sent >= (*t->video ? file_size(t->video) : 0)
        && t->audio_sent >= (*t->audio ? file_size(t->audio) : 0)) {
        finish_task(t);
        return 1;
    }
    return 0;
}

static void engine_tick(void)
{
    int i = 0;
    while (i < ntasks) {
        Task *t = tasks[i];
        if ((t->state == ST_LIVE || t->state == ST_UPLOADING) && advance_task(t))
            continue;
        i++;
    }
}

/*
 * All six Start* natives. The videoFile/audioFile arguments are the global sample files, not the
 * media: they are not used. live = a Start*Live call; once the recorder has stopped it acts as a
 * file upload.
 */
static jboolean start_task(JNIEnv *env, jint handle, jstring jurl, jstring jtoken, int live)
{
    char *url = jdup(env, jurl), *token = jdup(env, jtoken);
    jboolean ok = JNI_FALSE;
    Task *t;

    pthread_mutex_lock(&table_lock);
    t = find_task(handle);
    if (t && (t->state == ST_LIVE || t->state == ST_UPLOADING)) {
        ok = JNI_TRUE;   /* already running; it ends with its own events */
    } else if (t) {
        int as_live = live && !t->recorder_stopped;
        int code = !*url ? RES_PROGRAM_FAILED : !*token ? RES_INVALID_TOKEN
                 : !task_files_ok(t) ? RES_MEDIA_FILE_FAILURE : RES_SUCCESS;
        if (*url)
            set_str(&t->url, dup_str(url));
        if (code != RES_SUCCESS) {
            /* A failed live start of a small video or audio reports only through its result:
             * Java then falls back to a file upload, which reports the code. */
            t->state = ST_FAILED;
            if (!as_live || t->kind == KIND_BIG_VIDEO)
                emit(EV_DONE, t, code);
        } else if (as_live) {
            t->state = ST_LIVE;
            t->live_start = time(NULL);
            t->last_seconds = -1;
            ok = JNI_TRUE;
        } else {
            t->state = ST_UPLOADING;
            if (!t->announced) {
                t->announced = 1;
                emit(EV_ADDED, t, 0);
            }
            ok = JNI_TRUE;
        }
        save_tasks();
    }
    pthread_mutex_unlock(&table_lock);
    free(url);
    free(token);
    return ok;
}

static jint new_task(JNIEnv *env, int kind, jstring uuid, jstring video, jstring audio)
{
    Task *t;
    jint handle;

    pthread_mutex_lock(&table_lock);
    t = add_task(kind, jdup(env, uuid), jdup(env, video), jdup(env, audio), dup_str(""));
    handle = t->handle;
    save_tasks();
    emit(EV_CREATED, t, 0);
    pthread_mutex_unlock(&table_lock);
    return handle;
}

static void stop_task(Task *t)
{
    if (t->state == ST_LIVE || t->state == ST_UPLOADING) {
        t->state = ST_IDLE;
        emit(EV_DONE, t, RES_USER_STOPPED);
    }
}

/* ---------- JNI: library and tasks ---------- */

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_InitStreamingLibrary(
        JNIEnv *env, jclass cls, jstring documentDirectory, jstring defaultUserAgent)
{
    char *dir = jdup(env, documentDirectory), *ua = jdup(env, defaultUserAgent);

    pthread_mutex_lock(&table_lock);
    set_str(&doc_dir, dir);
    set_str(&user_agent, ua);
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_TerminateStreamingLibrary(
        JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&table_lock);
    save_tasks();
    clear_tasks();
    clear_events();
    set_str(&user_id, NULL);
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_LoadStreamingTasksFromDisk(
        JNIEnv *env, jclass cls, jstring userPath)
{
    char *uid = jdup(env, userPath);   /* Java passes the uid */

    pthread_mutex_lock(&table_lock);
    if (user_id && strcmp(user_id, uid) == 0) {
        free(uid);   /* same user again: nothing to do */
    } else {
        save_tasks();
        clear_tasks();
        clear_events();
        set_str(&user_id, uid);
        load_tasks();
    }
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_StreamServiceHandler_NewLiveStreamingTask(
        JNIEnv *env, jclass cls, jstring taskUuid, jstring videoMediaFile, jstring audioMediaFile)
{
    return new_task(env, KIND_BIG_VIDEO, taskUuid, videoMediaFile, audioMediaFile);
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_StreamServiceHandler_NewSmallVideoLiveStreamingTask(
        JNIEnv *env, jclass cls, jstring taskUuid, jstring videoMediaFile, jstring audioMediaFile)
{
    return new_task(env, KIND_SMALL_VIDEO, taskUuid, videoMediaFile, audioMediaFile);
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_StreamServiceHandler_NewAudioLiveStreamingTask(
        JNIEnv *env, jclass cls, jstring taskUuid, jstring audioFile)
{
    return new_task(env, KIND_AUDIO, taskUuid, NULL, audioFile);
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_StreamServiceHandler_AppendFileStreamingTask(
        JNIEnv *env, jclass cls, jstring publishUrl, jstring localFile)
{
    unsigned char r[16];
    char uuid[40];
    FILE *f = fopen("/dev/urandom", "rb");
    int i;
    Task *t;
    jint handle;

    if (!f || fread(r, 1, sizeof r, f) != sizeof r)
        for (i = 0; i < 16; i++)
            r[i] = (unsigned char)(rand() ^ time(NULL) >> i);
    if (f)
        fclose(f);
    r[6] = (r[6] & 0x0f) | 0x40;
    r[8] = (r[8] & 0x3f) | 0x80;
    sprintf(uuid, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
            r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7],
            r[8], r[9], r[10], r[11], r[12], r[13], r[14], r[15]);

    pthread_mutex_lock(&table_lock);
    t = add_task(KIND_FILE, dup_str(uuid), dup_str(""), jdup(env, localFile), jdup(env, publishUrl));
    t->state = ST_IDLE;
    t->recorder_stopped = 1;
    t->announced = 1;
    handle = t->handle;
    save_tasks();
    emit(EV_ADDED, t, 0);
    pthread_mutex_unlock(&table_lock);
    return handle;
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartLiveStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask, jstring publishUrl, jstring accessToken,
        jint videoFrameRate, jstring videoFile, jstring audioFile)
{
    return start_task(env, streamingTask, publishUrl, accessToken, 1);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartSmallVideoLiveStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask, jstring publishUrl, jstring accessToken,
        jint videoFrameRate, jstring videoFile, jstring audioFile)
{
    return start_task(env, streamingTask, publishUrl, accessToken, 1);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartAudioLiveStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask, jstring publishUrl, jstring accessToken,
        jstring audioFile)
{
    return start_task(env, streamingTask, publishUrl, accessToken, 1);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartFileStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask, jstring publishUrl, jstring accessToken,
        jint videoFrameRate, jstring videoFile, jstring audioFile)
{
    return start_task(env, streamingTask, publishUrl, accessToken, 0);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartSmallVideoFileStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask, jstring publishUrl, jstring accessToken,
        jint videoFrameRate, jstring videoFile, jstring audioFile)
{
    return start_task(env, streamingTask, publishUrl, accessToken, 0);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartAudioFileStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask, jstring publishUrl, jstring token,
        jstring audioFile)
{
    return start_task(env, streamingTask, publishUrl, token, 0);
}

/* A live task finishes sending what was recorded (on the next polls); a task that never went
 * live becomes a pending upload. */
JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_SendRecorderStoppedSignal(
        JNIEnv *env, jclass cls, jint streamingTask)
{
    Task *t;

    pthread_mutex_lock(&table_lock);
    t = find_task(streamingTask);
    if (t) {
        t->recorder_stopped = 1;
        if (t->state == ST_CREATED) {
            t->state = ST_IDLE;
            if (!t->announced) {
                t->announced = 1;
                emit(EV_ADDED, t, 0);
            }
            save_tasks();
        }
    }
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StopFileStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask)
{
    Task *t;

    pthread_mutex_lock(&table_lock);
    t = find_task(streamingTask);
    if (t) {
        stop_task(t);
        save_tasks();
    }
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StopAllStreamingTasks(
        JNIEnv *env, jclass cls)
{
    int i;

    pthread_mutex_lock(&table_lock);
    for (i = 0; i < ntasks; i++)
        stop_task(tasks[i]);
    save_tasks();
    pthread_mutex_unlock(&table_lock);
}

/* Media files are left alone: Java's removeUnusedMediaFiles deletes them. */
JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_RemoveFileStreamingTask(
        JNIEnv *env, jclass cls, jint streamingTask)
{
    Task *t;

    pthread_mutex_lock(&table_lock);
    t = find_task(streamingTask);
    if (t) {
        emit(EV_REMOVED, t, 0);
        drop_task(t);
        save_tasks();
    }
    pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_StreamServiceHandler_GetFileStreamingTasksNum(
        JNIEnv *env, jclass cls)
{
    jint n;

    pthread_mutex_lock(&table_lock);
    n = ntasks;
    pthread_mutex_unlock(&table_lock);
    return n;
}

JNIEXPORT jint JNICALL Java_com_elromex_libbridge_StreamServiceHandler_GetNthFileStreamingTask(
        JNIEnv *env, jclass cls, jint index)
{
    jint handle = 0;

    pthread_mutex_lock(&table_lock);
    if (index >= 0 && index < ntasks)
        handle = tasks[index]->handle;
    pthread_mutex_unlock(&table_lock);
    return handle;
}

static void call_setter(JNIEnv *env, jobject obj, const char *name, const char *str, int value)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, str ? "(Ljava/lang/String;)V" : "(I)V");

    if (m == NULL) {
        (*env)->ExceptionClear(env);
    } else if (str) {
        jstring s = (*env)->NewStringUTF(env, str);
        if (s) {
            (*env)->CallVoidMethod(env, obj, m, s);
            (*env)->DeleteLocalRef(env, s);
        }
    } else {
        (*env)->CallVoidMethod(env, obj, m, (jint)value);
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_ReadStreamingTaskInfo(
        JNIEnv *env, jclass cls, jint streamingTask, jobject taskInfo)
{
    Task *t;
    jboolean found = JNI_FALSE;

    if (taskInfo == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&table_lock);
    t = find_task(streamingTask);
    if (t) {
        call_setter(env, taskInfo, "setStreamingTask", NULL, t->handle);
        call_setter(env, taskInfo, "setUuid", t->uuid, 0);
        call_setter(env, taskInfo, "setPublishUrl", t->url, 0);
        call_setter(env, taskInfo, "setVideoFile", t->video, 0);
        call_setter(env, taskInfo, "setAudioFile", t->audio, 0);
        call_setter(env, taskInfo, "setUploadedBytes", NULL, uploaded_bytes(t));
        call_setter(env, taskInfo, "setRecordingTimeBegin", t->created, 0);
        call_setter(env, taskInfo, "setDisplayState", NULL, display_state(t));
        found = JNI_TRUE;
    }
    pthread_mutex_unlock(&table_lock);
    return found;
}

/* Called every 50 ms on the service thread: advances the transfers, then hands out one event. */
JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_PollStreamingEvent(
        JNIEnv *env, jclass cls, jobject event)
{
    Event *e;

    if (event == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&table_lock);
    engine_tick();
    e = ev_head;
    if (e) {
        ev_head = e->next;
        if (!ev_head)
            ev_tail = NULL;
    }
    pthread_mutex_unlock(&table_lock);
    if (!e)
        return JNI_FALSE;
    call_setter(env, event, "setEventType", NULL, e->type);
    call_setter(env, event, "setEventValue", NULL, e->value);
    call_setter(env, event, "setStreamingTask", NULL, e->task);
    call_setter(env, event, "setEventDesc", e->desc, 0);
    call_setter(env, event, "setVideoFile", e->video, 0);
    free_event(e);
    return JNI_TRUE;
}

/* ---------- m3u8 ---------- */

static double parse_seconds(const char *p)
{
    double v = 0, scale = 1;
    while (*p >= '0' && *p <= '9')
        v = v * 10 + (*p++ - '0');
    if (*p == '.')
        for (p++; *p >= '0' && *p <= '9'; p++)
            v += (*p - '0') * (scale /= 10);
    return v;
}

/* duration = sum of the #EXTINF durations (rounded half up), endOfList = #EXT-X-ENDLIST present. */
JNIEXPORT jobject JNICALL Java_com_elromex_libbridge_StreamServiceHandler_ParseDuarationFromM3U8(
        JNIEnv *env, jclass cls, jstring content)
{
    char *text = jdup(env, content);
    const char *p = text;
    double sum = 0;
    int end_of_list = 0;
    jclass dcls;
    jmethodID ctor;
    jobject result;

    while (p && *p) {
        while (*p == ' ' || *p == '\t')
            p++;
        if (strncmp(p, "#EXTINF:", 8) == 0)
            sum += parse_seconds(p + 8);
        else if (strncmp(p, "#EXT-X-ENDLIST", 14) == 0)
            end_of_list = 1;
        p = strchr(p, '\n');
        if (p)
            p++;
    }
    free(text);
    if (sum > 0x7fffffff)
        sum = 0x7fffffff;
    dcls = (*env)->FindClass(env, "com/elromex/live255/model/M3U8Duration");
    if (dcls == NULL)
        return NULL;
    ctor = (*env)->GetMethodID(env, dcls, "<init>", "(IZ)V");
    if (ctor == NULL)
        return NULL;
    result = (*env)->NewObject(env, dcls, ctor, (jint)(sum + 0.5), end_of_list ? JNI_TRUE : JNI_FALSE);
    (*env)->DeleteLocalRef(env, dcls);
    return result;
}

/* ---------- encoder: the fed frames go to the given file ---------- */

#define FRAME_W 640
#define FRAME_H 480
#define SCALE 5
#define OUT_W (FRAME_W / SCALE)   /* 128 */
#define OUT_H (FRAME_H / SCALE)   /* 96 */

static pthread_mutex_t encoder_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *encoder_file;

static void put_be32(unsigned char *p, uint32_t v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

/* Each record is an ISO-BMFF "free" box, so the file reads as a (movie-less) MP4. */
static void write_box(const unsigned char *payload, uint32_t len)
{
    unsigned char head[8];
    put_be32(head, len + 8);
    memcpy(head + 4, "free", 4);
    fwrite(head, 1, 8, encoder_file);
    fwrite(payload, 1, len, encoder_file);
    fflush(encoder_file);   /* the file grows while recording, for the live transfer */
}

static void stop_encoding(void)
{
    if (encoder_file)
        fclose(encoder_file);
    encoder_file = NULL;
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_OpenVideoEncoder(
        JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_CloseVideoEncoder(
        JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&encoder_lock);
    stop_encoding();
    pthread_mutex_unlock(&encoder_lock);
}

JNIEXPORT jboolean JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StartVideoEncoding(
        JNIEnv *env, jclass cls, jstring videoSampleFile)
{
    char *path = jdup(env, videoSampleFile);
    unsigned char head[16];
    jboolean ok;

    memcpy(head, "l255nv21", 8);   /* magic, then width and height of the stored pictures */
    put_be32(head + 8, OUT_W);
    put_be32(head + 12, OUT_H);
    pthread_mutex_lock(&encoder_lock);
    stop_encoding();
    encoder_file = *path ? fopen(path, "wb") : NULL;
    if (encoder_file)
        write_box(head, sizeof head);
    ok = encoder_file != NULL;
    pthread_mutex_unlock(&encoder_lock);
    free(path);
    return ok;
}

/* Record: int32 timestamp (ms), int32 length, then the NV21 frame downsampled by 5 (Y averaged
 * 5x5 to 128x96, interleaved VU to 64x48); only the two ints if the frame is not 640x480. */
JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_FeedVideoFrame(
        JNIEnv *env, jclass cls, jint timestampMs, jbyteArray yuvData, jint length)
{
    static unsigned char rec[8 + OUT_W * OUT_H * 3 / 2];
    const int frame_len = FRAME_W * FRAME_H * 3 / 2;
    jbyte *data;
    jsize have;
    uint32_t rec_len = 8;

    if (yuvData == NULL)
        return;
    have = (*env)->GetArrayLength(env, yuvData);
    if (length > have)
        length = have;
    pthread_mutex_lock(&encoder_lock);
    if (encoder_file) {
        put_be32(rec, (uint32_t)timestampMs);
        put_be32(rec + 4, (uint32_t)length);
        data = length == frame_len ? (*env)->GetByteArrayElements(env, yuvData, NULL) : NULL;
        if (data) {
            const unsigned char *y = (const unsigned char *)data;
            const unsigned char *vu = y + FRAME_W * FRAME_H;
            unsigned char *out = rec + 8;
            int ox, oy, dx, dy, c;

            for (oy = 0; oy < OUT_H; oy++)
                for (ox = 0; ox < OUT_W; ox++) {
                    int sum = 0;
                    for (dy = 0; dy < SCALE; dy++)
                        for (dx = 0; dx < SCALE; dx++)
                            sum += y[(oy * SCALE + dy) * FRAME_W + ox * SCALE + dx];
                    *out++ = sum / (SCALE * SCALE);
                }
            for (oy = 0; oy < OUT_H / 2; oy++)
                for (ox = 0; ox < OUT_W / 2; ox++)
                    for (c = 0; c < 2; c++) {
                        int sum = 0;
                        for (dy = 0; dy < SCALE; dy++)
                            for (dx = 0; dx < SCALE; dx++)
                                sum += vu[(oy * SCALE + dy) * FRAME_W + 2 * (ox * SCALE + dx) + c];
                        *out++ = sum / (SCALE * SCALE);
                    }
            rec_len = (uint32_t)(out - rec);
            (*env)->ReleaseByteArrayElements(env, yuvData, data, JNI_ABORT);
        }
        write_box(rec, rec_len);
    }
    pthread_mutex_unlock(&encoder_lock);
}

JNIEXPORT void JNICALL Java_com_elromex_libbridge_StreamServiceHandler_StopVideoEncoding(
        JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&encoder_lock);
    stop_encoding();
    pthread_mutex_unlock(&encoder_lock);
}

/* No H.264 can be made without a codec; both callers (MediaFileCombiner) accept null. */
JNIEXPORT jstring JNICALL Java_com_elromex_libbridge_StreamServiceHandler_MakeH264File(
        JNIEnv *env, jclass cls, jstring videoSampleFile)
{
    return NULL;
}

/* ---------- signatures: MD5 of the inputs, lowercase hex ---------- */

static const uint32_t md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391,
};
static const int md5_r[4][4] = { {7, 12, 17, 22}, {5, 9, 14, 20}, {4, 11, 16, 23}, {6, 10, 15, 21} };

static jstring md5_hex(JNIEnv *env, const char *msg)
{
    uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
    size_t len = strlen(msg), total = ((len + 8) / 64 + 1) * 64, off;
    unsigned char *buf = calloc(total, 1);
    uint64_t bits = (uint64_t)len * 8;
    char hex[33];
    int i;

    memcpy(buf, msg, len);
    buf[len] = 0x80;
    for (i = 0; i < 8; i++)
        buf[total - 8 + i] = (unsigned char)(bits >> (8 * i));
    for (off = 0; off < total; off += 64) {
        uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3];
        for (i = 0; i < 16; i++)
            w[i] = buf[off + 4 * i] | buf[off + 4 * i + 1] << 8
                 | buf[off + 4 * i + 2] << 16 | (uint32_t)buf[off + 4 * i + 3] << 24;
        for (i = 0; i < 64; i++) {
            uint32_t f, x, tmp;
            int g, s = md5_r[i / 16][i % 4];
            if (i < 16)      { f = (b & c) | (~b & d); g = i; }
            else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
            else if (i < 48) { f = b ^ c ^ d;          g = (3 * i + 5) % 16; }
            else             { f = c ^ (b | ~d);       g = (7 * i) % 16; }
            x = a + f + md5_k[i] + w[g];
            tmp = d; d = c; c = b;
            b = b + ((x << s) | (x >> (32 - s)));
            a = tmp;
        }
        h[0] += a; h[1] += b; h[2] += c; h[3] += d;
    }
    free(buf);
    for (i = 0; i < 16; i++)
        sprintf(hex + 2 * i, "%02x", (h[i / 4] >> (8 * (i % 4))) & 0xff);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_elromex_libbridge_StreamServiceHandler_MakeYuncaiSignature(
        JNIEnv *env, jclass cls, jstring first, jstring second)
{
    char *a = jdup(env, first), *b = jdup(env, second);
    char *both = malloc(strlen(a) + strlen(b) + 1);
    jstring sig;

    strcat(strcpy(both, a), b);
    sig = md5_hex(env, both);
    free(a);
    free(b);
    free(both);
    return sig;
}

JNIEXPORT jstring JNICALL Java_com_elromex_libbridge_StreamServiceHandler_MakeUploadTimestampSignature(
        JNIEnv *env, jclass cls, jint timestamp)
{
    char num[16];
    sprintf(num, "%d", (int)timestamp);
    return md5_hex(env, num);
}
