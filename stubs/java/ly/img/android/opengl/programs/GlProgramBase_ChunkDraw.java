package ly.img.android.opengl.programs;


/*
 * Stand-in for the photo-editor SDK class GlProgramBase_ChunkDraw (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
abstract class GlProgramBase_ChunkDraw extends ly.img.android.opengl.canvas.GlProgram {
}
