package com.zenlelor.namcoworks;

import android.content.Context;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view: the platform's GLSurfaceView, whose GL thread drives a renderer that tells
 * from onDrawFrame whether it drew a frame.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	public interface Renderer
	{
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		/**
		 * Returns whether a frame was drawn.
		 */
		boolean onDrawFrame(GL10 gl);
	}

	public GLSurfaceView(Context context)
	{
		super(context);
	}

	public void setRenderer(final Renderer renderer)
	{
		// The platform allows setRenderer only once per view, before the GL thread starts.
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				renderer.onSurfaceCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height)
			{
				renderer.onSurfaceChanged(gl, width, height);
			}

			public void onDrawFrame(GL10 gl)
			{
				// The platform callback returns nothing, so the result of onDrawFrame goes no
				// further.
				renderer.onDrawFrame(gl);
			}
		});
	}
}
