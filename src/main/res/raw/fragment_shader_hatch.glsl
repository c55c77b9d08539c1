precision mediump float;
uniform sampler2D u_image;
uniform float width;
uniform float height;
uniform float delta;
uniform float intensity;
varying vec2 v_texCoord;

// Cross hatching: dark areas get diagonal lines every delta pixels.
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    float luminance = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    vec2 pixel = v_texCoord * vec2(width, height);
    float hatch = 1.0;
    if (luminance < 0.75 && mod(pixel.x + pixel.y, delta) < 1.0) hatch = 0.0;
    if (luminance < 0.5 && mod(pixel.x - pixel.y, delta) < 1.0) hatch = 0.0;
    if (luminance < 0.3 && mod(pixel.x + pixel.y - delta / 2.0, delta) < 1.0) hatch = 0.0;
    gl_FragColor = vec4(mix(color.rgb, vec3(hatch), intensity), color.a);
}
