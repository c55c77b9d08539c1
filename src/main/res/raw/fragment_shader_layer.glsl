precision mediump float;
uniform sampler2D u_image;
uniform sampler2D u_layerImage;
uniform float u_intensity;
uniform int u_blendMode;
varying vec2 v_texCoord;

// u_blendMode is the BlendMode ordinal: 0 normal, 1 multiply, 2 overlay, 3 screen, 4 lighten,
// 5 darken, 6 soft light, 7 hard light, 8 color burn.
vec3 blend(vec3 a, vec3 b) {
    if (u_blendMode == 1) return a * b;
    if (u_blendMode == 2) return mix(2.0 * a * b, 1.0 - 2.0 * (1.0 - a) * (1.0 - b), step(0.5, a));
    if (u_blendMode == 3) return 1.0 - (1.0 - a) * (1.0 - b);
    if (u_blendMode == 4) return max(a, b);
    if (u_blendMode == 5) return min(a, b);
    if (u_blendMode == 6) return (1.0 - 2.0 * b) * a * a + 2.0 * b * a;
    if (u_blendMode == 7) return mix(2.0 * a * b, 1.0 - 2.0 * (1.0 - a) * (1.0 - b), step(0.5, b));
    if (u_blendMode == 8) return max(vec3(0.0), 1.0 - (1.0 - a) / max(b, vec3(0.001)));
    return b;
}

void main() {
    vec4 base = texture2D(u_image, v_texCoord);
    vec4 layer = texture2D(u_layerImage, v_texCoord);
    vec3 blended = blend(base.rgb, layer.rgb);
    gl_FragColor = vec4(mix(base.rgb, blended, layer.a * u_intensity), base.a);
}
