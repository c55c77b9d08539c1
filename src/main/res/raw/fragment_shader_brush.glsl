precision mediump float;
uniform sampler2D u_image;
uniform vec4 u_color;

void main() {
    float alpha = texture2D(u_image, gl_PointCoord).a;
    gl_FragColor = vec4(u_color.rgb, u_color.a * alpha);
}
