/*
 * Replaces Glide's network loader for every GlideUrl. Each model is rewritten through
 * HttpUtil.serverUrl and fetched with Glide's HttpUrlFetcher, so images follow the same server
 * property as the HttpUtil requests.
 */
package app.net;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide's settings for the app (declared in the manifest): the shop's pictures come from the backend,
 * so their URLs go through HttpUtil.serverUrl like every other backend request ("acebell.server").
 */
public class ServerGlideModule implements GlideModule {
    /**
     * The fetch timeout in milliseconds, passed to HttpUrlFetcher.
     */
    private static final int TIMEOUT_MS = 10000;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops the GlideUrl loaders Glide had registered, so this factory becomes the
        // only one for URL-to-stream loads.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factories) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
                        // The rewritten URL is also the cache key, so images fetched under
                        // different server settings are cached separately.
                        GlideUrl url = new GlideUrl(HttpUtil.serverUrl(model.toStringUrl()));
                        return new LoadData<>(url, new HttpUrlFetcher(url, TIMEOUT_MS));
                    }

                    @Override
                    public boolean handles(GlideUrl model) {
                        // Claims every URL, so no other loader is consulted.
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}
