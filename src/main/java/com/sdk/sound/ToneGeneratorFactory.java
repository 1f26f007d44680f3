/*
 * Dependency-injection factory for ToneGenerator. get and provide each pull an AudioManager from
 * the provider and build a new ToneGenerator, with no caching between calls. The static create and
 * provideToneGenerator build the factory or the generator directly.
 */
package com.sdk.sound;

import android.media.AudioManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ToneGeneratorFactory implements Factory {
    private final Provider<AudioManager> audioManagerProvider;

    @Override
    public Object get() {
        return provide();
    }

    public ToneGeneratorFactory(Provider<AudioManager> audioManagerProvider) {
        this.audioManagerProvider = audioManagerProvider;
    }

    public ToneGenerator provide() {
        return provideToneGenerator(this.audioManagerProvider.get());
    }

    public static ToneGeneratorFactory create(Provider<AudioManager> audioManagerProvider) {
        return new ToneGeneratorFactory(audioManagerProvider);
    }

    public static ToneGenerator provideToneGenerator(AudioManager audioManager) {
        return new ToneGenerator(audioManager);
    }
}
