/*
 * Mirrors MediaPlayer's state machine in a field. The overridden setup and playback calls set it
 * after the framework call returns, and the listener wrappers set it before passing the event on,
 * so supports() follows the player only as far as those calls report. Calls that are not
 * overridden leave the state as it was.
 */
package com.mivorio.dev614192.app737400;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.EnumSet;

/** A MediaPlayer that tracks its state, so callers can ask which operations are valid now. */
public class StatefulMediaPlayer extends MediaPlayer {
    enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR, END }

    /** Operations with the states MediaPlayer accepts them in. */
    enum Operation {
        START(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED),
        PAUSE(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED),
        SEEK_TO(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED);

        /**
         * Fixed for each constant; supports() tests membership in it.
         */
        final EnumSet<State> validStates;

        /**
         * Taking one state plus varargs forces every operation to have at least one valid state.
         */
        Operation(State first, State... rest) {
            validStates = EnumSet.of(first, rest);
        }
    }

    /**
     * A new player starts IDLE, as MediaPlayer does after construction.
     */
    private State state = State.IDLE;

    boolean supports(Operation operation) {
        return operation.validStates.contains(state);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // Set after super returns, so a call that throws leaves the old state.
        super.setDataSource(path);
        state = State.INITIALIZED;
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        super.setDataSource(afd);
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        state = State.PAUSED;
    }

    @Override
    public void release() {
        super.release();
        state = State.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // PREPARED is recorded only through this wrapper, so an asynchronously prepared player
        // needs its listener set through this class. The state changes before the listener runs,
        // so the listener already sees supports(START) as true.
        super.setOnPreparedListener(mp -> {
            state = State.PREPARED;
            listener.onPrepared(mp);
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> {
            state = State.PLAYBACK_COMPLETED;
            listener.onCompletion(mp);
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> {
            state = State.ERROR;
            return listener.onError(mp, what, extra);
        });
    }
}
