attribute vec4 a_position;
attribute vec4 a_texCoord;
uniform mat4 u_correctionMatrix;
varying vec2 v_texCoord;

void main() {
    gl_Position = a_position;
    v_texCoord = (u_correctionMatrix * a_texCoord).xy;
}
