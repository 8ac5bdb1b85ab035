/*
 * Stand-in for the native IPC library (ipc2tool and its JNI layer) that NetWorkTransport loads.
 * It gives NetWorkTransport's eleven natives over TCP on this machine, with POSIX sockets and
 * threads; the build makes the other library names as empty libraries.
 *
 * A frame is eight ints in host order (kind, test item, event id, seconds, microseconds,
 * data_len, dev bytes, data bytes), then the dev and data bytes. A client opens with a HELLO
 * frame that names its dev and test item; the server keeps them and answers ACK, so commands
 * reach the client as soon as ipc_init_client has returned.
 */
#include <jni.h>
#include <netdb.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

enum { MSG, HELLO, ACK };

struct peer {
    int fd;
    int test_item;
    char dev[128];
};

struct ipc {
    int fd; /* a server's listening socket; -1 for a client, whose link is peers[0] */
    volatile int closed;
    jobject owner;
    jmethodID callback;
    char addr[128];
    char su_cmd[128];
    char env_cmd[1024];
    struct peer *peers[64]; /* a server's clients; a client's own dev and test item */
    int npeers;
    pthread_mutex_t lock;
};

struct reader {
    struct ipc *ipc;
    struct peer *peer;
};

static JavaVM *g_vm;
static struct ipc *g_handles[1024];
static int g_nhandles = 0;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static struct ipc *lookup(jint handle) {
    pthread_mutex_lock(&g_lock);
    struct ipc *ipc = handle > 0 && handle <= g_nhandles ? g_handles[handle - 1] : NULL;
    pthread_mutex_unlock(&g_lock);
    return ipc;
}

static int io_all(int fd, void *buf, size_t n, int writing) {
    char *p = buf;
    while (n > 0) {
        ssize_t done = writing ? send(fd, p, n, MSG_NOSIGNAL) : recv(fd, p, n, 0);
        if (done <= 0)
            return -1;
        p += done;
        n -= done;
    }
    return 0;
}

/* The caller holds ipc->lock. */
static void send_frame(struct peer *peer, int kind, int test_item, int event_id, const char *dev,
                       const char *data, int32_t data_n, int data_len) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    int32_t head[8] = {kind, test_item, event_id, tv.tv_sec, tv.tv_usec, data_len, strlen(dev), data_n};
    if (peer->fd >= 0 && io_all(peer->fd, head, sizeof head, 1) == 0 && io_all(peer->fd, (char *) dev, head[6], 1) == 0)
        io_all(peer->fd, (char *) data, data_n, 1);
}

/* Reads one frame; dev and data come back NUL-terminated, for the caller to free. */
static int recv_frame(int fd, int32_t head[8], char **dev, char **data) {
    if (io_all(fd, head, 8 * sizeof(int32_t), 0) < 0)
        return -1;
    *dev = calloc(head[6] + 1, 1);
    *data = calloc(head[7] + 1, 1);
    if (io_all(fd, *dev, head[6], 0) == 0 && io_all(fd, *data, head[7], 0) == 0)
        return 0;
    free(*dev);
    free(*data);
    return -1;
}

static void *read_loop(void *arg) {
    struct reader *reader = arg;
    struct ipc *ipc = reader->ipc;
    struct peer *peer = reader->peer;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
    int32_t head[8];
    char *dev, *data;
    while (recv_frame(peer->fd, head, &dev, &data) == 0) {
        if (head[0] == HELLO) {
            pthread_mutex_lock(&ipc->lock);
            snprintf(peer->dev, sizeof peer->dev, "%s", dev);
            peer->test_item = head[1];
            send_frame(peer, ACK, 0, 0, "", "", 0, 0);
            pthread_mutex_unlock(&ipc->lock);
        } else if (!ipc->closed) {
            jstring jdev = (*env)->NewStringUTF(env, dev);
            jstring jdata = (*env)->NewStringUTF(env, data);
            (*env)->CallVoidMethod(env, ipc->owner, ipc->callback, head[1], head[2], jdev, head[3], head[4], jdata, head[5]);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, jdev);
            (*env)->DeleteLocalRef(env, jdata);
        }
        free(dev);
        free(data);
    }
    pthread_mutex_lock(&ipc->lock);
    close(peer->fd);
    peer->fd = -1;
    pthread_mutex_unlock(&ipc->lock);
    (*g_vm)->DetachCurrentThread(g_vm);
    free(reader);
    return NULL;
}

static void start_reader(struct ipc *ipc, struct peer *peer) {
    struct reader *reader = malloc(sizeof *reader);
    reader->ipc = ipc;
    reader->peer = peer;
    pthread_t thread;
    pthread_create(&thread, NULL, read_loop, reader);
    pthread_detach(thread);
}

static void *accept_loop(void *arg) {
    struct ipc *ipc = arg;
    int fd;
    while ((fd = accept(ipc->fd, NULL, NULL)) >= 0) {
        pthread_mutex_lock(&ipc->lock);
        if (ipc->npeers < 64) {
            struct peer *peer = calloc(1, sizeof *peer);
            peer->fd = fd;
            ipc->peers[ipc->npeers++] = peer;
            start_reader(ipc, peer);
        } else {
            close(fd);
        }
        pthread_mutex_unlock(&ipc->lock);
    }
    close(ipc->fd);
    return NULL;
}

/* A new handle, or 0 when the callback is missing or no handle is left. */
static jint open_handle(JNIEnv *env, jobject thiz, jstring serv_addr, jstring callback) {
    const char *name = (*env)->GetStringUTFChars(env, callback, NULL);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "(IILjava/lang/String;IILjava/lang/String;I)V");
    (*env)->ReleaseStringUTFChars(env, callback, name);
    if (method == NULL)
        return 0;
    struct ipc *ipc = calloc(1, sizeof *ipc);
    (*env)->GetJavaVM(env, &g_vm);
    ipc->fd = -1;
    ipc->owner = (*env)->NewGlobalRef(env, thiz);
    ipc->callback = method;
    const char *addr = (*env)->GetStringUTFChars(env, serv_addr, NULL);
    snprintf(ipc->addr, sizeof ipc->addr, "%s", addr);
    (*env)->ReleaseStringUTFChars(env, serv_addr, addr);
    pthread_mutex_init(&ipc->lock, NULL);
    pthread_mutex_lock(&g_lock);
    jint handle = g_nhandles < 1024 ? ++g_nhandles : 0;
    if (handle != 0)
        g_handles[handle - 1] = ipc;
    pthread_mutex_unlock(&g_lock);
    return handle;
}

static void close_handle(jint handle) {
    struct ipc *ipc = lookup(handle);
    if (ipc == NULL)
        return;
    pthread_mutex_lock(&g_lock);
    g_handles[handle - 1] = NULL;
    pthread_mutex_unlock(&g_lock);
    pthread_mutex_lock(&ipc->lock);
    ipc->closed = 1;
    shutdown(ipc->fd, SHUT_RDWR);
    for (int i = 0; i < ipc->npeers; i++) {
        if (ipc->peers[i]->fd >= 0)
            shutdown(ipc->peers[i]->fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&ipc->lock);
}

/* "tcp://host:port"; an empty host is this machine. */
static int parse_addr(const char *addr, char *host, size_t host_n) {
    const char *p = strstr(addr, "://");
    p = p ? p + 3 : addr;
    const char *colon = strrchr(p, ':');
    if (colon == NULL)
        return -1;
    snprintf(host, host_n, "%.*s", (int) (colon - p), p);
    if (host[0] == '\0')
        snprintf(host, host_n, "127.0.0.1");
    return atoi(colon + 1);
}

static void send_to_clients(JNIEnv *env, jint handle, jstring dev, jint test_item, jint event_id,
                            const char *data, int32_t data_n, jint data_len) {
    struct ipc *ipc = lookup(handle);
    if (ipc == NULL)
        return;
    const char *to = (*env)->GetStringUTFChars(env, dev, NULL);
    pthread_mutex_lock(&ipc->lock);
    for (int i = 0; i < ipc->npeers; i++) {
        struct peer *peer = ipc->peers[i];
        if (peer->test_item == test_item && strcmp(peer->dev, to) == 0)
            send_frame(peer, MSG, test_item, event_id, to, data, data_n, data_len);
    }
    pthread_mutex_unlock(&ipc->lock);
    (*env)->ReleaseStringUTFChars(env, dev, to);
}

static void send_to_server(jint handle, jint event_id, const char *data, int32_t data_n, jint data_len) {
    struct ipc *ipc = lookup(handle);
    if (ipc == NULL)
        return;
    pthread_mutex_lock(&ipc->lock);
    struct peer *self = ipc->peers[0];
    send_frame(self, MSG, self->test_item, event_id, self->dev, data, data_n, data_len);
    pthread_mutex_unlock(&ipc->lock);
}

JNIEXPORT jint JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1init_1server(
        JNIEnv *env, jobject thiz, jstring serv_addr, jstring callback) {
    char host[128];
    const char *addr = (*env)->GetStringUTFChars(env, serv_addr, NULL);
    int port = parse_addr(addr, host, sizeof host);
    (*env)->ReleaseStringUTFChars(env, serv_addr, addr);
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in sa = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    if (port <= 0 || bind(fd, (struct sockaddr *) &sa, sizeof sa) != 0 || listen(fd, 16) != 0) {
        close(fd);
        return 0;
    }
    jint handle = open_handle(env, thiz, serv_addr, callback);
    struct ipc *ipc = lookup(handle);
    if (ipc == NULL) {
        close(fd);
        return 0;
    }
    ipc->fd = fd;
    pthread_t thread;
    pthread_create(&thread, NULL, accept_loop, ipc);
    pthread_detach(thread);
    return handle;
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1uninit_1server(JNIEnv *env, jobject thiz, jint handle) {
    close_handle(handle);
}

JNIEXPORT jint JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1init_1client(
        JNIEnv *env, jobject thiz, jstring serv_addr, jstring dev, jint test_item, jstring callback) {
    char host[128], port[16];
    const char *addr = (*env)->GetStringUTFChars(env, serv_addr, NULL);
    snprintf(port, sizeof port, "%d", parse_addr(addr, host, sizeof host));
    (*env)->ReleaseStringUTFChars(env, serv_addr, addr);
    struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_STREAM}, *found;
    if (getaddrinfo(host, port, &hints, &found) != 0)
        return 0;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int connected = connect(fd, found->ai_addr, found->ai_addrlen) == 0;
    freeaddrinfo(found);
    struct peer *self = calloc(1, sizeof *self);
    const char *name = (*env)->GetStringUTFChars(env, dev, NULL);
    snprintf(self->dev, sizeof self->dev, "%s", name);
    (*env)->ReleaseStringUTFChars(env, dev, name);
    self->fd = fd;
    self->test_item = test_item;
    int32_t head[8];
    char *ack_dev, *ack_data;
    if (connected) {
        send_frame(self, HELLO, test_item, 0, self->dev, "", 0, 0);
        connected = recv_frame(fd, head, &ack_dev, &ack_data) == 0;
    }
    if (connected) {
        free(ack_dev);
        free(ack_data);
        connected = head[0] == ACK;
    }
    jint handle = connected ? open_handle(env, thiz, serv_addr, callback) : 0;
    struct ipc *ipc = lookup(handle);
    if (ipc == NULL) {
        close(fd);
        free(self);
        return 0;
    }
    ipc->peers[ipc->npeers++] = self;
    start_reader(ipc, self);
    return handle;
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1uninit_1client(JNIEnv *env, jobject thiz, jint handle) {
    close_handle(handle);
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1send_1command(
        JNIEnv *env, jobject thiz, jint handle, jstring dev, jint test_item, jint event_id, jstring data, jint data_len) {
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    send_to_clients(env, handle, dev, test_item, event_id, text, strlen(text), data_len);
    (*env)->ReleaseStringUTFChars(env, data, text);
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1send_1command_1new(
        JNIEnv *env, jobject thiz, jint handle, jstring dev, jint test_item, jint event_id, jstring data, jint data_len, jobject obj) {
    Java_com_quararex_utility_NetWorkTransport_ipc_1send_1command(env, thiz, handle, dev, test_item, event_id, data, data_len);
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1send_1command_1stream(
        JNIEnv *env, jobject thiz, jint handle, jstring dev, jint test_item, jint event_id, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    send_to_clients(env, handle, dev, test_item, event_id, (const char *) bytes, n, n);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1send_1message(
        JNIEnv *env, jobject thiz, jint handle, jint event_id, jstring data, jint data_len) {
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    send_to_server(handle, event_id, text, strlen(text), data_len);
    (*env)->ReleaseStringUTFChars(env, data, text);
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1send_1message_1stream(
        JNIEnv *env, jobject thiz, jint handle, jint event_id, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    send_to_server(handle, event_id, (const char *) bytes, n, n);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1set_1su_1file_1path(
        JNIEnv *env, jobject thiz, jint handle, jstring su_cmd, jstring env_cmd) {
    struct ipc *ipc = lookup(handle);
    if (ipc == NULL)
        return;
    const char *su = (*env)->GetStringUTFChars(env, su_cmd, NULL);
    const char *set = (*env)->GetStringUTFChars(env, env_cmd, NULL);
    pthread_mutex_lock(&ipc->lock);
    snprintf(ipc->su_cmd, sizeof ipc->su_cmd, "%s", su);
    snprintf(ipc->env_cmd, sizeof ipc->env_cmd, "%s", set);
    pthread_mutex_unlock(&ipc->lock);
    (*env)->ReleaseStringUTFChars(env, su_cmd, su);
    (*env)->ReleaseStringUTFChars(env, env_cmd, set);
}

/* Starts `<su command> "<environment command>; <exe> <server address> <dev> <arg>"` in the
 * background, with `sh -c` where no su command was set. */
JNIEXPORT jint JNICALL Java_com_quararex_utility_NetWorkTransport_ipc_1run_1test(
        JNIEnv *env, jobject thiz, jint handle, jstring exe_path, jstring dev, jstring arg) {
    struct ipc *ipc = lookup(handle);
    const char *exe = (*env)->GetStringUTFChars(env, exe_path, NULL);
    const char *to = (*env)->GetStringUTFChars(env, dev, NULL);
    const char *args = (*env)->GetStringUTFChars(env, arg, NULL);
    int started = 0;
    if (ipc != NULL && access(exe, X_OK) == 0) {
        char cmd[4096];
        pthread_mutex_lock(&ipc->lock);
        snprintf(cmd, sizeof cmd, "%s \"%s%s%s %s %s %s\" &", ipc->su_cmd[0] ? ipc->su_cmd : "sh -c",
                 ipc->env_cmd, ipc->env_cmd[0] ? "; " : "", exe, ipc->addr, to, args);
        pthread_mutex_unlock(&ipc->lock);
        started = system(cmd) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, exe_path, exe);
    (*env)->ReleaseStringUTFChars(env, dev, to);
    (*env)->ReleaseStringUTFChars(env, arg, args);
    return started;
}
