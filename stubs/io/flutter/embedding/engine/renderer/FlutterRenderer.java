// Stand-in for the Flutter engine (not the real Flutter embedding): hands out textures, each with
// its own id and a real SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private long nextId;

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextId++;
        final SurfaceTexture texture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public void release() {
                // Release here only frees the SurfaceTexture; Flutter also unregisters the texture
                // id from the engine.
                texture.release();
            }
        };
    }
}
