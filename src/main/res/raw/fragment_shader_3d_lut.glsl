precision mediump float;
uniform sampler2D u_image;
uniform sampler2D u_lutTexture;
uniform float u_hTileCount;
uniform float u_vTileCount;
uniform float u_texRes;
uniform float u_intensity;
varying vec2 v_texCoord;

// The LUT is a grid of u_hTileCount x u_vTileCount tiles of u_texRes x u_texRes; blue picks the
// tile, red and green the position inside it.
vec2 lutCoord(vec3 color, float slice) {
    float tile = slice;
    float tileX = mod(tile, u_hTileCount);
    float tileY = floor(tile / u_hTileCount);
    vec2 inTile = (color.rg * (u_texRes - 1.0) + 0.5) / u_texRes;
    return vec2((tileX + inTile.x) / u_hTileCount, (tileY + inTile.y) / u_vTileCount);
}

void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    float slices = u_hTileCount * u_vTileCount - 1.0;
    float blue = color.b * slices;
    vec4 low = texture2D(u_lutTexture, lutCoord(color.rgb, floor(blue)));
    vec4 high = texture2D(u_lutTexture, lutCoord(color.rgb, ceil(blue)));
    vec4 filtered = mix(low, high, fract(blue));
    gl_FragColor = vec4(mix(color.rgb, filtered.rgb, u_intensity), color.a);
}
