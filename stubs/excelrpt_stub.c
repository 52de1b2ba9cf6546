/*
 * Stand-in for the Excel-driving native libraries ExcelRpt and ExcelRptJni (Excel does not run
 * here). Each JNI function hands its arguments to the static method of the same name on the Java
 * stand-in excelstub.ExcelStandIn and returns its String. The build compiles this file into
 * target/native/libExcelRptJni.so and target/native/libExcelRpt.so.
 */
#include <jni.h>

static jstring call(JNIEnv *env, const char *name, const char *sig, jstring a, jstring b)
{
    /* from a native method FindClass uses the class loader of its class: the web application's */
    jclass cls = (*env)->FindClass(env, "excelstub/ExcelStandIn");
    if (cls == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (m == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, a, b);
}

JNIEXPORT jstring JNICALL Java_selnebex_jexcelapi_FormulaCalc_calc(JNIEnv *env, jobject self, jstring fileName)
{
    return call(env, "calc", "(Ljava/lang/String;)Ljava/lang/String;", fileName, NULL);
}

JNIEXPORT jstring JNICALL Java_selnebex_excelrpt_ExcelRptEngine_init(JNIEnv *env, jobject self, jstring rptPath, jstring logPath)
{
    return call(env, "init", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", rptPath, logPath);
}

JNIEXPORT jstring JNICALL Java_selnebex_excelrpt_ExcelRptEngine_build(JNIEnv *env, jobject self, jstring templateFullName, jstring params)
{
    return call(env, "build", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", templateFullName, params);
}
