/*
 * Stands in for libvalvavan_engine_jni, the maker's native engine (not available).
 * This library is intentionally empty: it only lets System.loadLibrary("valvavan_engine_jni")
 * succeed. Every native method of the engine is implemented in Java by the Robolectric shadows
 * in stubs/engine/standin/engine/shadows, over the in-memory model in stubs/engine/standin/engine.
 */
int valvavan_engine_jni_stand_in = 1;
