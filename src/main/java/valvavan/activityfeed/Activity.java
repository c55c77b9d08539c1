/*
 * Maps wire strings to enum constants and holds string keys for activity records; the class is
 * deprecated. Type and NowPlayingPlaybackState fill a static HashMap from each constant's string
 * when the enum initializes, and fall back to a default (UNKNOWN or PAUSED) when a lookup misses.
 * NowPlayingType uses the same kind of map but throws on a miss. SubType matches by hand instead,
 * accepting any string that starts with the uploading prefix. None of the String constants is read
 * within this class.
 */
package valvavan.activityfeed;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class Activity {

    public enum Type {
        CREATE("create"),
        READ("read"),
        DELETE("delete"),
        HIDE("hide"),
        SHARE("share"),
        ONGOING("ongoing"),
        UNKNOWN("unknown");

        private final String typeString;

        Type(String typeString) {
            this.typeString = typeString;
        }

        String getTypeString() {
            return typeString;
        }

        /**
         * Filled by the static block below, which runs after every constant has been constructed,
         * so each typeString is present as a key; a repeated string would keep only the last
         * constant put.
         */
        private static Map<String, Type> stringToTypeMap = new HashMap<String, Type>();

        static {
            for (Type type : Type.values()) {
                stringToTypeMap.put(type.typeString, type);
            }
        }

        /**
         * Lookup is exact and case-sensitive; null or a string such as "update" returns UNKNOWN
         * rather than throwing, and "unknown" itself also maps to UNKNOWN.
         */
        public static Type fromTypeString(final String typeString) {
            Type type = stringToTypeMap.get(typeString);

            if(type == null) {
                return Type.UNKNOWN;
            }

            return type;
        }
    }

    public enum SubType {
        NOW_PLAYING("now_playing"),
        UPLOADING("now_uploading"),
        UNKNOWN("unknown");

        private final String typeString;

        SubType(String typeString) {
            this.typeString = typeString;
        }

        /**
         * NOW_PLAYING needs an exact match, which equals() makes false for null; UPLOADING matches
         * by prefix, so "now_uploading_42" yields UPLOADING, and the null check keeps startsWith
         * from running on null. Anything else, "unknown" included, gives UNKNOWN.
         */
        public static SubType fromTypeString(final String typeString) {
            if (SubType.NOW_PLAYING.typeString.equals(typeString)) {
                return SubType.NOW_PLAYING;
            } else if (typeString != null && typeString.startsWith(SubType.UPLOADING.typeString)) {
                return SubType.UPLOADING;
            } else {
                return SubType.UNKNOWN;
            }
        }
    }

    public static final String DEVICE_ID = "device_id";
    public static final String STATE = "state";
    public static final String NOW_PLAYING_TRACK_NUMBER = "now_playing_track_number";
    public static final String NOW_PLAYING_TRACK_POSITION = "now_playing_track_position";
    public static final String NOW_PLAYING_PLAYBACK_STATE = "now_playing_playback_state";

    public enum NowPlayingPlaybackState {
        PLAYING("now_playing_playback_playing"),
        PAUSED("now_playing_playback_paused"),
        LOADING("now_playing_playback_loading"),
        ERROR("now_playing_playback_error");

        private final String nowPlayingPlaybackStateString;
        private static Map<String, NowPlayingPlaybackState> stringToNowPlayingPlaybackStateMap =
                new HashMap<String, NowPlayingPlaybackState>();

        NowPlayingPlaybackState(final String playbackStateString) {
            nowPlayingPlaybackStateString = playbackStateString;
        }

        static {
            for (NowPlayingPlaybackState playbackState : NowPlayingPlaybackState.values()) {
                stringToNowPlayingPlaybackStateMap.put(playbackState.nowPlayingPlaybackStateString,
                        playbackState);
            }
        }

        String getNowPlayingPlaybackStateString() {
            return nowPlayingPlaybackStateString;
        }

        /**
         * An unmatched or null string falls back to PAUSED rather than failing, so a caller can't
         * tell a missing state from a real pause.
         */
        public static NowPlayingPlaybackState fromPlaybackStateString(final String stateString) {
            NowPlayingPlaybackState playbackState = stringToNowPlayingPlaybackStateMap.get(
                    stateString);

            if(playbackState == null) {
                return NowPlayingPlaybackState.PAUSED;
            }

            return playbackState;
        }
    }

    public static final String COLLECTION = "collection";
    public static final String COLLECTION_TYPE = "collection_type";
    public static final String EXPIRE = "expire";
    public static final String ARTIST="artist";
    public static final String PLAYLIST="playlist";
    public static final String SINGLE="single";

    public enum NowPlayingType {
        START("now_playing_start"),
        STOP("now_playing_stop"),
        UPDATE("now_playing_update"),
        TAKEOVER("now_playing_takeover");

        private final String nowPlayingTypeString;
        private static Map<String, NowPlayingType> stringToNowPlayingTypeMap =
                new HashMap<String, NowPlayingType>();

        NowPlayingType(final String nowPlayingTypeString) {
            this.nowPlayingTypeString = nowPlayingTypeString;
        }

        static {
            for (NowPlayingType nowPlayingType : NowPlayingType.values()) {
                stringToNowPlayingTypeMap.put(nowPlayingType.nowPlayingTypeString, nowPlayingType);
            }
        }

        String getNowPlayingTypeString() {
            return nowPlayingTypeString;
        }

        /**
         * Unlike the other lookups this one has no fallback: null or any string other than the
         * four constants' strings throws IllegalArgumentException, with the input in the message.
         */
        public static NowPlayingType fromNowPlayingTypeString(String typeString) {
            NowPlayingType nowPlayingType = stringToNowPlayingTypeMap.get(typeString);

            if (nowPlayingType == null) {
                throw new IllegalArgumentException(
                        "typeString does not contain a valid string: " + typeString);
            } else {
                return nowPlayingType;
            }
        }
    }

    /**
     * Bare forms of the NowPlayingType words without the now_playing_ prefix; nothing here
     * converts between the two forms.
     */
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String UPDATE = "update";
    public static final String TAKEOVER = "takeover";
    public static final String NOW_UPLOADING_REMAINING = "now_uploading_remaining";
    public static final String TRANSACTION_ID = "transaction_id";

}
