package com.Velmevo.djhowyoulikethat;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A playlist: its metadata and its tracks. A track is a file URL; {@code files} gives their order
 * and the maps hold each track's details keyed by file. Made by {@link PlaylistBuilder} or read by
 * {@link PlaylistLoader}; its lists and maps cannot be changed.
 */
public class Playlist {

    public final String id, name;
    /**
     * These are set after construction, by the builder or the loader, so they are not final.
     */
    public String author, artwork, description, category;
    public final List<String> files;
    public final Map<String, String> titles, descriptions, trackTypes, genres;

    private Playlist(String id, String name, Collection<String> files, Map<String, String> titles,
                     Map<String, String> descriptions, Map<String, String> trackTypes,
                     Map<String, String> genres) {
        this.id = id;
        this.name = name;
        // Copies are made, so later changes to the source collections never reach this playlist.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.titles = copy(titles);
        this.descriptions = copy(descriptions);
        this.trackTypes = copy(trackTypes);
        this.genres = copy(genres);
    }

    private static Map<String, String> copy(Map<String, String> map) {
        // LinkedHashMap keeps the source's order, which save writes out and load restores.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /**
     * Reads a playlist from an app-private file, or writes one to it together with the time of
     * saving. The managers cancel a load by setting {@code state} to CANCELLED.
     */
    static class PlaylistLoader {

        enum State {PENDING, RUNNING, FINISHED, CANCELLED, FAILED}

        /**
         * Volatile, so a cancel set on another thread is seen by the checks inside load.
         */
        volatile State state = State.PENDING;
        /**
         * When the playlist read by load was saved, in milliseconds since the epoch.
         */
        long lastModified;
        private Playlist playlist;

        /**
         * Creates a loader for reading a playlist with load.
         */
        PlaylistLoader() {
        }

        /**
         * Creates a loader for writing the given playlist with save.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the app-private file; stops, leaving the state CANCELLED, when it
         * is cancelled.
         *
         * @throws java.io.FileNotFoundException when the file does not exist.
         */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // The read order must match save exactly: time, six strings, files, then four
                // maps.
                long savedAt = in.readLong();
                String id = readString(in);
                String name = readString(in);
                String author = readString(in);
                String artwork = readString(in);
                String description = readString(in);
                String category = readString(in);
                List<String> files = new ArrayList<>();
                // A cancel cuts the loops short. The check below then drops what was read.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    files.add(readString(in));
                }
                List<Map<String, String>> maps = new ArrayList<>();
                // Four maps, in save's order: titles, descriptions, track types, genres.
                for (int m = 0; m < 4; m++) {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                        // Java evaluates arguments left to right, so the key is read before its
                        // value.
                        map.put(readString(in), readString(in));
                    }
                    maps.add(map);
                }
                // On a cancel, playlist and lastModified keep their earlier values.
                if (isCancelled()) {
                    return;
                }
                Playlist read = new Playlist(id, name, files, maps.get(0), maps.get(1), maps.get(2), maps.get(3));
                read.author = author;
                read.artwork = artwork;
                read.description = description;
                read.category = category;
                playlist = read;
                lastModified = savedAt;
                // A cancel that arrives during the read is not overwritten.
                finish();
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also leaves FAILED.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor, and the time of saving, to the app-private
         * file.
         */
        void save(Context context, String fileName) throws IOException {
            // Save does not check for an earlier cancel. Only finish respects it.
            state = State.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                // The saving time, read back as lastModified.
                out.writeLong(System.currentTimeMillis());
                // Null strings are allowed here. writeString marks them.
                for (String text : new String[]{playlist.id, playlist.name, playlist.author,
                        playlist.artwork, playlist.description, playlist.category}) {
                    writeString(out, text);
                }
                out.writeInt(playlist.files.size());
                for (String file : playlist.files) {
                    writeString(out, file);
                }
                // List.of rejects null elements. The constructor's copies are never null.
                for (Map<String, String> map : List.of(playlist.titles, playlist.descriptions,
                        playlist.trackTypes, playlist.genres)) {
                    // A string over 65535 encoded bytes makes writeUTF throw, which fails the
                    // save.
                    out.writeInt(map.size());
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        writeString(out, entry.getKey());
                        writeString(out, entry.getValue());
                    }
                }
                finish();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Returns the playlist read by load, or the one given to the constructor.
         */
        Playlist createPlaylist(Context context) {
            // Null for a reading loader whose load has not finished.
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Marks the work finished unless it was cancelled meanwhile.
         */
        private void finish() {
            // A state already CANCELLED stays CANCELLED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }

        /**
         * Strings may be null, so each is preceded by a marker saying whether it is there.
         */
        private static void writeString(DataOutputStream out, String text) throws IOException {
            out.writeBoolean(text != null);
            if (text != null) {
                out.writeUTF(text);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // Reads the marker first, mirroring writeString.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from metadata and tracks. It is PENDING until build runs; a cancelled
     * builder builds nothing.
     */
    static class PlaylistBuilder {

        private final String id, name;
        String author, artwork, description, category;
        /**
         * These maps may be assigned from outside, even unmodifiable ones. addTracks copies them
         * before writing.
         */
        Map<String, String> titles = new LinkedHashMap<>();
        Map<String, String> descriptions = new LinkedHashMap<>();
        Map<String, String> trackTypes = new LinkedHashMap<>();
        Map<String, String> genres = new LinkedHashMap<>();
        /**
         * A set, so a file added twice keeps its first position.
         */
        private final Set<String> files = new LinkedHashSet<>();
        /**
         * Volatile, so a cancel from another thread is seen by the loops.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends the files as tracks, in order, with their title, description and type, after the
         * tracks the maps already hold; a file already there stays where it is, and a missing entry
         * in the shorter arrays gives "". The maps are copied first, so maps assigned from another
         * playlist are not changed.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Files already in the maps are listed first, so the new files follow them.
            holdTracks();
            // The copies let put work even on an assigned unmodifiable map, such as a Playlist's.
            this.titles = new LinkedHashMap<>(this.titles);
            this.descriptions = new LinkedHashMap<>(this.descriptions);
            this.trackTypes = new LinkedHashMap<>(this.trackTypes);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String file = files[i];
                this.files.add(file);
                // Putting an existing file replaces its details but keeps its position.
                this.titles.put(file, at(titles, i));
                this.descriptions.put(file, at(descriptions, i));
                this.trackTypes.put(file, at(trackTypes, i));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when the builder was cancelled before or while building.
         */
        Playlist build() {
            // A builder cancelled before building returns null.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.RUNNING;
            // Run again, so files only in maps assigned after addTracks are listed too.
            holdTracks();
            Playlist playlist = new Playlist(id, name, files, titles, descriptions, trackTypes, genres);
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            // A cancel that arrives while building also yields null.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.State.FINISHED;
            return playlist;
        }

        /**
         * Cancels a build that has not finished.
         */
        void cancel() {
            // A finished build cannot become cancelled.
            if (state != PlaylistLoader.State.FINISHED) {
                state = PlaylistLoader.State.CANCELLED;
            }
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Lists every track whose details the maps hold, in the maps' order, ahead of those added
         * later.
         */
        private void holdTracks() {
            // Genres count as well, so a file with only a genre becomes a track.
            for (Map<String, String> map : List.of(titles, descriptions, trackTypes, genres)) {
                files.addAll(map.keySet());
            }
        }

        private static String at(String[] values, int i) {
            // A null or short array gives "" for the missing entries.
            return values != null && i < values.length ? values[i] : "";
        }
    }
}
