precision mediump float;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform float u_clarity;
uniform vec2 u_pixelDimension;
varying vec2 v_texCoord;

// Clarity: local contrast from the difference to a 3x3 blur (u_pixelDimension is one pixel).
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    vec4 blur = vec4(0.0);
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            blur += texture2D(u_image, v_texCoord + vec2(float(x), float(y)) * u_pixelDimension);
        }
    }
    blur /= 9.0;
    color.rgb = clamp(color.rgb + (color.rgb - blur.rgb) * u_clarity, 0.0, 1.0);
    gl_FragColor = clamp(u_colorMatrix * color + u_colorOffset, 0.0, 1.0);
}
