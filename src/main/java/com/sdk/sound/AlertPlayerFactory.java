/*
 * Dependency-injection factory for AlertPlayer. get and createPlayer take a ToneGenerator and a
 * Context from their providers on every call and pass them to newPlayer, so a new AlertPlayer is
 * built each time. The static create builds the factory from the two providers, and newPlayer
 * builds a player directly.
 */
package com.sdk.sound;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlertPlayerFactory implements Factory {
    private final Provider<ToneGenerator> toneGeneratorProvider;

    private final Provider<Context> contextProvider;

    @Override
    public Object get() {
        return createPlayer();
    }

    public AlertPlayerFactory(Provider<ToneGenerator> toneGeneratorProvider, Provider<Context> contextProvider) {
        this.toneGeneratorProvider = toneGeneratorProvider;
        this.contextProvider = contextProvider;
    }

    public AlertPlayer createPlayer() {
        return newPlayer(this.toneGeneratorProvider.get(), this.contextProvider.get());
    }

    public static AlertPlayerFactory create(Provider<ToneGenerator> toneGeneratorProvider, Provider<Context> contextProvider) {
        return new AlertPlayerFactory(toneGeneratorProvider, contextProvider);
    }

    public static AlertPlayer newPlayer(ToneGenerator toneGenerator, Context context) {
        return new AlertPlayer(toneGenerator, context);
    }
}
