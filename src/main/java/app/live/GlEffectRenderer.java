/*
 * Draws a texture into a full-screen quad, placing it inside a rectangle given by scaleOffset and
 * filling everything outside with opaque black. init compiles the program and looks up its
 * locations, bind loads the quad, rectangle and texture, unbind disables the vertex arrays, and
 * release deletes the program. init must run on a GL thread before bind.
 */
package app.live;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.effect.GlEffect;
import app.util.GlUtil;

public final class GlEffectRenderer extends GlEffect {
    public final FloatBuffer vertexBuffer;
    public int program;
    public int positionAttrib;
    public int texCoordAttrib;
    public int sizeUniform;
    public int offsetUniform;
    public int samplerUniform;
    // [sx, sy, ox, oy]
    public volatile float[] scaleOffset = {1f, 1f, 0.5f, 0.5f};

    public GlEffectRenderer() {
        // Four vertices of four floats each, x, y then u, v, so one vertex spans 16 bytes, the
        // stride used in bind.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder());
        vertexBuffer = buffer.asFloatBuffer();
        vertexBuffer.put(new float[]{
                -1f, -1f, 0f, 0f,
                1f, -1f, 1f, 0f,
                -1f, 1f, 0f, 1f,
                1f, 1f, 1f, 1f});
        ((Buffer) vertexBuffer).position(0);
    }

    @Override
    public final void init(Context context) {
        // In the fragment shader q=(v-o)/k+0.5 maps a rectangle of size k centred at o onto the
        // texture; with the defaults k=(1,1), o=(0.5,0.5), q equals v, and with k=(0.5,0.5) the
        // texture fills the middle half, from 0.25 to 0.75.
        String vertex = "attribute vec2 p;attribute vec2 t;"
                + "varying vec2 v;"
                + "void main(){gl_Position=vec4(p,0.,1.);v=t;}";
        // Ölçeklenmiş alanın dışı siyah çizilir.
        String fragment = "precision mediump float;"
                + "uniform sampler2D s;"
                + "uniform vec2 k;uniform vec2 o;"
                + "varying vec2 v;"
                + "void main(){vec2 q=(v-o)/k+vec2(.5);"
                + "if(q.x<0.||q.x>1.||q.y<0.||q.y>1.)gl_FragColor=vec4(0.,0.,0.,1.);"
                + "else gl_FragColor=texture2D(s,q);}";
        program = GlUtil.createProgram(vertex, fragment);
        positionAttrib = GLES20.glGetAttribLocation(program, "p");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "t");
        sizeUniform = GLES20.glGetUniformLocation(program, "k");
        offsetUniform = GLES20.glGetUniformLocation(program, "o");
        samplerUniform = GLES20.glGetUniformLocation(program, "s");
    }

    @Override
    public final void bind() {
        // The volatile array is read once, so all four uniforms come from the same array even if
        // it is replaced during the call.
        float[] value = scaleOffset;
        GLES20.glUseProgram(program);
        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        ((Buffer) vertexBuffer).position(2);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 16, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GLES20.glUniform2f(sizeUniform, value[0], value[1]);
        GLES20.glUniform2f(offsetUniform, value[2], value[3]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler uses unit 0, matching the texture unit activated above.
        GLES20.glUniform1i(samplerUniform, 0);
    }

    @Override
    public final void unbind() {
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public final void release() {
        GLES20.glDeleteProgram(program);
    }
}
