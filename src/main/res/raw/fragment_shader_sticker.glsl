precision mediump float;
uniform sampler2D u_image;
uniform mat4 u_colorMatrix;
uniform vec4 u_colorOffset;
uniform vec4 u_outsideRangeRect;
uniform vec4 u_outsideLineColor;
uniform float u_outsideLineAspect;
varying vec2 v_texCoord;

// The sticker with its colour matrix; outside u_outsideRangeRect (x, y, width, height in texture
// space) it shows diagonal lines of u_outsideLineColor instead.
void main() {
    vec4 color = clamp(u_colorMatrix * texture2D(u_image, v_texCoord) + u_colorOffset, 0.0, 1.0);
    vec2 inRect = (v_texCoord - u_outsideRangeRect.xy) / u_outsideRangeRect.zw;
    bool outside = inRect.x < 0.0 || inRect.y < 0.0 || inRect.x > 1.0 || inRect.y > 1.0;
    if (outside) {
        float stripe = step(0.5, fract((v_texCoord.x * u_outsideLineAspect + v_texCoord.y) * 20.0));
        color = mix(color, u_outsideLineColor, stripe * u_outsideLineColor.a);
    }
    gl_FragColor = color;
}
