/*
 * gnustl_shared.c - empty stand-in for libgnustl_shared.so (the GNU STL runtime the original
 * native engine was linked against).
 *
 * PlatoApplication calls System.loadLibrary("gnustl_shared") before "streaming" and "cachestore",
 * so a library of that name must exist. Nothing in the app calls into it; it exports nothing.
 */
