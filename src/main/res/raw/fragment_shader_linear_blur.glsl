precision mediump float;
uniform sampler2D u_image;
uniform float u_blurRadius;
uniform float u_gradientSize;
uniform float u_size;
uniform vec2 u_delta;
uniform vec2 u_startPosition;
uniform vec2 u_endPosition;
uniform vec2 u_texSize;
varying vec2 v_texCoord;

// Tilt shift along a line: sharp within u_size of the line from start to end, blurred (along
// u_delta) beyond it over u_gradientSize.
void main() {
    vec2 pixel = v_texCoord * u_texSize;
    vec2 line = normalize(u_endPosition - u_startPosition);
    vec2 normal = vec2(-line.y, line.x);
    float distance = abs(dot(pixel - u_startPosition, normal));
    float amount = clamp((distance - u_size) / max(u_gradientSize, 1.0), 0.0, 1.0) * u_blurRadius;
    vec4 color = vec4(0.0);
    float total = 0.0;
    for (float t = -8.0; t <= 8.0; t += 1.0) {
        float weight = 1.0 - abs(t) / 9.0;
        color += texture2D(u_image, v_texCoord + u_delta / u_texSize * t * amount / 8.0) * weight;
        total += weight;
    }
    gl_FragColor = color / total;
}
