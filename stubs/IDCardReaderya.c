/*
 * Stand-in for the native library IDCardReaderya that IDCardReader loads. The reader maker's
 * library can't be had here, so this holds only the natives that IDCardReader calls:
 * open and close of a serial line, for real, and WltToBmpBuffer, a plain stand-in for the photo
 * converter. The real photo decompression is not rebuilt: it writes a 102 x 126, 24-bit BMP whose
 * pixel bytes are taken in order from the photo data, and checks no key.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

#define BMP_WIDTH 102
#define BMP_HEIGHT 126
#define BMP_HEADER 54
#define BMP_ROW ((BMP_WIDTH * 3 + 3) & ~3)
#define BMP_SIZE (BMP_HEADER + BMP_ROW * BMP_HEIGHT)

static speed_t baudrate_speed(jint baudrate)
{
    switch (baudrate) {
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return B0;
    }
}

JNIEXPORT jobject JNICALL
Java_com_BrataZa_CardReaders_IDCardReader_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | flags);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;
    if (isatty(fd)) {
        struct termios cfg;
        speed_t speed = baudrate_speed(baudrate);
        if (speed == B0 || tcgetattr(fd, &cfg) != 0) {
            close(fd);
            return NULL;
        }
        cfmakeraw(&cfg);
        cfsetispeed(&cfg, speed);
        cfsetospeed(&cfg, speed);
        if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
            close(fd);
            return NULL;
        }
    }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject descriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
    return descriptor;
}

JNIEXPORT void JNICALL
Java_com_BrataZa_CardReaders_IDCardReader_close(JNIEnv *env, jobject thiz)
{
    jfieldID mFdId = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;");
    jobject descriptor = (*env)->GetObjectField(env, thiz, mFdId);
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    close((*env)->GetIntField(env, descriptor, (*env)->GetFieldID(env, fdClass, "fd", "I")));
}

static void put_le(jbyte *at, unsigned value, int bytes)
{
    for (int i = 0; i < bytes; i++)
        at[i] = (jbyte) (value >> (8 * i));
}

JNIEXPORT jint JNICALL
Java_com_BrataZa_CardReaders_IDCardReader_WltToBmpBuffer(JNIEnv *env, jobject thiz, jbyteArray wltData, jbyteArray bmp, jstring key)
{
    jsize length = (*env)->GetArrayLength(env, wltData);
    if (length == 0)
        return -1;
    jbyte image[BMP_SIZE] = {0};
    image[0] = 'B';
    image[1] = 'M';
    put_le(image + 2, BMP_SIZE, 4);
    put_le(image + 10, BMP_HEADER, 4);
    put_le(image + 14, 40, 4);
    put_le(image + 18, BMP_WIDTH, 4);
    put_le(image + 22, BMP_HEIGHT, 4);
    put_le(image + 26, 1, 2);
    put_le(image + 28, 24, 2);
    put_le(image + 34, BMP_ROW * BMP_HEIGHT, 4);
    jbyte *photo = (*env)->GetByteArrayElements(env, wltData, NULL);
    jsize taken = 0;
    for (int row = 0; row < BMP_HEIGHT; row++)
        for (int i = 0; i < BMP_WIDTH * 3; i++)
            image[BMP_HEADER + row * BMP_ROW + i] = photo[taken++ % length];
    (*env)->ReleaseByteArrayElements(env, wltData, photo, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, bmp, 0, BMP_SIZE, image);
    return 1;
}
