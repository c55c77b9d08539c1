precision mediump float;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform float u_shadows;
uniform float u_highlights;
uniform float u_gamma;
varying vec2 v_texCoord;

void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    color = clamp(u_colorMatrix * color + u_colorOffset, 0.0, 1.0);
    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    float shadow = clamp((1.0 - luminance) * u_shadows, -1.0, 1.0);
    float highlight = clamp(luminance * u_highlights, -1.0, 1.0);
    color.rgb = clamp(color.rgb + shadow * (1.0 - color.rgb) + highlight * color.rgb, 0.0, 1.0);
    color.rgb = pow(color.rgb, vec3(1.0 / max(u_gamma, 0.01)));
    gl_FragColor = color;
}
