/*
 * Stand-in (not the vendor's code) for libaccesscontrol.so: AccessControlJni.checkByPkgName
 * answers OK (0) only for the packages listed, comma-separated, in the environment variable
 * ACCESSCONTROL_ALLOW; any other package gets CAN_NOT_USE (-101).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL
Java_com_ralvalor_multichip_AccessControlJni_checkByPkgName(JNIEnv *env, jobject self, jstring pkg, jstring token)
{
    const char *allow = getenv("ACCESSCONTROL_ALLOW");
    const char *name;
    size_t len;
    jint ret = -101;

    if (allow == NULL || pkg == NULL) {
        return ret;
    }
    name = (*env)->GetStringUTFChars(env, pkg, NULL);
    len = strlen(name);
    while (*allow != '\0') {
        const char *end = strchr(allow, ',');
        size_t n = end ? (size_t) (end - allow) : strlen(allow);
        if (n == len && len > 0 && strncmp(allow, name, n) == 0) {
            ret = 0;
            break;
        }
        allow += end ? n + 1 : n;
    }
    (*env)->ReleaseStringUTFChars(env, pkg, name);
    return ret;
}
