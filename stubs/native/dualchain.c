/*
 * dualchain.c - STAND-IN for the real native "dualchain" library (libdualchain.so) that ships
 * with the real native GBA core (an engine that is not rebuilt in this project).
 *
 * com.ixravio.libs.gba.Link loads it with System.loadLibrary("dualchain") right after "gba".
 * The Java code declares no native method that lives here, so the stand-in only has to exist
 * and load: it implements nothing the Java code calls. The one symbol below lets a test or a
 * tool see which library it loaded.
 *
 * Build: gcc -shared -fPIC -O2 -o libdualchain.so stubs/native/dualchain.c
 */

/* Returns 1: the version of this stand-in. */
int dualchain_standin_version(void)
{
    return 1;
}
